/*
 * Action a Check can carry in its Action attribute: ERROR or SKIP.
 */
package au.com.dorrodor.Pdr.Database.Config;

public enum CheckAction {

    /** Error. */
    ERROR,

    /** Skip. */
    SKIP
}
