/*
 * XStream-mapped prerequisite check attached to an Artefact. Type and Action say what condition is
 * tested and what to do about it. The table, column, length, mapping and key fields, or the
 * attached SQL statements, describe what is tested.
 */
package au.com.dorrodor.Pdr.Database.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@XStreamAlias("Check")
@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are populated by XML serialisation")
public class Check {
    /** Type. */
    @XStreamAsAttribute
    public CheckType Type;
    /** Action. */
    @XStreamAsAttribute
    public CheckAction Action;
    /** Description. */
    @XStreamAsAttribute
    public String Description;
    /** Table. */
    public String Table;
    /** Column. */
    public String Column;
    /** Length. */
    public Integer Length;
    /** Mapping. */
    public String Mapping;
    /** Primary Key. */
    public String PrimaryKey;
    /** SQL. */
    @XStreamImplicit(itemFieldName="SQL")
    public List<DBSQL> DBSQL;
}
