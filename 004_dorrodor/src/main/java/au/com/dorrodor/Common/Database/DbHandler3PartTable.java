package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Java.Util;

/**
 * Object that takes care of naming logic for quering tables across
 * 2 or 3 level SQL servers, and correctly referencing the table or
 * associated server info in each query.
 */
public class DbHandler3PartTable {

  private String itsDb = "";
  private String itsOwner = "";
  
// Full reference to this table with or without DB name prepended
  private String itsFullTable;
  
// Reference to system tables associated with this table eg 'DBNAME.sys.'
  private String itsSysRef;
  
  /**
   * A one part schema is the owner; two or more parts use the first two as database and owner and
   * ignore the rest.
   */
  public DbHandler3PartTable(String theSchema, String theTable)
  {
    itsFullTable = theTable;
    
    if (!Util.isBlank(theSchema))
    {
      String [] schemaInfo = Util.getColumns(theSchema,'.');
      if (schemaInfo.length == 1)
      {
        itsOwner = schemaInfo[0];
        itsFullTable = itsOwner + "." + theTable;
      }
      else if (schemaInfo.length >= 2)
      {
        itsDb = schemaInfo[0];
        itsOwner = schemaInfo[1];
        itsFullTable = itsDb + "." + itsOwner + "." + theTable;
      }
    }
    
    // Without a database name itsSysRef stays "", so system table references resolve in the
    // current database; with one it becomes e.g. "DB.sys.".
    itsSysRef = itsDb;
    if (!Util.isBlank(itsDb))
      itsSysRef = itsDb + ".sys.";
  }
  
  /**
   * @return Returns the db.
   */
  public String getDb() {
    return itsDb;
  }
  /**
   * @return Returns the fullTable.
   */
  public String getFullTable() {
    return itsFullTable;
  }
  
  /**
   * @return Returns the sysRef.
   */
  public String getSysRef() {
    return itsSysRef;
  }
}
