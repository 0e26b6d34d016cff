/*
 * Processes response rows for a request. Rows pass only when their INSTANCE value matches the
 * configured identifier, and passing rows supply the request id and any non-success statuses with
 * their error messages. registerColumns resets this state and must run before the rows.
 * completedDataBlock then sets the request log status to SUCCESS, ACKNOWLEDGED or FAILURE, counts
 * rejections in the manifest log for archive requests, touches the manifest request date and logs
 * any errors found.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRowFilterResponseProcess extends pdrRowFilterInt {
    private static Logger logger = LoggerFactory.getLogger(pdrRowFilterResponseProcess.class);
    private String  itsInstanceIdentifier;
    private int     itsInstanceIndex;
    private int     itsRequestIndex;
    private int     itsArchiveRequestIndex;
    /**
     * Stays -1 until a row supplies a request id; completedDataBlock does nothing while it is
     * negative.
     */
    private long    itsRequestId;
    private int     itsStatusIndex;
    private int     itsErrorMessageIndex;
    /**
     * Distinct error messages from failing rows, in first-seen order.
     */
    private List<String> itsErrorMessages;
    private boolean itsHasError;
    /**
     * Configured text of the throttle rejection message; rejections carrying exactly this text are
     * not counted.
     */
    private String  itsMaximumTrickleFilesErrorMessage;

    public pdrRowFilterResponseProcess(){
    }

    public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns){
        // State is reset here, so registration must come before each file's rows.
        itsRequestId      = -1;
        itsErrorMessages  = new ArrayList<>();
        itsHasError       = false;

        itsMaximumTrickleFilesErrorMessage = ConfigurationManager.getInstance().getProperty("file_load_response_rerequest_throttle","Maximum number of files in trickle directory reached");

        itsInstanceIndex        = findColumn("INSTANCE",theCsvFileColumns);
        itsRequestIndex         = findColumn("PDR_REQUEST_ID",theCsvFileColumns);
        itsArchiveRequestIndex  = findColumn("ARCHIVE_REQUEST_ID",theCsvFileColumns);
        itsStatusIndex          = findColumn("STATUS",theCsvFileColumns);
        itsErrorMessageIndex    = findColumn("ERROR_MESSAGE",theCsvFileColumns);

        itsInstanceIdentifier   = ConfigurationManager.getInstance().getProperty("instance_identifier","");
    }

    public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean thefinality) throws ApplicationException
    {
        boolean          valid = true;
        if(itsInstanceIndex >= 0){
            valid = theColumns[itsInstanceIndex].equalsIgnoreCase(itsInstanceIdentifier);
        }

        if(valid){
            if(itsRequestIndex >= 0){
                // When both columns exist, the archive id is parsed second and replaces the
                // request id; a non-numeric value throws NumberFormatException out of this method.
                itsRequestId = Long.parseLong(theColumns[itsRequestIndex]);
            }
            if(itsArchiveRequestIndex >= 0){
                itsRequestId = Long.parseLong(theColumns[itsArchiveRequestIndex]);
            }

            if(itsStatusIndex >= 0){
                String status = Util.noNull(theColumns[itsStatusIndex]).trim();
                // Any status other than SUCCESS or ACKNOWLEDGED, including a blank one, marks the
                // block as failed.
                if(!(status.equalsIgnoreCase("SUCCESS") || status.equalsIgnoreCase("ACKNOWLEDGED"))){
                    itsHasError = true;
                    if(itsErrorMessageIndex >= 0){
                        String errorMessage = theColumns[itsErrorMessageIndex];
                        // Duplicates are dropped: two rejected rows that both say "X" leave one
                        // message.
                        if(!itsErrorMessages.contains(errorMessage)){
                            itsErrorMessages.add(errorMessage);
                        }
                    }
                }
            }
        }

        return valid;
    }

    public String getRowSqlCriteria(){
        // Also reused as a where clause in completedDataBlock, so only request log rows still
        // REQUESTED or TIMEOUT are updated.
        return "STATUS in ('REQUESTED','TIMEOUT')";
    }

    @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",  justification = "Strings are validated prior to this code")
    public void completedDataBlock(Connection dbCon) throws ApplicationException
    {
        if(itsRequestId >= 0){
            pdrConfigManager schemaManager = pdrConfigManager.getInstance();
            DbHandler        dbHandler     = DbManager.getDbHandler();

            try(Statement slStmt = dbCon.createStatement()){
                // An error gives FAILURE; otherwise a PDR_REQUEST_ID column gives ACKNOWLEDGED,
                // and an archive-only response gives SUCCESS.
                String status = "SUCCESS";
                if(itsHasError){
                    status = "FAILURE";
                } else if(itsRequestIndex >= 0){
                    status = "ACKNOWLEDGED";
                }

                String errorClause = "";
                if(itsHasError){
                    // A single message is written inline with its quotes doubled, so it's becomes
                    // it''s; with zero or several messages, the text points to the table or log
                    // that holds the details.
                    if(itsErrorMessages.size() == 1){
                        errorClause = " ,ERROR_MESSAGE = '" + String.valueOf(itsErrorMessages.get(0)).replace("'", "''") + "'";
                    } else if(itsRequestIndex >= 0){
                        errorClause = " ,ERROR_MESSAGE = 'Refer details in PDR_MANIFEST_REQUEST'";
                    } else if(itsArchiveRequestIndex >= 0){
                        errorClause = " ,ERROR_MESSAGE = 'Refer details in PDR_MANIFEST_LOG'";
                    } else {
                        errorClause = " ,ERROR_MESSAGE = 'Refer details in application log file'";
                    }
                }
                slStmt.executeUpdate("update "  + dbHandler.getTableReference(schemaManager.getDefaultManagementSchema(),"PDR_REQUEST_LOG") +
                        " set STATUS = '" + status + "'" +
                        " ,STATUS_DATE = " + dbHandler.getSqlDate(TimeManager.getCurrDate()) +
                        errorClause +
                        " where PDR_REQUEST_ID = " + itsRequestId +
                        " and " + getRowSqlCriteria());

                if(itsArchiveRequestIndex >= 0){
                    // REJECTION_COUNT is wrapped with dbHandler.ifNull and "0" before 1 is added,
                    // and only REJECTED rows whose message differs from the throttle text are
                    // counted.
                    slStmt.executeUpdate("update "  + dbHandler.getTableReference(schemaManager.getDefaultManagementSchema(),"PDR_MANIFEST_LOG") +
                            " set REJECTION_COUNT = " + dbHandler.ifNull("REJECTION_COUNT","0") + " + " + 1 +
                            " where ARCHIVE_REQUEST_ID = " + itsRequestId +
                            " and STATUS = 'REJECTED' and ERROR_MESSAGE != '" + itsMaximumTrickleFilesErrorMessage+ "'");
                }

                if(itsRequestIndex >= 0){
                    // Only the status date changes, and only on manifest request rows not yet at
                    // SUCCESS.
                    slStmt.executeUpdate("update "  + dbHandler.getTableReference(schemaManager.getDefaultManagementSchema(),"PDR_MANIFEST_REQUEST") +
                            " set STATUS_DATE = "   + dbHandler.getSqlDate(TimeManager.getCurrDate()) +
                            " where PDR_REQUEST_ID = " + itsRequestId +
                            " and STATUS != 'SUCCESS'");
                }
            } catch(Exception e){
                // Update failures are logged, not rethrown, and the error report below still runs.
                Util_Logger.error(logger, e, "Error updating STATUS for request ID " +  itsRequestId + ": " + e.getMessage());
            }
            if(itsHasError){
                // Logged without raising; zero messages means a failing status was seen with no
                // error message column.
                if(itsErrorMessages.size() == 0){
                    Util_Logger.errorNoRaise(logger, "Detected indeterminate error in AEMO response to request ID " + itsRequestId);
                } else if(itsErrorMessages.size() == 1){
                    Util_Logger.errorNoRaise(logger, "Detected error in AEMO response to request ID " + itsRequestId + ": " + itsErrorMessages.get(0));
                } else {
                    Util_Logger.errorNoRaise(logger, "Detected multiple errors in AEMO response to request ID " + itsRequestId);
                }
            }
        }
    }
}
