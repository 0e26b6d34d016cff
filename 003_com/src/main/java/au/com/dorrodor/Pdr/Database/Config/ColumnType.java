package au.com.dorrodor.Pdr.Database.Config;

/**
 * Column types using Oracle-style names such as VARCHAR2.
 */
public enum ColumnType {

    /** Timestamp. */
    TIMESTAMP,
    /** Number. */
    NUMBER,
    /** Char. */
    CHAR,
    /** Date. */
    DATE,
    /** VarChar2. */
    VARCHAR2;
}
