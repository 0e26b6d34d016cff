/*
 * Sends aseXML through an EHub destination, taking the active transaction count and the stop
 * status from the EHub connection rather than from directory listings. The constructor rejects any
 * other destination protocol. getActiveTransactionCount and getStopFileStatus each borrow the
 * destination connection, cast it to fsConnectionEHub, and free it in a finally block,
 * disconnecting first if the call failed. No AEMO inbox listing, destination listing or post-poll
 * work is done.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.EHub.FlowControlAlert;
import au.com.dorrodor.Common.FileSystem.EHub.HubFlowControlReport;
import au.com.dorrodor.Common.FileSystem.EHub.fsConnectionEHub;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileParticipantStatus;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileStatus;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerAseXMLSendAPI extends pdrBatcherHandlerAseXMLSendBase
{
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLSendAPI.class);

    public pdrBatcherHandlerAseXMLSendAPI(pdrBatcherHandlerConfig theConfig) throws Exception
    {
        super(theConfig);
        
        // The protocol check runs after the base constructor, and it ignores case, so "ehub"
        // passes too.
        if (!theConfig.DataDestinationProtocol.equalsIgnoreCase("EHUB"))
            throw new Exception(new StringBuilder().append("ASEXML_SEND_API message exchange pattern is only operable with ").append("EHUB").append(" destination protocol").toString());
    }
    
    @Override
    protected void startDestinationDir(fsConnectionInt theDestConn, String theDestDir) throws Exception
    {
    }

    @Override
    protected void completeDestinationDir(fsConnectionInt theDestConn, String theDestDir) throws Exception
    {
    }

    @Override
    protected boolean requiresDestinationDirectoryListing()
    {
        return false;
    }

    @Override
    protected Map<String, fsFileInfo> getAEMOInboxDirList(String theParticipantId)
    {
        // This handler keeps no inbox listing, so callers receive null rather than an empty map.
        return null;
    }

    @Override
    protected int getActiveTransactionCount(String theParticipantId) throws ApplicationException
    {
        // Starts at 0 and is replaced only when the EHub call succeeds.
        int activeCount = 0;
        fsConnectionEHub eHubDest = null;
        try
        {
            // The cast assumes an EHub connection, which matches the protocol the constructor
            // requires.
            eHubDest = (fsConnectionEHub) getDestinationConnection(); 

            activeCount = eHubDest.getActiveTransactionCount(theParticipantId);
        }
        catch (Exception Ex)
        {
            try
            {
                if (eHubDest != null)
                    eHubDest.disconnect();
            }
            catch (Exception disconnectEx)
            {
            }
            Util_Logger.error(logger, Ex, new StringBuilder().append("Detected exception calling HubManagement API: ").append(Ex.getMessage()).toString());
        }
        finally
        {
            // freeDestinationConnection runs on both the success and failure paths, including when
            // eHubDest is still null.
            freeDestinationConnection(eHubDest);
        }

        return activeCount;
    }

    @Override
    protected StopFileStatus getStopFileStatus() throws Exception
    {
        fsConnectionEHub eHubDest = null;
        // Stays null when the report is null or the call fails, so callers must allow for a null
        // status.
        StopFileStatus theStatus = null;
        
        try
        {
            eHubDest = (fsConnectionEHub) getDestinationConnection();
            // Only the first configured participant is queried. An empty participant list makes
            // get(0) throw, which lands in the catch.
            String firstParticipantId = getParticipantIdList().get(0);
            HubFlowControlReport flowControl = eHubDest.getFlowControlReport(firstParticipantId);
            if (flowControl != null)
            {
                theStatus = new StopFileStatus();
                theStatus.asAtDate = TimeManager.getCurrDate();
                theStatus.dataSourceId = getSchemaDefinitionDataSource();
                if (flowControl.FlowControlStandingData != null)
                {
                    StopFileParticipantStatus stopFileParticipantStatus;
                    // Each flow-control alert becomes one stopped participant covering all
                    // business functions. Both id and participantId are set to the alert's
                    // participant, and the alert's stop time becomes stoppedDate.
                    for (FlowControlAlert alert : flowControl.FlowControlStandingData)
                    {
                        stopFileParticipantStatus = new StopFileParticipantStatus();
                        stopFileParticipantStatus.id = alert.ParticipantID;
                        stopFileParticipantStatus.participantId = alert.ParticipantID;
                        stopFileParticipantStatus.setMessageStatus("stopped");
                        stopFileParticipantStatus.businessFunction = "ALL";
                        stopFileParticipantStatus.stoppedDate = alert.StopDateTime;
                        theStatus.participants.add(stopFileParticipantStatus);
                    }
                }
            }
        }
        catch (Exception Ex)
        {
            try
            {
                if (eHubDest != null)
                    eHubDest.disconnect();
            }
            catch (Exception disconnectEx)
            {
            }
            Util_Logger.error(logger, Ex, new StringBuilder().append("Detected exception calling HubManagement Flow Control API: ").append(Ex.getMessage()).toString());
        }
        finally
        {
            freeDestinationConnection(eHubDest);
        }
        
        return theStatus;
    }

    @Override
    protected boolean removeSourceFileAfterProcessing()
    {
        // Returns true, whereas the FTP receive handler returns false.
        return true;
    }

    @Override
    protected void completePollCycle(String theSourceDir)
    {
        // No post processing required
    }

    @Override
    protected String getAckFilename(fsFileInfo theLocalFile)
    {
        // Acknowledgement names here come from calcFilename with the "xml" argument, not "ack" as
        // in the FTP handlers.
        return calcFilename(theLocalFile, "xml");
    }
}
