/*
 * Kinds of artefact that an Artefact's Type attribute can name.
 */
package au.com.dorrodor.Pdr.Database.Config;

public enum ArtefactType {
    /** DDL. */
    DDL,

    /** DML. */
    DML
}
