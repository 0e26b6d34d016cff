package au.com.dorrodor.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Reconciliation thread.
 *
 */
public final class pdrReconciliationThread implements Runnable, threadMonitorCheckInt {
  // logging manager
  private static Logger logger = LoggerFactory.getLogger(pdrReconciliationThread.class);

  /**
   * Lock task name guarding the manifest log. It is public so other threads can take the same
   * lock.
   */
  public static final String MANIFEST = "MANIFEST";

  // running flag
  private volatile boolean itsIsReady = false;

  private int itsMaximumFilesPerArchiveRequest;
  private int itsArchiveRequestAutoMaxRequests;
  private int itsArchiveRequestAEMOMaxRequests;
  private int itsProcessIntervalSecs;
  private int itsProcessTimeoutSecs;
  private int itsReconDelayMins;
  private boolean itsAuditTableIdentifierUpdate;

  /**
   * Set from outside through setReadyToRun and cleared by run after each check.
   */
  private volatile boolean itsReadyToRun = false;
  private Date itsLastArchiveRequestTime; // record of last archive request generation time
  private volatile Date itsLastReconciliationRunDate = TimeManager.getCurrDate(); // initialised to now so the thread monitor
                                                                                  // check does not fail straight after startup
  private Date itsLastReportedReconciliationRunDate; // last run date reported as done by another loader instance

  /**
   * Threads constructor.
   * @throws Exception if there's an error
   */
  public pdrReconciliationThread() throws Exception {
    Util_Logger.info(logger,"Starting PDR reconciliation thread");

    ConfigurationManager cm= ConfigurationManager.getInstance();

    itsMaximumFilesPerArchiveRequest = Integer.parseInt(cm.getProperty("maximum_files_per_archive_request","100"));
    itsArchiveRequestAutoMaxRequests = Integer.parseInt(cm.getProperty("file_load_archive_max_requests","5"));
    itsArchiveRequestAEMOMaxRequests = Integer.parseInt(cm.getProperty("file_load_archive_max_aemo_requests","10"));
    // The property is in minutes and is stored in seconds.
    itsProcessIntervalSecs = Integer.parseInt(cm.getProperty("file_load_automated_recovery_interval","10")) * 60;
    itsReconDelayMins = Integer.parseInt(cm.getProperty("file_load_automated_recovery_recon_delay_mins","0"));
    // Any value other than "true", ignoring case, disables the audit identifier update in
    // doManifestReconciliation.
    itsAuditTableIdentifierUpdate = ((cm.getProperty("audit_table_identifier_update","true")).equalsIgnoreCase("true"));

    // The default is twice the process interval, expressed in minutes because the property is read
    // in minutes and then scaled to seconds. For example, an interval of 10 minutes gives
    // itsProcessIntervalSecs 600, a default of "20", and a timeout of 1200 seconds. This line must
    // stay after the interval is set.
    itsProcessTimeoutSecs = Integer.parseInt(cm.getProperty("file_load_automated_recovery_inactivity_timeout",Integer.toString(2*itsProcessIntervalSecs/60))) * 60;
    itsIsReady = true;
  }

  /**
   * Get thread ready flag
   * @return a boolean indicating thread ready
   */
  public boolean getIsReady() {
    return itsIsReady;
  }

  /**
   * Stop thread
   */
  public void stop() {
    itsIsReady = false;
  }

  /**
   * Get the reconciliation active flag
   * @return a boolean indicating active
   */
  public boolean getReadyToRun() {
    return itsReadyToRun;
  }
  /**
   * Set the reconciliation active flag
   */
  public void setReadyToRun() {
    Util_Logger.debug(logger,"Settting reconciliation thread active");
    itsReadyToRun = true;
  }
  /**
   * Get interval between reconciliations
   * @return process interval in seconds
   */
  public int getProcessinterval() {
    return itsProcessIntervalSecs;
  }
  /**
   * Get last reconciliation run date 
   * @return Date of last reconciliation run
   */
  @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
  public Date getLastReconciliationRunDate() {
    return itsLastReconciliationRunDate;
  }

  /**
   * Get Archive Request AEMO Max Requests 
   * @return AEMO Max Requests
   */
  public int getArchiveRequestAEMOMaxRequests() {
    return itsArchiveRequestAEMOMaxRequests;
  }

  /*Check interface methods*/
  /**
   * Is the checked thread available 
   * @return true if available and false is not
   */
  @Override
  public boolean getCheckIsAvailable() {
    return (true);
  }
  /**
   * Get the date/time the checked thread was last updated/active
   * @return Date of last reconciliation run
   */
  @Override
  public Date getCheckTimestamp() {
    return (getLastReconciliationRunDate());
  }
  /**
   * Get the age allowed between update/active actions before out of business hours
   * @return int age in seconds
   */
  @Override
  public int getCheckBusinessCycleSeconds() {
    // The monitor allows this many seconds between reconciliation timestamps, 1200 with the
    // defaults.
    return (itsProcessTimeoutSecs);
  }
  /**
   * Get the name of thread being checked
   * @return String thread description
   */
  @Override
  public String getCheckDescription() {
    return ("reconciliation");
  }
  /**
   * Is the checked thread fatal if un-available
   * @return true if fatal or false if not
   */
  @Override
  public boolean getCheckIsFatal() {
    return (false);
  }
  /**
   * Reset thread
   */
  @Override
  public void resetThread() {
  }


  /**
   * Get thread status report item
   * @return a threadMonitorStatusItem object containing a status report for this thread
   */
  @Override
  public threadMonitorStatusItem getStatusReport() {

    pdrManifestThread itsManifestThread = pdrRecoveryManager.getInstance().getManifestThread();

    threadMonitorStatusItem statusItem = new threadMonitorStatusItem("Reconciliation");

    statusItem.addItem("Last checked",Util.dateToStr(getLastReconciliationRunDate(), "dd/MM/yyyy HH:mm:ss"));

    // The manifest thread may not exist yet, so its items are only merged when present.
    if (itsManifestThread != null) {
      for (threadMonitorStatusItem tsi:itsManifestThread.getStatusReport().getStatusList()) {
        statusItem.addItem(tsi);
      }
    }

    if (itsLastArchiveRequestTime != null) {
      statusItem.addItem("Last request",Util.dateToStr(itsLastArchiveRequestTime,"dd/MM/yyyy HH:mm:ss"));
    }

    return statusItem;
  }


  /**
   * Iterate through missing transactions in manifest log and generate an AEMO archive request
   * file associated with a given request ID
   * @param theRequestId Request ID associated with the request file being generated
   * @param theRequestTime Date/time associated with request file being generated
   * @param rset open result set 
   * @param conn DB connection
   * @return name of the generated request file
   * @exception ApplicationException if problems with the job execution
   */
  private String generateRequestFile(long theRequestId,
                                     Date theRequestTime,
                                     ResultSet rset,
                                     Connection conn) throws ApplicationException {

        return(new pdrAemoRequest(false) {

          @Override
          @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Strings are from internal trusted code")
          public int generateRequestFileBody(PrintWriter pw, long theRequestId, Date theRequestTime) throws ApplicationException {
            String reportInstance;
            String reportId;
            String reportConf;
            int rowCount = 0;
            Statement theStUpdate = null;

            // The header row names the columns of the D rows below. Their field order must match
            // it: request ID, instance, event queue ID, file ID, confidentiality.
            pw.println("I,REQUEST,ARCHIVEREPORT,1,PDR_REQUEST_ID,INSTANCE,EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY");

            try {
              theStUpdate = conn.createStatement();
              DbHandler dbh = DbManager.getDbHandler();

              // using the result set, generate the request file
              while (true) {
                // The result set must already be positioned on a row when this runs.
                // doArchiveRequest calls rset.next() first, so the current row is read before
                // advancing and the first row is not skipped.
                reportInstance = rset.getString("EVENT_QUEUE_ID");
                reportId       = rset.getString("FILE_ID");
                reportConf     = rset.getString("CONFIDENTIALITY");

                // write the requests
                pw.println(
                    "D,REQUEST,ARCHIVEREPORT,1," + theRequestId +
                    "," + getInstanceIdentifier() +
                    "," + reportInstance +
                    "," + reportId +
                    "," + reportConf);

                // update the manifest status as requested with this request ID
                theStUpdate.executeUpdate("update " +
                                          dbh.getTableReference(pdrConfigManager.getInstance().getDefaultManagementSchema(),"PDR_MANIFEST_LOG") +
                                          " set STATUS = 'REQUESTED' " +
                                          ",STATUS_DATE = " + dbh.getSqlDate(TimeManager.getCurrDate()) + " " +
                                          ",ARCHIVE_REQUEST_ID = " + theRequestId + " " +
                                          ",ERROR_MESSAGE = NULL " +
                                          ",REQUEST_COUNT = " + dbh.ifNull("REQUEST_COUNT","0") + " + 1 " +
                                          "where EVENT_QUEUE_ID = " + reportInstance + " " +
                                          "and FILE_ID = '" + reportId + "' " +
                                          "and CONFIDENTIALITY = '" + reportConf + "'");
                rowCount++;

                if (!rset.next()) {
                  break;
                }
              }
            }
            catch (Exception e) {
              Util_Logger.error(pdrReconciliationThread.logger,e,"Error writing request file: " + e.getMessage());
            }
            finally {
              if (theStUpdate != null) {
                try {theStUpdate.close();} catch (Exception ig) {}
              }
            }
            return(rowCount+1);
          }
          }.generateRequestFile(theRequestId,theRequestTime,"ARCHIVE_REPORTS"));
  }


  /**
   * Mark report audit entries for re-request, selected from the report audit
   * @param theFromDate from date for selected audit entries
   * @param theToDate to date for selected audit entries
   * @param theReportType In case of re-request for specific report type
   * @param theDataModelTable In case of re-request for all reports with destination table as theDataModelTable
   * @return total number of reports to be re-requested
   */
  @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Strings are validated prior to this code")
  public int addReRequestsFromAuditLog(Date theFromDate, Date theToDate, String theReportType, String theDataModelTable) {
    int    thisReportCount = 0;
    String confFilter = "";
    ResultSet       rsetConf = null ;
    Connection conn = null;
    PreparedStatement statement = null;
   
    try {

      DbHandler dbh = DbManager.getDbHandler();
	  String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();
      String tableRefAudit = dbh.getTableReference(schema, "PDR_REPORT_AUDIT");
      String tableRefReportAuditSummary = dbh.getTableReference(schema, "PDR_REPORT_AUDIT_SUMMARY");      
      conn = DbManager.getDbConnection();
      
      List<String> confValues = new ArrayList<>();
      String confReportSql = "SELECT DISTINCT CONFIDENTIALITY " + 
    		  					" FROM " + tableRefAudit + " RA, " + tableRefReportAuditSummary + " RAS " +
    		  					" WHERE RA.REPORT_TYPE=RAS.REPORT_TYPE " +
    		  					" AND RA.PDR_REPORT_ID=RAS.PDR_REPORT_ID " +
                        (Util.isBlank(theReportType) ? "" : " AND RA.REPORT_TYPE = ?") +
                        (Util.isBlank(theDataModelTable) ? "" : " AND RAS.DESTINATION_TABLE = ?");
      
      Util_Logger.debug(logger, confReportSql);
      statement = conn.prepareStatement(confReportSql);
      int paramIndex = 1;
      if (!Util.isBlank(theReportType)) {
        statement.setString(paramIndex++, theReportType);
      }
      if (!Util.isBlank(theDataModelTable)) {
        statement.setString(paramIndex++, theDataModelTable);
      }
      rsetConf =statement.executeQuery();
         
      while(rsetConf.next()) {
    	  // Builds one placeholder per distinct confidentiality value. For two values the result
    	  // is " and CONFIDENTIALITY in ( ?,?)". If none are found, no confidentiality filter is
    	  // added.
    	  if(confFilter.length() == 0) {
    	  	confFilter =" and CONFIDENTIALITY in ( " ;
    	  }
    	  confFilter = confFilter + "?,";
    	  confValues.add(rsetConf.getString(1));
    	  Util_Logger.debug(logger, "in WHILE "+confFilter);    	  
      }
    if(confFilter.length() != 0) {  
      // Drops the trailing comma and closes the list.
      confFilter = confFilter.substring(0, confFilter.length() - 1) + ")";
     }
    Util_Logger.debug(logger, "Final-  "+confFilter);
    rsetConf.close();

	// The dates are inlined through getSqlDate and not bound. The parameters below must be bound
	// in the order their placeholders appear: report type, then table, then confidentiality
	// values. BETWEEN includes both end dates.
	String requestSQL = "update " + dbh.getTableReference(schema, "PDR_REPORT_AUDIT") +
                        " set FILE_PROCESS_STATUS = 'RE-REQUEST'" + 
                        " where FILE_GENERATE_TIME between " + dbh.getSqlDate(theFromDate) + " and " + dbh.getSqlDate(theToDate) +
                        (Util.isBlank(theReportType) ? "" : " and REPORT_TYPE = ?") +
                        (Util.isBlank(theDataModelTable) ? "" : " and REPORT_TYPE in ( select REPORT_TYPE from " + tableRefReportAuditSummary + " where DESTINATION_TABLE = ?)") + confFilter;
    Util_Logger.debug(logger, requestSQL);
    // The first statement is closed before the variable is reused. finally only frees the last
    // one.
    statement.close();
    statement = conn.prepareStatement(requestSQL);
    paramIndex = 1;
    if (!Util.isBlank(theReportType)) {
      statement.setString(paramIndex++, theReportType);
    }
    if (!Util.isBlank(theDataModelTable)) {
      statement.setString(paramIndex++, theDataModelTable);
    }
    for (String confValue : confValues) {
      statement.setString(paramIndex++, confValue);
    }
    thisReportCount = statement.executeUpdate();
    Util_Logger.info(logger,"Created " + thisReportCount + " report re-requests for" +  (Util.isBlank(theReportType) ? "" : " Report Type [" +theReportType + "]") + (Util.isBlank(theDataModelTable) ? "" : " Data model table [" + theDataModelTable+"]")  +" from reports generated between " + Util.dateToStr(theFromDate,"dd/MM/yyyy HH:mm:ss") + " and " + Util.dateToStr(theToDate,"dd/MM/yyyy HH:mm:ss"));
	statement.close();
      conn.commit();
    }
    catch (Exception e) {
      Util_Logger.errorNoRaise(logger,e,"Error determining re-request reports from PDR_REPORT_AUDIT: " +
                                   e.getMessage());
    }
    finally {
	DbManager.freeDbConnection(conn, statement, rsetConf);
    }
    return thisReportCount;
  }


  /**
   * Insert re-request audit entries into manifest log for missing transactions 
   * selected from  report audit with RE-REQUEST status.
   * 
   * @param conn use this DB connection
   */
  protected void doReRequestsFromAuditLog(Connection conn) {

    try {
      DbHandler dbh = DbManager.getDbHandler();
	  String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();

      String audTbl           = dbh.getTableReference(schema, "PDR_REPORT_AUDIT");
      String manfTbl          = dbh.getTableReference(schema, "PDR_MANIFEST_LOG");
      String rptTbl           = dbh.getTableReference(schema, "PDR_REPORT_TYPE_CONFIG");

      try (Statement updateSt = conn.createStatement()) {        

		// Inside the not exists, t2 is the manifest log and shadows the outer report type config
		// alias. The check keys on event queue ID, file ID and confidentiality, so an entry
		// already in the manifest is never duplicated.
		String manifSQL = "insert into " + manfTbl +

                                         " ( EVENT_QUEUE_ID, FILE_ID, CONFIDENTIALITY ," +
                                         " REPORT_TYPE ,MARKET, FILENAME, STATUS, STATUS_DATE ) " +

                                         "SELECT distinct t.EVENT_QUEUE_ID,"      +
                                                 " t.FILE_ID,"        +
                                                 " t.CONFIDENTIALITY ," +
                                                 " t.REPORT_TYPE,"    +
                                                 " t2.MARKET,"        +
                                                 " t.FILENAME ,"      +
                                                 "'MISSING',"         +
                                                 dbh.getSqlDate(TimeManager.getCurrDate()) + " " +

                                          "from " + audTbl     + " t , " +
                                                     rptTbl     + " t2 " +
	
                                          "where t.FILE_PROCESS_STATUS = 'RE-REQUEST' " +
                                          "and  t.REPORT_TYPE = t2.REPORT_TYPE " +

                                          "and not exists (" +
                                                          "select 1 from " + manfTbl + " t2 " +
                                                          "where t.EVENT_QUEUE_ID = t2.EVENT_QUEUE_ID " +
                                                          "and t.FILE_ID = t2.FILE_ID " +
                                                           "and t.CONFIDENTIALITY = t2.CONFIDENTIALITY)"; 


        int rowCount = updateSt.executeUpdate(manifSQL);
        Util_Logger.info(logger,"Inserted " + rowCount + " rows into PDR_MANIFEST_LOG associated with report re-request");

        int audRowCount = updateSt.executeUpdate("update " + audTbl +
                                                 " set FILE_PROCESS_STATUS = 'RE-REQUESTED' " +
                                                 "where FILE_PROCESS_STATUS = 'RE-REQUEST' " +
                                                 "and exists ( " + 
                                                             "select 1 from " +  manfTbl + " t2 " +
                                                  						     "where PDR_REPORT_AUDIT.EVENT_QUEUE_ID = t2.EVENT_QUEUE_ID " +
					                                                     "and PDR_REPORT_AUDIT.FILE_ID = t2.FILE_ID " +
		                                                               "and PDR_REPORT_AUDIT.CONFIDENTIALITY = t2.CONFIDENTIALITY)" );
        conn.commit();
		Util_Logger.info(logger,"Generated " + audRowCount + " report re-requests from PDR_REPORT_AUDIT");
	  }

    }
    catch (Exception e) {
      // On failure both statements are rolled back, so the manifest insert and the audit status
      // change are never left half-applied.
      try { conn.rollback();} catch (Exception ig) {}
      Util_Logger.errorNoRaise(logger,e,"Error determining re-request reports from PDR_REPORT_AUDIT: " + e.getMessage());
    }
  }


  /**
   * Reset ABANDONED reports in manifest log to allow retries
   * @param theFromDate from date for selected abandoned reports
   * @param theToDate to date for selected abandoned reports
   * @param theFileIdList List of File id by which we want to reset abandoned status of a file.
   * @return total number of abandoned reports reset to allow retries
   */
  @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Strings are validated prior to this code")
  public int retryAbandonedReports(Date theFromDate, Date theToDate, String theFileIdList) {
    int thisReportCount = 0;
    Connection conn = null;
    try {
      DbHandler dbh = DbManager.getDbHandler();
	  String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();
      String tableRef = dbh.getTableReference(schema, "PDR_MANIFEST_LOG");

      List<String> theFilters = new ArrayList<>();
      List<String> theFilterValues = new ArrayList<>();

      if (!Util.isBlank(theFileIdList)) {
        String[] theFileIds = Util.getColumns(theFileIdList,',');
        if (theFileIds != null) {
          List<String> fileIdList = new ArrayList<>();
          for (String thisFileId : theFileIds) {
            // Blank entries from the comma list, such as a trailing comma, are dropped.
            if (!Util.isBlank(thisFileId)) {
              fileIdList.add(thisFileId);
            }
          }
          // A single entry may use * as a wildcard, so "ABC*" becomes LIKE 'ABC%'. With several
          // entries an exact IN list is used and * is not expanded.
          if (fileIdList.size() == 1) {
            String thisFileId = fileIdList.get(0);
            if (thisFileId.contains("*")) {
              theFilters.add("FILE_ID like ?");
              theFilterValues.add(thisFileId.replace('*','%'));
            }
            else {
              theFilters.add("FILE_ID = ?");
              theFilterValues.add(thisFileId);
            }
          }
          else {
            StringBuilder fileIds = new StringBuilder();
            for (String thisFileId : fileIdList) {
              if (fileIds.length() > 0) {
                fileIds.append(",");
              }
              fileIds.append("?");
              theFilterValues.add(thisFileId);
            }
            theFilters.add("FILE_ID in (" + fileIds.toString() + ")");
          }
        }
      }
      //Add date filters
      if (theFromDate != null) {
        // Both date bounds are exclusive, and a null date leaves that side open.
        theFilters.add("STATUS_DATE > " + dbh.getSqlDate(theFromDate));
      }
      if (theToDate != null) {
        theFilters.add("STATUS_DATE < " + dbh.getSqlDate(theToDate));
      }
      conn = DbManager.getDbConnection();
      // Raises the limit by one only while it is below the AEMO maximum. With a maximum of 10, an
      // entry at 9 moves to 10 and becomes MISSING so the next archive request picks it up. An
      // entry already at 10 stays ABANDONED.
      StringBuilder updSql = new StringBuilder("update " + tableRef +
                                                " set STATUS = 'MISSING' , " +
                                                "STATUS_DATE = " + dbh.getSqlDate(TimeManager.getCurrDate()) + " , " +
                                                "REQUEST_LIMIT = REQUEST_LIMIT + 1" +
                                                " where STATUS = 'ABANDONED'" +
                                                " and REQUEST_LIMIT < " + itsArchiveRequestAEMOMaxRequests );
  
        for (String theFilter : theFilters) {
          updSql.append(" and ");
          updSql.append(theFilter);
        }
        Util_Logger.debug(logger,updSql.toString());

      try (PreparedStatement updateSt = conn.prepareStatement(updSql.toString())) {
        int paramIndex = 1;
        for (String theFilterValue : theFilterValues) {
          updateSt.setString(paramIndex++, theFilterValue);
        }
        thisReportCount = updateSt.executeUpdate();
        Util_Logger.info(logger,"Increased REQUEST_LIMIT for " + thisReportCount + " [" + theFileIdList + "] ABANDONED reports with " +
                         "STATUS_DATE between " +
                         Util.dateToStr(theFromDate,"dd/MM/yyyy HH:mm:ss") + " and " + Util.dateToStr(theToDate,"dd/MM/yyyy HH:mm:ss"));
      }
      conn.commit();
    }
    catch (Exception e) {
      Util_Logger.errorNoRaise(logger,e,"Error increasing REQUEST_LIMIT in PDR_MANIFEST_LOG: " + e.getMessage());
    }
    finally {
      DbManager.freeDbConnection(conn);
    }
    return thisReportCount;
  }

  /**
   * Build a quoted, comma separated list of the paused report types
   * @return the list, or null if no report type is paused
   */
  private StringBuffer getPausedReportSql() {
    List<pdrReportTypeConfig> listPausedReportType = pdrConfigManager.getInstance().getReportTypePaused();

    // The result stays null when nothing is paused, so callers skip the NOT IN clause entirely. An
    // empty NOT IN () would not be valid SQL. Two paused types give 'A','B'.
    StringBuffer pausedReportSql = null;
    for(pdrReportTypeConfig prtc : listPausedReportType){
      if (pausedReportSql == null) {
        pausedReportSql = new StringBuffer();
      }
      else {
        pausedReportSql.append(",");
      }
      pausedReportSql.append("'");
      pausedReportSql.append(prtc.getReportType());
      pausedReportSql.append("'");
    }

    return pausedReportSql;
  }

  /**
   * Reconcile the transaction manifest log and report audit tables based
   * upon notifications and status updates. Reconciliation consists of
   * the following steps:
   *
   * (1) delete from the transaction manifest log those transactions with
   *     an event ID that have been received with a SUCCESS outcome notification
   * (2) update the transaction manifest log to delete those transactions
   *     that have been received with a SUCCESS file outcome notification
   * (3) update the transaction manifest log to set MISSING those transactions
   *     into which no event has been processed within the reconciliation
   *     delay
   * (4) update the transaction manifest log to set a default value for the
   *     request limit to missing entries in the log
   * (5) update the request audit log to set a request status of SUCCESS those
   *     entries for which all associated transactions have been deleted from
   *     the transaction manifest log or were ABANDONED
   *
   * @param conn DB connection
   */
  protected void doManifestReconciliation(Connection conn) {

    try {
      DbHandler dbh = DbManager.getDbHandler();
	  String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();

      String audTbl     = dbh.getTableReference(schema, "PDR_REPORT_AUDIT");
      String manfTbl    = dbh.getTableReference(schema, "PDR_MANIFEST_LOG");
      String reqTbl     = dbh.getTableReference(schema, "PDR_REQUEST_LOG");

      StringBuffer pausedReportSql = getPausedReportSql();

      try (Statement updateSt = conn.createStatement()) {

        /* step 1 */
        String delTrSQL = "delete from " + manfTbl + " where STATUS" +
                                    " != 'MISSING' " +
                                    "and exists ( " +
                                                 "select 1 from " + audTbl + " t2 " +
                                                 "where (" + manfTbl + ".EVENT_QUEUE_ID = t2.EVENT_QUEUE_ID " +
                                                 "and " + manfTbl + ".FILE_ID = t2.FILE_ID " +
                                                 "and " + manfTbl + ".CONFIDENTIALITY = t2.CONFIDENTIALITY) " +
                                                 "and t2.FILE_PROCESS_STATUS = 'SUCCESS' " +
                                   ")";
        int rowCount = updateSt.executeUpdate(delTrSQL);
        if (rowCount > 0) {
          Util_Logger.info(logger,"Reconciled " + rowCount + " reports in transaction manifest log");
        }

        // update the parameters in audit table
        String updSQL = "UPDATE "+ audTbl + " " +
                        "SET EVENT_QUEUE_ID = ( " +
                            "SELECT T.EVENT_QUEUE_ID " +
                            "FROM "+manfTbl+" T " +
                            "WHERE "+audTbl+".FILENAME = T.FILENAME ) "+
                    ", FILE_ID = ( " +
                              "SELECT T.FILE_ID " +
                              "FROM "+manfTbl+" T " +
                              "WHERE "+audTbl+".FILENAME = T.FILENAME ) "+
                        ", CONFIDENTIALITY = ( " +
                            "SELECT T.CONFIDENTIALITY " +
                            "FROM "+manfTbl+" T " +
                            "WHERE "+audTbl+".FILENAME = T.FILENAME ) " +
                    "where exists ( " + 
                                   "select 1 from " + manfTbl + " T " +
                                   "WHERE " + audTbl + ".FILENAME = T.FILENAME " +
				                           "AND T.STATUS = 'RECONCILE' )";
        if(itsAuditTableIdentifierUpdate){
           rowCount = updateSt.executeUpdate(updSQL);
           if (rowCount > 0) {
               Util_Logger.info(logger,"Updated " + rowCount + " file request parameters in PDR_REPORT_AUDIT");
           }
        }

        /* step 2 */
        String delRptSQL ="delete from " + manfTbl + " where STATUS"
                                  + " != 'MISSING"
                                  + "' and exists (select 1 from " + audTbl
                                  + " t2 where (" + manfTbl + ".FILENAME"
                                  + " = t2.FILENAME and t2.FILE_PROCESS_RECORDS > 0)"
                                  + " and  t2.FILE_PROCESS_STATUS"
                                  + " = 'SUCCESS')";

        if(pausedReportSql != null){
            delRptSQL += " and REPORT_TYPE NOT IN (" + pausedReportSql.toString() + ")";
        }        

        rowCount = updateSt.executeUpdate(delRptSQL);
        if (rowCount > 0) {
          Util_Logger.info(logger,"Reconciled " + rowCount + " files in transaction manifest log");
        }

        /* step 3 */
        // entries still awaiting reconciliation from before the reconciliation delay are treated as missing
        Date currTime = TimeManager.getCurrDate();

        // With the default delay of 0, every RECONCILE entry whose event time is before now
        // becomes MISSING. With a delay of 30 at 10:00, only entries before 09:30 do.
        Date refTime     = Util.dateOffset(currTime,-itsReconDelayMins,Calendar.MINUTE);
        Util_Logger.info(logger,"Reconciling transactions prior to " + Util.dateToStr(refTime,"dd/MM/yyyy HH:mm:ss"));

        String missSQL = "update " + manfTbl +
                         " set STATUS = 'MISSING' " +
                         ",STATUS_DATE = " + dbh.getSqlDate(TimeManager.getCurrDate()) + 
                         " where STATUS = 'RECONCILE' " +
                         "and PARTICIPANT_EVENT_DATETIME < " + dbh.getSqlDate(refTime);

        if(pausedReportSql != null){
            missSQL += " and REPORT_TYPE NOT IN (" + pausedReportSql.toString() + ")";
        }
        rowCount = updateSt.executeUpdate(missSQL);

        if (rowCount > 0) {
          Util_Logger.info(logger,"Detected " + rowCount + " missing reports in transaction manifest log");
        }

        /* step 4 */
        String reqLimSQL = "update " + manfTbl +
                           " set REQUEST_LIMIT" +
                           " = " + itsArchiveRequestAutoMaxRequests +
                           " where REQUEST_LIMIT is NULL";

        rowCount = updateSt.executeUpdate(reqLimSQL);

        if (rowCount > 0) {
          Util_Logger.info(logger,"Applied default REQUEST_LIMIT" +
                           " [" + itsArchiveRequestAutoMaxRequests +
                           "] to " + rowCount + " reports in transaction manifest log");
        }

        /* step 5 */
        String doneSQL = "update " + reqTbl +
                         " set STATUS = 'SUCCESS' " +
                         ",STATUS_DATE = " + dbh.getSqlDate(TimeManager.getCurrDate()) + " " +
                         "where STATUS = 'RECONCILE' " +
                         "and not exists (" +
                                         "select 1 from " + manfTbl + " t2 " +
                                         "where " + reqTbl + ".PDR_REQUEST_ID = t2.MANIFEST_REQUEST_ID " +
                                         "and t2.STATUS != 'ABANDONED')";

        updateSt.executeUpdate(doneSQL);

	  }
    }
    catch (Exception e) {
      Util_Logger.errorNoRaise(logger,e,"Error performing manifest reconciliation : " + e.getMessage());
    }
  }

  /**
   * Identify the missing transactions in manifest log
   * and generate an AEMO archive request file based upon these missing transactions
   * @param conn DB connection
   * @return request file name if created
   */
  protected String doArchiveRequest(Connection conn) {

    String theFileName = null;

    DbHandler dbh = DbManager.getDbHandler();
	String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();

    String manfTbl    = dbh.getTableReference(schema, "PDR_MANIFEST_LOG");
    String reqTbl     = dbh.getTableReference(schema, "PDR_REQUEST_LOG");

    StringBuffer pausedReportSql = getPausedReportSql();

    // MISSING, TIMEOUT and REJECTED entries are re-requested. Paused report types are left out.
    String missingSQL = " t.EVENT_QUEUE_ID,t.FILE_ID" +
                        ",t.CONFIDENTIALITY,t.STATUS" +
                        ",t.STATUS_DATE from " + manfTbl +
                        " t where t.STATUS in ('MISSING','TIMEOUT','REJECTED')";

    if(pausedReportSql != null){
        missingSQL += " and t.REPORT_TYPE NOT IN (" + pausedReportSql.toString() + ")";        
    }

    // At most itsMaximumFilesPerArchiveRequest rows are requested per run, newest event queue IDs
    // first. The rest stay in their status and are picked up on later runs.
    String sql = dbh.getSqlRowLimited(missingSQL,
                                      "t.EVENT_QUEUE_ID desc,t.FILE_ID,t.CONFIDENTIALITY",
                                      itsMaximumFilesPerArchiveRequest);

    Util_Logger.debug(logger,"Archive request SQL: " + sql);

    try (Statement stm = conn.createStatement();
         ResultSet rset = stm.executeQuery(sql)) {

      if (rset.next()) {
        // A sequence value is only taken when at least one row needs requesting, so an empty
        // selection creates no request file and no request log row.
        long nextId = dbh.getSequence(conn, schema, "PDR_REQUEST_ID_SEQ");
        Date localDate = TimeManager.getCurrDate();
        Util_Logger.info(logger,"Archive request ID " + nextId + " requesting missing transactions");
        theFileName = generateRequestFile(nextId,localDate,rset,conn);
	   // rset has been fully read by generateRequestFile at this point. Running another statement
	   // on stm closes it, so this insert must stay after file generation.
	   stm.executeUpdate("insert into " + reqTbl +
                          " (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE," +
                          "REQUEST_DATE,STATUS,STATUS_DATE) " +
                          " values (" + nextId + ",'" +
                          theFileName + "','ARCHIVE'," +
                          dbh.getSqlDate(localDate) + ",'REQUESTED'," +
                          dbh.getSqlDate(localDate) + ")");
        itsLastArchiveRequestTime = localDate;
      }
    }
    catch (Exception e) {
      Util_Logger.errorNoRaise(logger,e,"Error performing archive request: " + e.getMessage());
    }
    return theFileName;
  }

  /**
   * Check the reconciliation process interval for entry. The last reconciliation
   * run date is read from the PDR_CONFIG table. If the stored value is invalid, or
   * the process interval has passed since the last run, reconciliation is run on
   * this loader and the current date is written back to PDR_CONFIG. Otherwise a run
   * by another loader instance is reported once.
   *
   * NOTE: Uses lock manager to secure access to the row in PDR_CONFIG that is being
   * used by the loaders to control reconciliation.
   *
   * @return boolean (true if reconciliation check was run with entry, otherwise false)
   */
  private boolean checkReconciliationProcessInterval() {

    String columnName = "PARAM_NAME";
    String refName = "RECONCILIATION";
    String descField = "DESCRIPTION";
    String description = "Reconciliation last run date";
    String refValue = null;
    String groupField = "PARAM_GROUP";
    String groupValue = "STATUS";

    // row/scheduling task identifier
    String scheduleName = "RECONCILIATION_SCHEDULER";

    boolean activeFlag = false;

    Statement stwork = null;
    ResultSet rswork = null;
    Connection conn = null;

    // set the lock manager that will be used to lock the resources
    LockManager lockManager = LockManager.getInstance();

    try {
      DbHandler dbh = DbManager.getDbHandler();

      conn = DbManager.getDbConnection();

	  String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();

      // get the last scheduled reconciliation run date from the table
      stwork = conn.createStatement();
      rswork = stwork.executeQuery("select PARAM_VALUE from " +
                                   dbh.getTableReference(schema, "PDR_CONFIG") +
                                   " where " + columnName + " = '" + refName + "'");
      // If several rows match, the last one read wins.
      while (rswork.next()) {
        refValue = rswork.getString(1);
      }
      rswork.close();
      stwork.close();

      // check the format of the string from the database and convert to a date
      boolean setreconciliationRunDate = false;
      try {
        if (!Util.isBlank(refValue)) {
          // A blank or absent value leaves the previous date in place, which is the startup time
          // at first. A new installation therefore waits one full interval after startup before
          // reconciling. Dates written by any loader land here, so the monitor timestamp reflects
          // runs by other instances too.
          itsLastReconciliationRunDate = Util.strToDate(refValue,"dd/MM/yyyy HH:mm:ss");
        }
      }
      catch (Exception e) {
        Util_Logger.warning(logger,"Detected invalid value for " + refName + " in PDR_CONFIG, forcing reconciliation process to run in this loader instance");
        setreconciliationRunDate = true;
      }

      // lock the reconciliation control record in PDR_CONFIG to prevent other loaders from concurrently using the table to schedule reconciliation processing
      if (lockManager.addTask(scheduleName)) {
    	 // run if the stored run date is invalid or the process interval has expired
         if (setreconciliationRunDate
             || (itsLastReconciliationRunDate.before(Util.dateOffset(TimeManager.getCurrDate(),-itsProcessIntervalSecs,Calendar.SECOND)))) {
           activeFlag = true;
         }
         // otherwise reconciliation was run recently by another loader instance
         else if (!Util.isBlank(refValue)) {
           // report each run by another loader instance only once
           if ((itsLastReportedReconciliationRunDate == null)
               || (itsLastReportedReconciliationRunDate.before(itsLastReconciliationRunDate))) {
             Util_Logger.info(logger,"Skipping reconciliation process as it was last run at " + refValue + " by another loader instance");
             itsLastReportedReconciliationRunDate = itsLastReconciliationRunDate;
           }
         }

         // should reconciliation run on this loader?
         if (activeFlag) {

    	  itsLastReconciliationRunDate = TimeManager.getCurrDate();
          refValue = Util.dateToStr(itsLastReconciliationRunDate,"dd/MM/yyyy HH:mm:ss");

          // overwrite the current reconciliation date control record in the PDR_CONFIG table
          stwork = conn.createStatement();
          int updateCount = stwork.executeUpdate("update " + dbh.getTableReference(schema, "PDR_CONFIG") +
                                                 " set PARAM_VALUE = '" + refValue + "' " +
                                                 "where " + columnName + " = '" + refName + "'");

          // create the PDR_CONFIG table row if it doesn't exist
          if (updateCount == 0) {
            stwork.executeUpdate("insert into " + dbh.getTableReference(schema, "PDR_CONFIG") +
                                 " (" + columnName + "," + descField + "," + groupField + "," +
                                 "PARAM_VALUE) VALUES ('" + refName + "'" +
                                 ",'" + description + "','" + groupValue + "','" + refValue + "')");
          }

          // close the statements
          stwork.close();

          // make sure the insert or update is committed to the database before releasing the locked record to the next process
          conn.commit();
        }

      }
      else {
        // do not block, skip reconciliation run if there is an active lock
        Util_Logger.info(logger,"Skipping reconciliation scheduling check as lock is held by another loader instance");
      }
    }
    catch (Exception e) {
      Util_Logger.warning(logger,e,"Error checking reconciliation process interval " +
                          refName + " from PDR_CONFIG table: " + e.getMessage());
    }
    finally {
      // close the result set and statement
      DbManager.freeDbConnection(conn,stwork,rswork);
      lockManager.deleteTask(scheduleName);
    }

    return activeFlag;
  }

  /**
   * Perform the reconciliation process on this loader
   * under the protection of the reconciliation resource.
   * @return boolean indicating state of reconciliation run
   */
  protected boolean doReconciliation() {

    boolean reconcileReturn = false;

    // set the lock manager that will be used to lock the resources
    LockManager lockManager = LockManager.getInstance();

    // only run reconciliation if the manifest thread is not processing an incoming report or checking for timeouts
    if (lockManager.addTask(MANIFEST)) {
      Connection conn = null;
      try {
        conn = DbManager.getDbConnection();

        // add audit events to the manifest log
        doReRequestsFromAuditLog(conn);

        // run the manifest reconciliation step
        doManifestReconciliation(conn);

        // no longer need exclusive access to manifest
        lockManager.deleteTask(MANIFEST);

        // run the archive request step
        doArchiveRequest(conn);

        // commit all changes
        conn.commit();
        DbManager.freeDbConnection(conn);
        reconcileReturn = true;
      }
      catch (Exception e) {
        DbManager.freeDbConnection(conn);
        Util_Logger.errorNoRaise(logger,e,"Error performing reconciliation function: " + e.getMessage());
      }
      finally {
        lockManager.deleteTask(MANIFEST);
      }
    }
    else {
      Util_Logger.warning(logger,"Skipping manifest reconciliation as manifest report load or timeout check is in progress");
    }

    return reconcileReturn;
  }

  /**
   * The thread run method checks whether reconciliation is due and, if so,
   * runs it and then activates the manifest thread.
   */
  @Override
  public void run() {

    // run this thread whilst it is ready
    int thesleep = 5;
    boolean ranReconciliation = false;

    while (itsIsReady) {

      // The default 5 second poll applies while waiting for setReadyToRun. A successful run sleeps
      // a full interval, and a failed one waits 30 seconds.
      thesleep = 5;
      ranReconciliation = false;

      if (itsReadyToRun) {

        // check the last reconciliation run date for entry into the reconciliation process
        if (checkReconciliationProcessInterval()) {

          Util_Logger.info(logger,"Commencing transaction reconciliation process");

          // run reconciliation
          if (doReconciliation()) {
            // The manifest thread is only activated after a successful reconciliation.
            pdrRecoveryManager.getInstance().getManifestThread().setReadyToRun();
            ranReconciliation = true;
            thesleep = itsProcessIntervalSecs;
          }
          else {
            thesleep = 30;
          }

        }
        // interval has not expired
        else {
          // The interval has not expired or the lock was busy, so the thread stays idle until
          // setReadyToRun is called again.
          itsReadyToRun = false;
        }
      }

      try {
        Util_Logger.debug(logger,"Sleeping for " + thesleep + " seconds in reconciliation thread");
        // Interruptions are ignored, so stop() takes effect once the current sleep ends.
        Thread.sleep(thesleep * 1000);
      }
      catch(Exception e) {}
      finally {
        // if the reconciliation thread has been run then disable it again
        if (ranReconciliation) {
          itsReadyToRun = false;
        }
      }

    }

  }

}
