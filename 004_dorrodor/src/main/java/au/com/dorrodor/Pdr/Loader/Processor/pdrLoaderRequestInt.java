/*
 * Base class for request handlers. processColumns stores the header columns, reads
 * instance_identifier from configuration, finds the INSTANCE column, and then calls the
 * registerColumns hook so subclasses can look up their own columns with findIndex.
 * relevantForThisInstance uses that index to decide whether a data row is meant for this instance.
 * processColumns must run before relevantForThisInstance, since the index is only set there.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;

public abstract class pdrLoaderRequestInt 
{
  /**
   * Package-private, so other classes in this package can read it.
   */
  String[] itsColumns;
  private int itsInstanceIndex;
  private String itsInstanceIdentifier;

  protected void processColumns(String[] theColumns) {
    itsColumns = theColumns;

    itsInstanceIdentifier = ConfigurationManager.getInstance().getProperty("instance_identifier", "");
    itsInstanceIndex = findIndex("INSTANCE");

    registerColumns();

  }

  protected boolean relevantForThisInstance(String[] theDataColumns) {
    if(itsInstanceIndex < 0) {
      // With no INSTANCE column, every row applies to every instance.
      return true;
    }
    else {
      // The comparison ignores case. A data row shorter than the header throws
      // ArrayIndexOutOfBoundsException here.
      return Util.noNull(theDataColumns[itsInstanceIndex]).equalsIgnoreCase(itsInstanceIdentifier);
    }
  }

  /**
   * Returns the first case-insensitive match, or -1 when there is no match or no columns were set.
   */
  protected int findIndex(String theColumn) {
    int index = -1;
    if(itsColumns != null) {
      for(int i=0; i<itsColumns.length; i++) {
        if(Util.noNull(itsColumns[i]).equalsIgnoreCase(theColumn)) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  /**
   * Default hook does nothing; it runs after the INSTANCE index is set.
   */
  public void registerColumns() {}

  public abstract String getRequestType();
  public abstract void process(Connection theConn, String[] theDataColumns) throws ApplicationException;

}
