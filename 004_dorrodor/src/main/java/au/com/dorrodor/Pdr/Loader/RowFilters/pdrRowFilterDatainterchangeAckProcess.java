/*
 * Reads response rows about earlier request files without loading them. getRowValid captures each
 * row's FILENAME, STATUS and ERROR_MESSAGE in fields. completedDataBlock then uses those values to
 * mark the matching request and its manifest requests REJECTED when the status is FAILURE. The
 * fields carry state between the two calls, so only the values of the block's last row are acted
 * on.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRowFilterDatainterchangeAckProcess extends pdrRowFilterInt
  {
  private static Logger logger = LoggerFactory.getLogger(pdrRowFilterDatainterchangeAckProcess.class);

  private int itsFilenameIndex;
  private int itsStatusIndex;
  private int itsErrorMessageIndex;

  /**
   * Overwritten on every row; these hold the last row's values until completedDataBlock runs.
   */
  private String itsFilename;
  private String itsStatus;
  private String itsErrorMessage;

  
  @Override
  public void registerColumns(Connection conn,String[] theCsvFileColumns,String[] theCsvFileMappedColumns)
    {
    itsFilenameIndex = findColumn("FILENAME",theCsvFileColumns);
    itsStatusIndex = findColumn("STATUS",theCsvFileColumns);
    itsErrorMessageIndex = findColumn("ERROR_MESSAGE",theCsvFileColumns);
    }


  @Override
  public boolean getRowValid(String[] theColumns,Connection conn,DbHandler theDb,pdrLoaderTask theTask,boolean finalRow) throws ApplicationException
    {
    if (itsFilenameIndex >= 0) {itsFilename = theColumns[itsFilenameIndex];}
    if (itsStatusIndex >= 0) {itsStatus = theColumns[itsStatusIndex];}
    if (itsErrorMessageIndex >= 0) {itsErrorMessage = theColumns[itsErrorMessageIndex];}

    // Always false, so no row of this file is loaded; the method only records values.
    return false;
    }
    
      
  @Override
  public String getRowSqlCriteria()
    {
    return null;
    }

  
  @Override
  public void completedDataBlock(Connection conn) throws ApplicationException
    {
    // Acts only when all three columns exist, and any STATUS other than FAILURE (ignoring case)
    // changes nothing. If no row was read, itsStatus is null and the resulting exception is caught
    // and logged below.
    if ((itsFilenameIndex >= 0) && (itsStatusIndex >= 0) && (itsErrorMessageIndex >= 0))
      {
      pdrConfigManager instance = pdrConfigManager.getInstance();
      DbHandler dbHandler = DbManager.getDbHandler();
      
      try
        {
        if (itsStatus.equalsIgnoreCase("FAILURE"))
          {
          Util_Logger.errorNoRaise(logger,"Detected AEMO rejection of request file " + itsFilename + ": " + itsErrorMessage);
          // Marks the request log entry for this filename REJECTED, stamping the current date and
          // the error text.
          try (PreparedStatement statement = conn.prepareStatement("update " +
              dbHandler.getTableReference(instance.getDefaultManagementSchema(), "PDR_REQUEST_LOG") +
              " set STATUS = 'REJECTED'" +
              " ,STATUS_DATE = " + dbHandler.getSqlDate(TimeManager.getCurrDate()) +
              " ,ERROR_MESSAGE = ?" +
              " where FILENAME = ?"))
            {
            statement.setString(1, itsErrorMessage);
            statement.setString(2, itsFilename);
            statement.executeUpdate();
            }
    
          // Applies the same rejection to manifest requests linked by PDR_REQUEST_ID to that
          // request log entry. The subquery must yield at most one row; otherwise the database
          // raises an error that the catch below logs.
          try (PreparedStatement statement = conn.prepareStatement("update " +
              dbHandler.getTableReference(instance.getDefaultManagementSchema(), "PDR_MANIFEST_REQUEST") +
              " set STATUS = 'REJECTED'" +
              " ,STATUS_DATE = " + dbHandler.getSqlDate(TimeManager.getCurrDate()) +
              " ,ERROR_MESSAGE = ?" +
              " where PDR_REQUEST_ID = (select PDR_REQUEST_ID" +
              " from " + dbHandler.getTableReference(instance.getDefaultManagementSchema(), "PDR_REQUEST_LOG") +
              " where FILENAME = ?)"))
            {
            statement.setString(1, itsErrorMessage);
            statement.setString(2, itsFilename);
            statement.executeUpdate();
            }
          }
        }
      catch (Exception e)
        {
        Util_Logger.error(logger,e,"Error updating STATUS for AEMO response to request " + itsFilename + ": " + e.getMessage());
        }
      }
    }
  }
