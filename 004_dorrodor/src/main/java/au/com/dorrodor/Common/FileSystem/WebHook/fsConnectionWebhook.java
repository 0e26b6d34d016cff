/*
 * A file-system connection whose one working transfer is putFile, which reads a local file, POSTs
 * its bytes to a URL built from the base URL and destination directory, and records the reply as
 * an acknowledgement. The factory passes the base URL, proxy and timeouts to the constructor and
 * then calls setAuthProvider, since putFile gives that provider to each new WebClient. Getting,
 * listing, writing, deleting, renaming, directory creation and filename resolution all throw.
 * changeDir, throttling, buffer sizing and disconnect do nothing. exists always answers true and
 * lockFile returns an fsFileLockNone. Apart from the fields set at construction, no state is kept
 * between calls.
 */
package au.com.dorrodor.Common.FileSystem.WebHook;

import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsConnectionWebhook extends fsConnectionBase
{
    private static Logger logger = LoggerFactory.getLogger(fsConnectionWebhook.class);

    private String itsBaseURL;
    private Proxy itsProxy;
    private int itsTimeoutConnectionSecs;
    private int itsTimeoutTransferSecs;
    /**
     * Stays null until setAuthProvider is called, and putFile passes whatever it holds to the
     * client unchanged.
     */
    private WebClientAuthInt itsAuthProvider;

    @SuppressFBWarnings(
            value = "EI_EXPOSE_REP2",
            justification = "Class is consumed by trusted code")
    public fsConnectionWebhook(String theDataSourceId, String theBaseURL,
                               Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs,
                               String theScope)
    {
        super(theDataSourceId, theScope);
        itsBaseURL = theBaseURL;
        itsProxy = theProxy;
        itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
        itsTimeoutTransferSecs = theTimeoutTransferSecs;
    }

    @SuppressFBWarnings(
            value = "EI_EXPOSE_REP2",
            justification = "Method is consumed by trusted code")
    public void setAuthProvider(WebClientAuthInt theAuthProvider)
    {
        itsAuthProvider = theAuthProvider;
    }

    @Override
    public boolean supportsFileTimestamps() { return false; }

    @Override
    public boolean supportsFileMasks() { return true; }

    @Override
    public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
    {
        throw new Exception("Webhook connection does not support a resolveFilenameSpec operation");
    }

    @Override
    public void makeDir(String theDirectory) throws Exception
    {
        throw new Exception("Webhook connection does not support a directory create operation");
    }

    @Override
    public void changeDir(String theDirectory) throws Exception
    {
        // Webhook connection does not have the concept of a current directory, ignore change dir command
    }

    @Override
    public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter,
                                             List<fsEventData> events) throws Exception
    {
        throw new Exception("Webhook connection does not support a listFiles operation");
    }

    @Override
    public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
    {
        throw new Exception("Webhook connection does not support a get file operation");
    }

    /**
     * No exception leaves this method: any failure while reading, posting, writing the ack or
     * deleting is logged, and the status is returned without success set, so callers must inspect
     * the status rather than rely on catching.
     */
    @Override
    public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory,
                                   boolean deleteSource, String ackDirectory) throws Exception
    {
        fsProcessStatus putFileStatus = new fsProcessStatus();
        try
        {
            // The whole file is read into memory and its bytes are sent unchanged.
            byte[] data = Files.readAllBytes(Paths.get(sourceFile.getDirectory(), sourceFile.getFilename()));
            String filename = sourceFile.getFilename();
            // The content type is chosen from the filename by the inherited getMediaType.
            WebContent.MediaType mediaType = getMediaType(filename);

            // A fresh client is built on every call, so timeouts, proxy and auth are applied per
            // post and nothing is reused between posts.
            WebClient webClient = new WebClient()
                .setTimeoutConnectionSecs(itsTimeoutConnectionSecs)
                .setTimeoutTransferSecs(itsTimeoutTransferSecs)
                .setProxy(itsProxy);
            webClient.setAuthProvider(itsAuthProvider);

            String url = WebHelper.buildURL(itsBaseURL, destDirectory);
            // Request headers come from the source file's API header values, followed by the
            // content type of the file.
            WebClientRequest theRequest = WebClientRequest.builder()
                                                          .addHeaderParams(sourceFile.getAPIHeaderValues())
                                                          .addContentType(mediaType)
                                                          .POST();
            WebHttpResponse response = webClient.send(url, theRequest, data);

            // Any 2xx code, such as 200, 201 or 204, counts as success.
            if (response.ReturnCode < 200 || response.ReturnCode > 299)
            {
                // Throwing here sends a rejected post to the catch below, so no ack file is
                // written, the source is not deleted and the status stays unsuccessful.
                throw new Exception("Server rejected post, response code = "
                                    + response.ReturnCode + ": " + response.Body);
            }
            Util_Logger.debug(logger, "Successfully sent data from source [" + filename + "] to webhook " + url);
            // The ack file holds the response body and is written only after a 2xx reply.
            fsFileInfo ackFile = writeAckFile(sourceFile, ackDirectory, response.Body);

            putFileStatus.setAcknowledgementResponse(response.ReturnCode, ackFile);

            // A deep clone gives the ack file its own copy of the event data, so later changes to
            // one do not affect the other.
            ackFile.setEventData(ObjectUtilities.deepClone(sourceFile.getEventData()));

            // Delete the local copy if requested
            if (deleteSource) FileUtilities.deleteFile(sourceFile);

            // Success is set last, so if deleting the source fails, the status reports failure
            // even though the server has already accepted the post.
            putFileStatus.setProcessSuccess();
        }
        catch (Exception e)
        {
            // Logging is the only record of the error besides the unset success flag in the
            // returned status.
            Util_Logger.error(logger, e, "Error posting webhook: " + e.getMessage());
        }

        return putFileStatus;
    }

    @Override
    public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime,
                          fsFileLockInt theLock) throws Exception
    {
        throw new Exception("Webhook connection does not support a writeData operation");
    }

    @Override
    public void deleteFile(String sourceDirectory, String theFilename) throws Exception
    {
        throw new Exception("Webhook connection does not support a file delete operation");
    }

    @Override
    public void setBandwidthThrottle(int bytesPerSecond)
    {
        // Webhook connection does not implement bandwidth throttling
    }

    @Override
    public void setTransferBufferSize(int transferBufferSize)
    {
        // Webhook connection does not implement buffering
    }

    @Override
    public void disconnect() { }

    @Override
    public boolean exists(String sourceDirectory, String theFilename)
    {
        // No remote check is made, so any directory and name are reported as present.
        return true;
    }

    @Override
    public boolean exists(fsFileInfo sourceFile) throws Exception
    {
        // Delegates to the two-argument form, so this overload also always returns true.
        return this.exists(sourceFile.getDirectory(), sourceFile.getFilename());
    }

    @Override
    public void renameFile(String sourceDirectory, String theOldFilename,
                           String destDirectory, String theNewFilename) throws Exception
    {
        throw new Exception("Webhook connection does not support a file rename operation");
    }

    @Override
    public boolean logOperations() { return true; }

    @Override
    public fsFileLockInt lockFile(fsFileInfo theFile)
    {
        // A no-op lock is returned because there is nothing remote to lock.
        return new fsFileLockNone();
    }
}
