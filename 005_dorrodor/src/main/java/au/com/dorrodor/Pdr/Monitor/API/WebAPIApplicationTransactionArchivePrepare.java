package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebResponseCodeEnum;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interfaces web methods to allow client side to directly download a file using a token and path name to make the filesystem
 * recognise file name and provide it as a proposed file to be downloaded
 *
 */

@WebPath("/api/system/${system}/${application}/${instanceId}/archive")
public class WebAPIApplicationTransactionArchivePrepare {

    private static Logger logger = LoggerFactory.getLogger(WebAPIApplicationTransactionArchivePrepare.class);

    /**
     * Copy the archived file of the specified transaction into a temp folder ready for download
     * @param theSystem system being viewed, injected from URL
     * @param theApplication application being viewed, injected from URL
     * @param theInstanceId application instance id being viewed, injected from URL
     * @param theInstallationId monitor id the performance data is recorded against
     * @param gatewayTransctionId the gateway transaction to return the archive file for
     * @param gatewayTransactionLeg the leg of the gateway transaction
     * @param jobType the job type of the performance data entry
     * @return JSON object containing the access token and filename of the prepared file
     * @throws Exception
     */
    @WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    @SuppressFBWarnings(value = {"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE"}, justification = "SQL: Prepared statement uses bind variables, other inputs from trusted internal sourceNULL: tempFolder will always getFilename return a value in this case ")
    public String prepareTransaction(@WebParam(source="system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
                                     @WebParam(source="application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
                                     @WebParam(source="instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
                                     @WebParam(source="installationId", mandatory = true, validatorParam = WebParamValidationEnum.POSITIVE) int theInstallationId,
                                     @WebParam(source = "gatewayTransactionId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String gatewayTransctionId,
                                     @WebParam(source = "gatewayTransactionLeg", mandatory = true, validatorParam = WebParamValidationEnum.ZERO_OR_GREATER) int gatewayTransactionLeg,
                                     @WebParam(source = "jobType", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String jobType) throws Exception {

        // Object to hold response data
        archiveAccess aa = new archiveAccess();

        // Create SQL clause
        StringBuilder sql = new StringBuilder();
        // Maps whole rows to pdrPerformanceRec. All four filters are bind parameters, set in
        // placeholder order below.
        sql.append("select * from PDR_MONITOR_PERFORMANCE");
        sql.append(" where PDR_MONITOR_ID = ?");
        sql.append(" and GATEWAY_TRANSACTION_ID = ?");
        sql.append(" AND GATEWAY_TRANSACTION_LEG = ?");
        sql.append(" AND JOB_TYPE = ?");

        Connection conn = null;
        try {
            conn = DbManager.getDbConnection();

            List<pdrPerformanceRec> data = DbManager.selectObjects(conn,
                    pdrPerformanceRec.class, null,"PDR_MONITOR_PERFORMANCE", sql.toString(),
                    ps -> {
                        // Indexes must match the order of the ? placeholders in the SQL above.
                        ps.setInt(1, theInstallationId);
                        ps.setString(2, gatewayTransctionId);
                        ps.setInt(3, gatewayTransactionLeg);
                        ps.setString(4, jobType);
                    }
            );

            // Exactly one row must match. Both zero and several matches are reported as a missing
            // archive file.
            if (data == null || data.size() != 1) {
                if (data == null) {
                    throw new Exception("Missing performance data for transaction_id [" + gatewayTransctionId + "]");
                }
                else {
                    throw new Exception("Missing archive file for transaction_id [" + gatewayTransctionId + "]");
                }
            }

            String settlementsExtractSubdir = data.get(0).getTransactionArchiveDir();
            // The name is built as filename "." extension; for example "abc" and "csv" give
            // "abc.csv".
            String originalFullFileName =
                    data.get(0).getFilename() + "." + data.get(0).getFileExtension();


            if (Util.isBlank(settlementsExtractSubdir)) {
                throw new Exception("No archive directory available for transaction_id [" + gatewayTransctionId + "]");
            }

            if (Util.isBlank(originalFullFileName)) {
                throw new Exception("No archive filename available for transaction_id [" + gatewayTransctionId + "]");
            }
            else {
                FilesystemManager fm = FilesystemManager.getInstance();
                // The data source named "archive" must be configured. The same name is used for
                // the factory and the connection below.
                DataSourceConfigBase archiveDataSource = fm.getDataSourceConfig("archive");
                if(archiveDataSource == null) {
                    throw new Exception("Unable to retrieve transaction, data source [archive] is not defined");
                } else {
                    // create temp folder to hold archive request, a token will be created to identify
                    // the filename, later used for download and delte after download is complete
                    fsFileInfo fiSettlements = new fsFileInfo();

                    // The file's location is the archive base dir joined with the subdirectory
                    // stored on the performance record.
                    fiSettlements.setDirectory(WebHelper.buildURL(
                            archiveDataSource.getBaseDir(), settlementsExtractSubdir));
                    fiSettlements.setFilename(originalFullFileName);


                    fsConnectionFactoryInt fi = null;
                    fsConnectionInt fcArchive = null;
                    try {
                        fi = fm.getDataSourceFactoryForSource("archive");
                        fcArchive = fi.getConnection("archive");

                        // Each prepare creates a new folder named with the prefix "archive_". That
                        // folder name is returned as the token used by /api/archive to find the
                        // file.
                        Path tempFolder = Files.createTempDirectory(Paths.get(
                                pdrMonitorManager.getInstance().getTempDir()),"archive_");
                                // file was found, get it from archive to temp dir ready for download
                        fcArchive.getFile(fiSettlements, tempFolder.toString());

                        // responsibility of archive download or next prepare to delete item
                        // to clean up
                        aa.token = tempFolder.getFileName().toString();
                        aa.filename = originalFullFileName;
                        
                    } finally {
                        // Freed only when a factory was obtained; fcArchive may still be null if
                        // getConnection failed.
                        if(fi != null) {
                            fi.freeConnection(fcArchive);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // All failures return the same 400 to the client, with details only in the log.
            Util_Logger.errorNoRaise(logger, ex, "Unable to prepare archive download for transaction_id [%s] : %s",
                    gatewayTransctionId, ex.getMessage());
            throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400,
                    "Unable to prepare download, requested archive content is not available");
        } finally {
            // free db connection
            DbManager.freeDbConnection(conn);
        }

        // The JSON object holds the token and the original file name.
        return JsonUtilities.toJson(aa);
    }
}
