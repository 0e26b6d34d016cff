package au.com.dorrodor.Pdr.Database.Config;

/**
 * Whether the checked object is expected to be present or absent.
 */
public enum CheckType {

    /** Exists. */
    EXISTS,
    /** Does Not Exist. */
    DOES_NOT_EXIST
}
