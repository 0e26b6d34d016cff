package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.Memory.fsConnectionFactoryMemory;
import au.com.dorrodor.Common.FileSystem.Memory.fsConnectionMemoryFilestore;
import au.com.dorrodor.Common.FileSystem.fsDataSourceStatus;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeFormURLEncoded;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebResponseCodeEnum;
import au.com.dorrodor.Common.Web.WebServerRateLimitManager;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class provides support for synchronous request/reply operations for Batcher threads
@WebPath("/api/app/request/${service}")
public class WebAPIBatcherSyncRequest {
    private static Logger logger = LoggerFactory.getLogger(WebAPIBatcherSyncRequest.class);

    // Serialises use of the shared in-memory file store across requests
    private static final Object memoryStoreLock = new Object();

    // Gets the batcher thread that services the specified endpoint
    private pdrBatcherHandlerBase getBatcherThread(String theService) throws WebException {
        pdrBatcherHandlerBase theHandler = null;

        // Find the thread that matches the service
        for (pdrBatcherHandlerInt thread : pdrBatcherHandlerManager.getInstance().getHandlers()) {
            // Ignore threads that aren't API bound
            if (!thread.getSchedulingMode().equalsIgnoreCase("API"))
                continue;

            // Ignore threads that don't have a service name
            if (Util.isBlank(thread.getServiceName()))
                continue;

            if (thread.getServiceName().equalsIgnoreCase(theService))
                theHandler = (pdrBatcherHandlerBase) thread;
        }

        // If no thread was found, complain
        if (theHandler == null) {
            // An unknown service is reported as 400, not 404.
            throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400, "No thread defined for service [" + theService + "]");
        }

        return theHandler;
    }

    // Checks the source of the batcher thread
    private void checkDataSource(pdrBatcherHandlerBase theBatcherThread, boolean isGet) throws WebException {
        // Check the source
        fsDataSourceStatus dsStatus = FilesystemManager.getInstance().getDataSourceStatus(theBatcherThread.getDataSourceId());

        // Check the thread has a valid data source
        if (dsStatus == null) {
            throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400, "Invalid data source [" + theBatcherThread.getDataSourceId() + "] detected for thread [" + theBatcherThread.getId() + "]");
        }

        boolean sourceValid = true;

        // If this is a GET request then the source must be from some external location (i.e. not memory)
        if (dsStatus.getProtocol().equalsIgnoreCase("MEMORY")) {
            sourceValid = false;
        }

        if (isGet) {
            if (!sourceValid)
                throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400, "Invalid data source [" + theBatcherThread.getDataSourceId() + "] detected for thread [" + theBatcherThread.getId() + "] for a GET oepration");
        } else {
            // For POST operations the source must be in-memory
            if (sourceValid)
                throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400, "Invalid data source [" + theBatcherThread.getDataSourceId() + "] detected for thread [" + theBatcherThread.getId() + "] for a POST oepration");
        }
    }

    // Checks the destination of the batcher thread
    private void checkDataDestination(pdrBatcherHandlerBase theBatcherThread, boolean isGet) throws WebException {
        // Check the destination
        fsDataSourceStatus dsStatus = FilesystemManager.getInstance().getDataSourceStatus(theBatcherThread.getDataDestinationId());

        // Check the thread has a valid data destination
        if (dsStatus == null) {
            throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400, "Invalid data destination [" + theBatcherThread.getDataDestinationId() + "] detected for thread [" + theBatcherThread.getId() + "]");
        }

        boolean destinationValid = true;

        // If this is a GET request then the destination must be memory
        if (!dsStatus.getProtocol().equalsIgnoreCase("MEMORY")) {
            destinationValid = false;
        }

        // For GET messages the data is retrieved from memory
        if (isGet) {
            if (!destinationValid)
                throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400, "Invalid data destination protocol [" + dsStatus.getProtocol() + "] detected for GET API operation on thread [" + theBatcherThread.getId() + "]");
        } else {
            // For POST operations the destination can be pretty much anything except memory
            if (destinationValid)
                throw new WebException(WebResponseCodeEnum.BAD_REQUEST_400, "Invalid data destination protocol [" + dsStatus.getProtocol() + "] detected for POST API operation on thread [" + theBatcherThread.getId() + "]");
        }
    }

    // Check that the endpoint is not exceeding the maximum request rate
    private void checkRateLimit(String theService, String theRateLimitFilter) throws WebException {
        try {
            if (!WebServerRateLimitManager.getInstance().checkWithinLimit(theRateLimitFilter)) {
                Util_Logger.warning(logger, "Exceeded request limit for service endpoint [" + theService + "]");
                throw new WebException(WebResponseCodeEnum.TOO_MANY_REQUESTS, "Exceeded request limit for service endpoint [" + theService + "]");
            }
        } catch (WebException err) {
            // Re-thrown as is so the limit error is not wrapped by the general handler below.
            throw err;
        } catch (Exception err) {
            Util_Logger.errorNoRaise(logger, err, "Unable to assess request limit for service endpoint [" + theService + "]: " + err.getMessage());
            throw new WebException(WebResponseCodeEnum.TOO_MANY_REQUESTS, "Unable to assess request limit for service endpoint [" + theService + "]: " + err.getMessage());
        }
    }

    //
    // API Support
    //
    @WebGET(Action = AuthorisationActionEnum.WRITE, AuthContext = "service")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String doGet(@WebParam(source = "service", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theService,
                        @WebParam(source = "_all_params", mandatory = false, validator = WebParamValidatorTypeFormURLEncoded.class) Map<String, String> theRequestParams)
            throws Exception {
        String strThreadResponse = null;

        // Get the thread that services the endpoint
        pdrBatcherHandlerBase theBatcherThread = getBatcherThread(theService);

        // Check request rate limit
        checkRateLimit(theService, theBatcherThread.getServiceRequestLimitFilter());

        // Check the thread has a valid data source
        checkDataSource(theBatcherThread, true);

        // Check the thread has a valid data destination
        checkDataDestination(theBatcherThread, true);

        // Force execution
        synchronized (memoryStoreLock) {
        try {
            Util_Logger.info(logger, "Calling async service [%s] using batcher thread [%d]", theService, theBatcherThread.getId());

            // The cycle runs synchronously on the request thread, so the reply is read only after
            // it completes.
            theBatcherThread.executeCycle(theRequestParams);

            // Attempt to get the ACK
            fsConnectionMemoryFilestore fs = fsConnectionFactoryMemory.getInstance().getFileStore();

            List<String> folderIds = fs.listFolders();

            // Only the first folder of the memory store and its first file are read; an empty
            // store gives a null reply.
            if (folderIds != null && folderIds.size() > 0) {
                Map<String, fsFileInfo> ackFiles = fs.listFiles(folderIds.get(0));

                if (ackFiles != null && ackFiles.size() > 0) {
                    // Only the first file is read
                    fsFileInfo file = ackFiles.values().iterator().next();
                    fsEventData data = file.getEventData();

                    if (data != null) {
                        strThreadResponse = new String(data.getEventPayload());
                        Util_Logger.info(logger, "Successfully called service [%s] using batcher thread [%d]", theService, theBatcherThread.getId());
                    }
                }
            }
        } finally {
            // Make sure data is cleared from the memory buffer
            fsConnectionFactoryMemory.getInstance().clearFileStore();
        }
        }

        return strThreadResponse;
    }

    @WebPOST(Action = AuthorisationActionEnum.WRITE, AuthContext = "service")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String doPost(@WebParam(source = "service", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theService,
                         @WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String theMessage,
                         @WebParam(source = "_all_params", mandatory = false, validator = WebParamValidatorTypeFormURLEncoded.class) Map<String, String> theRequestParams)
            throws Exception {
        String strThreadResponse = null;

        // Get the thread that services the endpoint
        pdrBatcherHandlerBase theBatcherThread = getBatcherThread(theService);

        // Check request rate limit
        checkRateLimit(theService, theBatcherThread.getServiceRequestLimitFilter());

        // Check the thread has a valid data source
        checkDataSource(theBatcherThread, false);

        // Check the thread has a valid data destination
        checkDataDestination(theBatcherThread, false);

        // Force execution
        synchronized (memoryStoreLock) {
        try {
            Util_Logger.info(logger, "Calling async service [%s] using batcher thread [%d]", theService, theBatcherThread.getId());

            // Write the file to the input dir. The rest is done by batcher threads
            String payloadFile = "API_post_" + Util.dateToStr(new Date(), "yyyyMMddHHmmssSSS") + ".json";

            fsFileInfo fileInfo = new fsFileInfo();
            fileInfo.setFilename(payloadFile);
            fileInfo.setModifiedDate(TimeManager.getCurrDate(), true);
            fileInfo.setFileType(fsFileTypeEnum.FILE);
            // Size and payload both use getBytes() in the platform default charset, so they agree
            // with each other.
            fileInfo.setSize((long) theMessage.getBytes().length);

            fsEventData eventData = new fsEventData();
            eventData.setEventPayload(theMessage.getBytes());
            fileInfo.setEventData(eventData);

            fsConnectionMemoryFilestore fs = fsConnectionFactoryMemory.getInstance().getFileStore();

            fs.addFile(theBatcherThread.getSourceDir(), fileInfo);

            // Run the batcher thread
            theBatcherThread.executeCycle(theRequestParams);

            // Attempt to get the ACK
            if (fs.listFolders() != null) {
                Map<String, fsFileInfo> ackFiles = fs.listFiles(theBatcherThread.getSourceAckDir());

                if (ackFiles != null && ackFiles.size() > 0) {
                    // Only the first file is read
                    fsFileInfo file = ackFiles.values().iterator().next();
                    eventData = file.getEventData();

                    if (eventData != null) {
                        strThreadResponse = new String(eventData.getEventPayload());
                        Util_Logger.info(logger, "Successfully called service [%s] using batcher thread [%d]", theService, theBatcherThread.getId());
                    }
                }
            }
        } finally {
            // Make sure data is cleared from the memory buffer
            fsConnectionFactoryMemory.getInstance().clearFileStore();
        }
        }

        return strThreadResponse;
    }
}
