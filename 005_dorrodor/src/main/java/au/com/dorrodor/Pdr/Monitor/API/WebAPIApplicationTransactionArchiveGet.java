package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHandlerParamStream;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebResponseCodeEnum;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;
import au.com.dorrodor.Common.Zip.ZipUtilities;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interfaces web methods to allow client side to directly download a file using a token and path name to make the filesystem
 * recognise file name and provide it as a proposed file to be downloaded
 *
 */
@WebPath("/api/archive")
public class WebAPIApplicationTransactionArchiveGet {

    private static Logger logger = LoggerFactory
            .getLogger(WebAPIApplicationTransactionArchiveGet.class);

    /**
     * Retrieve the specified archive file from the temp directory
     * 
     * @return the archive file, unzipped if requested and the file is a ZIP
     * @throws WebException if the archive content is not available
     */
    private File fetchTransactionFromArchive(String theArchiveToken, boolean theUnzipIfRequired) throws WebException {
        // The token names a folder under the monitor temp dir, and the first regular file found in
        // it is used. listFiles gives no particular order.
        File result = null;
        
        try {
            File tempFolder = new File(Paths.get(pdrMonitorManager.getInstance().getTempDir(),
                    theArchiveToken).toString());
            if(tempFolder.exists() && tempFolder.isDirectory()) {
                File[] tfList = tempFolder.listFiles();
                // listFiles returns null if the folder cannot be read.
                if(tfList != null) {
                    for(File tf : tfList) {
                        if(tf.isFile()) {
                            // Download returns the file as stored, including ZIP files.
                            if(!theUnzipIfRequired) {
                                result = tf;
                                break;
                            } else {
                                // need to check if the file is a ZIP
                                if(!tf.getName().toLowerCase().endsWith(".zip")) {
                                    result = tf;
                                    break;
                                } else {                                    
                                    // Extracts into the same token folder and then deletes the
                                    // ZIP. The folder is left holding only the extracted content.
                                    List<String> fileList = ZipUtilities.unzip(tf.getPath(), true, tempFolder.getAbsolutePath());
                                    FileUtilities.deleteFile(tf);                                    
                                    // Exactly one extracted entry is required; any other count is
                                    // rejected.
                                    if(fileList.size() == 1) {
                                        result = new File(fileList.get(0));
                                    } else {
                                        throw new Exception("Unable to view multiple transactions within single zip");
                                    }
                                }                                
                            }
                        }
                    }
                 
                    if(result == null) {
                        throw new Exception("Missing archive content in folder [" + theArchiveToken + "]");
                    }
                } else {
                    throw new Exception("Missing archive content in folder [" + theArchiveToken + "]");
                }                    
            } else {
                throw new Exception("Invalid archive folder [" + theArchiveToken + "]");
            }            
        } catch (Exception ex) {
            // Every failure, including a missing or invalid token folder, reaches the client as
            // the same 400 message. Details appear only in the log.
            Util_Logger.errorNoRaise(logger, ex, "Unable retrieve archive content: %s",
                    ex.getMessage());
            throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400,
                    "Unable retrieve archive content");
        }

        return result;

    }

        
    /**
     * Provide download file response to browser
     * 
     * @param theArchiveToken token identifying the prepared archive folder
     * @return WebHandlerParamStream the content of the file to be downloaded with filename and contents contained inside
     * @throws Exception
     */
    @WebGET(Path = "download", Action=AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public WebHandlerParamStream getTransactionDownload(@WebParam(source="archivetoken", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theArchiveToken
                                                        ) throws Exception {
        WebHandlerParamStream whps = null;
              
        try {
            File fileAsAttachtment =
                    fetchTransactionFromArchive(theArchiveToken, false);
           
            whps = new WebHandlerParamStream(fileAsAttachtment, true);

        } catch (WebException te) {
            // Passed through unchanged so the 400 already logged is not logged or wrapped again.
            throw te;
        } catch (Exception ex) {
            Util_Logger.errorNoRaise(logger, ex, "Unable retrieve archive content: %s",
                    ex.getMessage());
            throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400,
                    "Unable retrieve archive content");
           
        } 
  
        return whps;
    }

    /**
     * Allowed to view transaction in the browser
     * 
     * @param theArchiveToken token identifying the prepared archive folder
     * @return string containing the transaction content
     * @throws Exception
     */
    @WebGET(Path = "view", Action=AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String getTransactionView(@WebParam(source="archivetoken", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theArchiveToken
                                    ) throws Exception {

        String result = null;

        try {            
            File tf = fetchTransactionFromArchive(theArchiveToken, true);
            // Bytes are decoded with the platform default charset.
            result = new String(Files.readAllBytes(Path.of(tf.getPath())));
            // The viewed file is deleted after reading, so viewing the same token again fails.
            FileUtilities.deleteFile(tf);
            
        } catch (WebException te) {
            throw te;
        } catch (Exception ex) {
            Util_Logger.errorNoRaise(logger, ex, "Unable retrieve archive content: %s",
                    ex.getMessage());
            throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400,
                    "Unable retrieve archive content");
        
        }
        return result;
    }
}
