/*
 * Receive handler that works only with the EHUB protocol. Each poll queries the source connection
 * once per configured participant, with a file filter built from the poll parameters plus that
 * participant's id. Each returned entry is tagged with its participant, and all results are merged
 * into one map. Files are downloaded and left at the source, only xml outbox files are processed,
 * flow-control counts are reset at the end of each poll cycle, and ack names are formed by adding
 * "_RESPONSE.xml".
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batcher handler that lists hub queue messages for each configured participant (EHUB protocol only).
 */
public final class pdrBatcherHandlerAseXMLReceiveAPI extends pdrBatcherHandlerAseXMLReceiveBase
{
    private static Logger                           logger                                  = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLReceiveAPI.class);


    public pdrBatcherHandlerAseXMLReceiveAPI(pdrBatcherHandlerConfig theConfig) throws Exception
    {
        super(theConfig);

        // The comparison ignores case; any other protocol fails construction.
        if (!theConfig.DataSourceProtocol.equalsIgnoreCase("EHUB"))
        {
            throw new Exception("ASEXML_RECEIVE_API message exchange pattern is only operable with EHUB destination protocol");
        }

        // An empty participant list is only logged, so each poll then returns an empty listing.
        if (getParticipantIdList().size() == 0)
            Util_Logger.error(logger, "Missing configuration for [" + "batcher_thread_" + theConfig.ThreadId + "_participant_list" + "]");
    }



    /*
     * Return the thread's data source
     */
    @Override
    protected String getSchemaDefinitionDataSource()
    {
        // Schema settings come from the thread's own data source, not a separate schema one.
        return this.getDataSourceId();
    }
    
    /**
     * @return false
     */
    @Override
    protected boolean removeSourceFileAfterProcessing()
    {
        return false;
    }

    /**
     * @return true
     */
    @Override
    protected boolean downloadSourceFile()
    {
        return true;
    }

    /**
     * Reset flow control counts
     */
    @Override
    protected void completePollCycle(String theCurrentSourceDir)
    {
        // Runs once per poll cycle, so flow-control limits apply per cycle.
        resetFlowControl();
    }

    @Override
    protected void startDestinationDir(fsConnectionInt destConnection, String theDestinationDir) throws Exception
    {
    }

    @Override
    protected void completeDestinationDir(fsConnectionInt destConnection, String theDestinationDir) throws Exception
    {
    }

    @Override
    protected String getOutboxFileExtensionForProcessing()
    {
        // Only xml outbox files are handled by this handler.
        return "xml";
    }

    /**
     * Lists messages for source using HubQueueReport API
     * @throws Exception
     */
    @Override
    protected Map<String, fsFileInfo> pollSourceConnection(fsConnectionInt theSourceConnection, String theCurrentSourceDir,Map<String, String> theParameterList) throws Exception
    {
        // Keys come from each listing, so an identical key returned for two participants keeps
        // only the later one.
        Map<String, fsFileInfo> inboxListing = new HashMap<String, fsFileInfo>();

        try
        {
            for (String participantId : getParticipantIdList())
            {
                Map<String, String> tokenList = new HashMap<String, String>();
                
                // Poll parameters are copied first so that the ParticipantId put next overrides
                // any value with the same key.
                if (theParameterList != null)
                {
                    tokenList.putAll(theParameterList);
                }

                tokenList.put("ParticipantId", participantId);
                
                Map<String, fsFileInfo> tempListing = theSourceConnection.listFiles(theCurrentSourceDir, getFileFilter(tokenList,getActivityMonitor()), null);

                if (tempListing != null)
                {
                    for (fsFileInfo fileInfo : tempListing.values())
                    {
                        fileInfo.addEventParameter("ParticipantId", participantId);
                    }

                    // Entries are tagged before the merge so that each file keeps the participant
                    // it was listed for.
                    inboxListing.putAll(tempListing);
                }
            }
        }
        catch (Exception e)
        {
            // A failure stops the loop, so participants after the failing one are skipped and the
            // partial listing is still returned.
            Util_Logger.error(logger, e, "Detected exception calling HubQueueReport API: " + e.getMessage());
        }

        Util_Logger.info(logger, "Detected [" + inboxListing.size() + "] messages in hub queue");

        return inboxListing;
    }

    /**
     * Example: "MSG1.xml" gives "MSG1_RESPONSE.xml". A filename without a dot makes lastIndexOf
     * return -1, and substring then throws.
     */
    @Override
    protected String getAckFilename(fsFileInfo theLocalFile)
    {
        int pos = theLocalFile.getFilename().lastIndexOf(".");

        String ackFilename = theLocalFile.getFilename().substring(0, pos) + "_RESPONSE.xml";

        return ackFilename;
    }
}
