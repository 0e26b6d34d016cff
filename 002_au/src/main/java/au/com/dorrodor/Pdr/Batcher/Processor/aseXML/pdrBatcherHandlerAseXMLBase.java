/*
 * Abstract base for aseXML batcher handlers. The constructor reads per-thread settings for a local
 * ack-file copy location and resolves the filesystem factory for that data source. Directory
 * helpers substitute the ParticipantId token into the configured source or destination path, then
 * swap one sub-directory by a case-insensitive regex. Listing helpers collect non-directory files
 * into case-insensitive TreeMaps tagged with the participant id. Further helpers copy parsed
 * header values into a file's transaction metadata and hold last-file watermark stats and last
 * source directory name and size for subclasses to set and read.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsDataSourceStatus;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.ProcessWatermarkStats;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrBatcherHandlerAseXMLBase extends pdrBatcherHandlerBase
{
    public final static String      STATE_ZIP                       = "zip";           // Valid data zip file has been received

    public final static String      STATE_RESEND                    = "resend";        // Ack file has returned status "Resend" so resend data zip file

    public final static String      STATE_ACK                       = "ack";           // Either "Positive" or "Negative" ack file has been received

    public final static String      POSITIVE_ACK                    = "Positive";

    public final static String      NEGATIVE_ACK                    = "Negative";

    public final static String      RESEND_ACK                      = "Resend";

    private static Logger           logger                          = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLBase.class);

    /**
     * Stays null when no local-copy data source is configured; subclasses must check it before
     * use.
     */
    protected fsConnectionFactoryInt itsAckFileLocalCopyDataSourceFactory;

    protected String                itsAckFileLocalCopyDataSource;

    /**
     * Read from configuration with a null default; nothing in this class validates it.
     */
    protected String                itsAckFileLocalCopyDir;

    /**
     * This field and the two below are only changed through the setters, so they keep their values
     * across poll cycles until a subclass overwrites them.
     */
    private ProcessWatermarkStats   itsLastFileWatermarkStats;

    private String                  itsLastSourceDir;

    private int                     itsLastSourceDirListSize;

    @SuppressFBWarnings(value = { "CT_CONSTRUCTOR_THROW" }, justification = "Abstract class used by trusted internal classes")
    public pdrBatcherHandlerAseXMLBase(pdrBatcherHandlerConfig theConfig) throws Exception
    {
        super(theConfig);

        // A parser factory failure is only logged, so construction continues and later parses may
        // fail instead.
        if (!BatcherDOMParserFactory.getInstance().getAllOK())
            Util_Logger.error(logger, "Error initialising BatcherDOMParserFactory");

        // The key is built from the thread id, for example ThreadId 3 gives
        // "batcher_thread_3_ack_file_local_copy_data_source"; a missing key gives null.
        itsAckFileLocalCopyDataSource = ConfigurationManager.getInstance().getProperty("batcher_thread_" + theConfig.ThreadId + "_ack_file_local_copy_data_source", null);

        itsAckFileLocalCopyDir = ConfigurationManager.getInstance().getProperty("batcher_thread_" + theConfig.ThreadId + "_ack_file_local_copy_dir", null);

        // A blank data source skips factory lookup entirely, leaving the factory null.
        if (!Util.isBlank(itsAckFileLocalCopyDataSource))
        {
            FilesystemManager fsm = FilesystemManager.getInstance();
            
            fsDataSourceStatus dataSourceStatus = fsm.getDataSourceStatus(itsAckFileLocalCopyDataSource);
            
            // An unknown data source name fails construction rather than leaving a half-configured
            // handler.
            if (dataSourceStatus == null)
            {
                throw new Exception("Invalid configuration for ack_file_local_copy_data_source [" + itsAckFileLocalCopyDataSource + "]");
            }
            
            itsAckFileLocalCopyDataSourceFactory = fsm.getDataSourceFactoryForProtocol(dataSourceStatus.getProtocol());
        }
    }

    /**
     * Returns the data source for the xml schema for this file
     */

    protected abstract String getSchemaDefinitionDataSource();

    /**
     * Prefers the ParticipantId event parameter. If that is blank and exactly one participant is
     * configured, uses that one. With zero or several configured, it returns the blank or null
     * value unchanged.
     */
    protected String getParticipantId(fsFileInfo theFile)
    {
        String participantId = null;

        if ((theFile.getEventData() != null) && (theFile.getEventData().getEventParameters() != null))
        {
            participantId = theFile.getEventData().getEventParameters().get("ParticipantId");
        }

        if (Util.isBlank(participantId) && (getParticipantIdList() != null) && (getParticipantIdList().size() == 1))
        {
            participantId = getParticipantIdList().get(0);
        }

        return participantId;
    }

    /**
     * Replaces the text after the last dot, so "a.b.xml" with "zip" gives "a.b.zip". A name
     * without a dot makes lastIndexOf return -1, and substring then throws.
     */
    protected String calcFilename(fsFileInfo theFile, String theExtension)
    {
        int pos = theFile.getFilename().lastIndexOf(".");

        return theFile.getFilename().substring(0, pos) + "." + theExtension;
    }

    protected abstract String getAckFilename(fsFileInfo theFile);

    /**
     * theSubDir is used as a regex with (?i) prepended, and only the first match is replaced. For
     * example, "/in/P1/Outbox" with "outbox" and "inbox" becomes "/in/P1/inbox". Regex and
     * replacement metacharacters in the arguments are interpreted, not taken literally.
     */
    private String resolveSourceDir(String theParticipantId, String theSubDir, String theNewSubDir) throws Exception
    {
        String resolvedSourceDir = getSourceDir();

        Map<String, String> tokenList = new HashMap<String, String>();

        tokenList.put("ParticipantId", theParticipantId);

        resolvedSourceDir = ConfigTokenResolver.process(resolvedSourceDir, tokenList);

        return resolvedSourceDir.replaceFirst("(?i)" + theSubDir, theNewSubDir);
    }

    /**
     * Failures are logged but not thrown, so callers get whatever was collected, possibly an empty
     * map. Keys ignore case, so names differing only in case collapse to one entry.
     */
    protected Map<String, fsFileInfo> getSourceListing(String theParticipantId, String theSubDir, String theNewSubDir, Map<String, String> theParameterList)
    {
        Map<String, fsFileInfo> resolvedSourceDirListing = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);

        fsConnectionInt srcConnection = null;

        try
        {
            String resolvedSourceDir = resolveSourceDir(theParticipantId, theSubDir, theNewSubDir);

            srcConnection = getSourceConnection();

            Map<String, fsFileInfo> tempListing = srcConnection.listFiles(resolvedSourceDir, getFileFilter(theParameterList), null);

            if (tempListing != null)
            {
                // Filter out directories

                for (fsFileInfo tempFileinfo : tempListing.values())
                {
                    if (!tempFileinfo.isDirectory())
                    {
                        // Tags each file so later steps such as getParticipantId can recover which
                        // participant's directory it came from.
                        tempFileinfo.addEventParameter("ParticipantId", theParticipantId);

                        resolvedSourceDirListing.put(tempFileinfo.getFilename(), tempFileinfo);
                    }

                }
            }

        }
        catch (Exception e)
        {
            // On failure the connection is disconnected before being freed; any disconnect error
            // is swallowed so the original error is the one logged.
            try
            {
                if (srcConnection != null)
                    srcConnection.disconnect();
            }
            catch (Exception e1)
            {
            }

            Util_Logger.errorNoRaise(logger, e, "Detected exception processing aseXML files: " + e.getMessage());
        }
        finally
        {
            // Runs on every path, including when srcConnection is still null because resolving the
            // directory failed.
            freeSourceConnection(srcConnection);
        }

        return resolvedSourceDirListing;

    }

    /**
     * Uses only the first entry returned by getDestinationDir(null); any other destination
     * directories are ignored here.
     */
    protected String resolveDestinationDir(String theParticipantId) throws Exception
    {
        String resolvedDestDir = getDestinationDir(null).get(0);

        Map<String, String> tokenList = new HashMap<String, String>();

        tokenList.put("ParticipantId", theParticipantId);

        resolvedDestDir = ConfigTokenResolver.process(resolvedDestDir, tokenList);

        return resolvedDestDir;
    }

    private String resolveDestinationDir(String theParticipantId, String theSubDir, String theNewSubDir) throws Exception
    {
        String resolvedDestDir = resolveDestinationDir(theParticipantId);

        return resolvedDestDir.replaceFirst("(?i)" + theSubDir, theNewSubDir);
    }

    /**
     * Defaults theUseSourceFileMask to true.
     */
    protected Map<String, fsFileInfo> getDestinationListing(String theParticipantId, String theSubDir, String theNewSubDir, Map<String, String> theParameterList) throws ApplicationException
    {
        return getDestinationListing(theParticipantId, theSubDir, theNewSubDir, theParameterList, true);
    }

    /**
     * Mirrors getSourceListing against the destination connection, but logs failures through
     * Util_Logger.error instead of errorNoRaise.
     */
    protected Map<String, fsFileInfo> getDestinationListing(String theParticipantId, String theSubDir, String theNewSubDir, Map<String, String> theParameterList, boolean theUseSourceFileMask) throws ApplicationException
    {
        Map<String, fsFileInfo> resolvedDestDirListing = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);

        fsConnectionInt destConnection = null;

        try
        {
            String resolvedDestDir = resolveDestinationDir(theParticipantId, theSubDir, theNewSubDir);

            destConnection = getDestinationConnection();

            Map<String, fsFileInfo> tempListing = destConnection.listFiles(resolvedDestDir, getFileFilter(theParameterList, theUseSourceFileMask), null);

            if (tempListing != null)
            {
                // Filter out directories

                for (fsFileInfo tempFileinfo : tempListing.values())
                {
                    if (!tempFileinfo.isDirectory())
                    {
                        tempFileinfo.addEventParameter("ParticipantId", theParticipantId);

                        resolvedDestDirListing.put(tempFileinfo.getFilename(), tempFileinfo);
                    }
                }
            }

        }
        catch (Exception e)
        {
            try
            {
                if (destConnection != null)
                    destConnection.disconnect();
            }
            catch (Exception e1)
            {
            }

            Util_Logger.error(logger, e, "Detected exception processing aseXML files: " + e.getMessage());
        }
        finally
        {
            freeDestinationConnection(destConnection);
        }

        return resolvedDestDirListing;

    }

    /**
     * The transaction group is written to both fileId and transactionGroup. Schema version,
     * security context and the From/To descriptions are not copied. The file's transaction
     * metadata must already exist.
     */
    protected void populateTransactionData(fsFileInfo theFile, aseXMLDocumentInfo theDocInfo)
    {
        fsTransactionMetaData tmd = theFile.getTransactionMetaData();

        tmd.setFileId(theDocInfo.getTransGroup());

        tmd.setMessageId(theDocInfo.getMsgId());

        tmd.setInitiatingMessageId(theDocInfo.getInitMsgId());

        tmd.setParticipantIdFrom(theDocInfo.getFromName());

        tmd.setParticipantIdTo(theDocInfo.getToName());

        tmd.setMarket(theDocInfo.getMarket());

        tmd.setPriority(theDocInfo.getPriority());

        tmd.setTransactionGroup(theDocInfo.getTransGroup());
    }

    /**
     * @return the itsLastFileWatermarkStats
     */
    protected ProcessWatermarkStats getLastFileWatermarkStats()
    {
        return itsLastFileWatermarkStats;
    }

    /**
     * @param theLastFileWatermarkStats the theLastFileWatermarkStats to set
     */
    protected void setLastFileWatermarkStats(ProcessWatermarkStats theLastFileWatermarkStats)
    {
        this.itsLastFileWatermarkStats = theLastFileWatermarkStats;
    }

    protected String getLastSourceDirName()
    {
        return itsLastSourceDir;
    }

    protected int getLastSourceDirListSize()
    {
        return itsLastSourceDirListSize;
    }

    /**
     * Sets name and size of last source directory
     * @param theSourcDir
     * @param theDirSize
     */
    @SuppressFBWarnings(value = "MT_CORRECTNESS", justification = "Method setLastSourceDirStats is only called within a single application thread that consumes the same properties")
    protected void setLastSourceDirStats(String theSourcDir, int theDirSize)
    {
        itsLastSourceDir = theSourcDir;

        itsLastSourceDirListSize = theDirSize;
    }

}
