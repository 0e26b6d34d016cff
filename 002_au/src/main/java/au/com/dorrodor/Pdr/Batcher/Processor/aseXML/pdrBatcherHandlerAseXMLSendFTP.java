/*
 * Sends aseXML files over FTP and processes the acknowledgements that come back. processFileCheck
 * records each outbound file it checks in a case-insensitive local outbox map before handing the
 * file to the base class. For each participant, getDirectoryListings fills cached AEMO inbox and
 * outbox listings from the destination; getAEMOInboxDirList and completePollCycle read them, and
 * completePollCycle clears them at its end. completePollCycle pairs each "ack" file in the AEMO
 * outbox with its zip, which must still be in the AEMO inbox, and with the recorded local file.
 * processAckRemote then downloads the acknowledgement, processes it and deletes the zip. The stop
 * status and the active transfer count are built from new destination listings on every call.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileParticipantStatus;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileStatus;
import au.com.dorrodor.Pdr.Batcher.Processor.LocalFileDetails;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerDownloadFile;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for aseXML files sent over FTP
 */
public class pdrBatcherHandlerAseXMLSendFTP extends pdrBatcherHandlerAseXMLSendBase 
{
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLSendFTP.class);

    /**
     * Files starts as a case-sensitive HashMap, but getDirectoryListings replaces it with the map
     * getDestinationListing returns, so the case rules for keys follow that map.
     */
    @SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC", justification="Class cannot be static")
    private class DirList
    {
        public String ParticipantId;
        public Map<String, fsFileInfo> Files = new HashMap<String, fsFileInfo>();
    }
    
    /**
     * Both AEMO listings are keyed by the upper-cased participant id and are always filled
     * together by getDirectoryListings.
     */
    private Map<String, DirList> itsAemoDirInboxListing = new HashMap<String, DirList>();
    private Map<String, DirList> itsAemoDirOutboxListing = new HashMap<String, DirList>();
    /**
     * Holds local outbound files keyed by filename, ignoring case, and is filled by
     * processFileCheck. completePollCycle never clears it, so entries carry over between cycles,
     * and a later put with the same name, in any case, replaces the earlier file.
     */
    private Map<String, fsFileInfo> itsLocalOutbox = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Constructor
     * 
     * @param theConfig Configuration
     * @throws Exception Detected Exception
     */
    public pdrBatcherHandlerAseXMLSendFTP(pdrBatcherHandlerConfig theConfig) throws Exception
    {
        super(theConfig);
    }

    /**
     * @see pdrBatcherHandlerAseXMLSendBase.requiresDestinationDirectoryListing
     */
    @Override
    protected boolean requiresDestinationDirectoryListing()
    {
        return false;
    }

    /**
     * Get directory listings for the specified Participant Id
     * 
     * @param theParticipantId Participant Id for which to return listings.
     * @throws ApplicationException
     */
    @SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Retain Participant ID so that directpory listing has context")
    private void getDirectoryListings(String theParticipantId) throws ApplicationException
    {
        // The upper-cased id is used both as the map key and as the argument to the listing calls.
        String localParticipantId = theParticipantId.toUpperCase();
        BatcherDOMParserFactory theParser = BatcherDOMParserFactory.getInstance();
        
        DirList theMap = new DirList();
        theMap.ParticipantId = localParticipantId;
        // Each call builds a new listing, so this method replaces both maps for the participant.
        theMap.Files = getDestinationListing(localParticipantId, theParser.getInboxDirectory(getSchemaDefinitionDataSource()), theParser.getInboxDirectory(getSchemaDefinitionDataSource()), null); 
        itsAemoDirInboxListing.put(localParticipantId, theMap);
        
        theMap = new DirList();
        theMap.ParticipantId = localParticipantId;
        theMap.Files = getDestinationListing(localParticipantId, theParser.getInboxDirectory(getSchemaDefinitionDataSource()), theParser.getOutboxDirectory(getSchemaDefinitionDataSource()), null);
        itsAemoDirOutboxListing.put(localParticipantId, theMap);
    }

    /**
     * @see pdrBatcherHandlerAseXMLSendBase.getAEMOInboxDirList
     */
    @Override
    protected Map<String, fsFileInfo> getAEMOInboxDirList(String theParticipantId) throws ApplicationException
    {
        // Listings are fetched on the first request for a participant and reused until
        // completePollCycle clears them. Both the lookup and the load use the upper-cased id.
        DirList aemoTarget = itsAemoDirInboxListing.get(theParticipantId.toUpperCase());

        if (aemoTarget == null)
        {
            getDirectoryListings(theParticipantId.toUpperCase());

            aemoTarget = itsAemoDirInboxListing.get(theParticipantId.toUpperCase());
        }

        return aemoTarget.Files;
    }

    /**
     * @see pdrBatcherHandlerAseXMLSendBase.getActiveTransactionCount
     */
    @Override
    protected int getActiveTransactionCount(String theParticipantId) throws ApplicationException
    {
        BatcherDOMParserFactory theParser = BatcherDOMParserFactory.getInstance();
        
        // Not cached: each call lists the destination again, independently of the cycle's stored
        // AEMO listings.
        Map<String, fsFileInfo> theInboxXfers = getDestinationListing(theParticipantId, theParser.getInboxDirectory(getSchemaDefinitionDataSource()), theParser.getInboxDirectory(getSchemaDefinitionDataSource()), null);
        int countActiveXfers = 0;
        for (fsFileInfo theFileInfo : theInboxXfers.values())
        {
            // Only zip files count, in any case. For example, a.zip, b.ZIP and c.ack give a count
            // of 2.
            if (theFileInfo.getExtension().equalsIgnoreCase("zip"))
                countActiveXfers += 1;
        }

        return countActiveXfers;
    }

    /**
     * @see pdrBatcherHandlerAseXMLSendBase.getStopFileStatus
     */
    @Override
    protected StopFileStatus getStopFileStatus() throws Exception
    {
        StopFileStatus theStatus = new StopFileStatus();
        theStatus.asAtDate = TimeManager.getCurrDate();
        theStatus.dataSourceId = getSchemaDefinitionDataSource();
 
        BatcherDOMParserFactory theParser = BatcherDOMParserFactory.getInstance();

        StopFileParticipantStatus stopFileParticipantStatus;
        // Keyed by participant id ignoring case, so stop files for the same participant from every
        // listing collapse into one entry, and the result comes out sorted by id.
        Map<String, StopFileParticipantStatus> localParticipantStatus = new TreeMap<String,StopFileParticipantStatus>(String.CASE_INSENSITIVE_ORDER); 

        String participantId;
        for (Iterator<String> idListIter = getParticipantIdList().iterator();  idListIter.hasNext();)
        {
            participantId = idListIter.next();
            
            // Each configured participant's stopbox is listed, but the participant recorded is
            // taken from each file's name, not from the participant whose box was listed.
            Map<String, fsFileInfo> stopFileListing = getDestinationListing(participantId, theParser.getInboxDirectory(getSchemaDefinitionDataSource()), theParser.getStopboxDirectory(getSchemaDefinitionDataSource()), null, false);
            for (fsFileInfo stopListingFileInfo : stopFileListing.values())
            {
                stopFileParticipantStatus = new StopFileParticipantStatus();
                // The participant id is the name up to the first '_', so "ABC_20" gives "ABC". For
                // a name with no '_', indexOf returns -1 and substring throws, and the exception
                // leaves this method.
                stopFileParticipantStatus.participantId = stopListingFileInfo.getName().substring(0, stopListingFileInfo.getName().indexOf('_'));
                stopFileParticipantStatus.id = stopFileParticipantStatus.participantId;
                stopFileParticipantStatus.setMessageStatus("stopped");
                stopFileParticipantStatus.businessFunction = "ALL";
                stopFileParticipantStatus.stoppedDate = stopListingFileInfo.getModifiedDate();
                // A later file for the same participant, in any case, replaces the stored status.
                // For example, "abc_1" followed by "ABC_2" leaves one entry holding the second
                // file's status.
                localParticipantStatus.put(stopFileParticipantStatus.participantId, stopFileParticipantStatus);
            }
        }
        
        for (StopFileParticipantStatus stopFileStatus : localParticipantStatus.values())
            theStatus.participants.add(stopFileStatus);

        return theStatus;
    }

    /**
     * Process an acknowledgement file.
     * 
     * @param theSourceFile Original outbound source file.
     * @param ackFileAEMOInbox Sent file in the AEMO Inbox.
     * @param ackFileAEMOOutbox Corresponding Outbox acknowledgement file.
     * @param srcConn Source connection
     * @param sourceDir Source directory
     * @param destConn Destination connection
     * @throws Exception Detected Exception
     */
    private void processAckRemote(fsFileInfo theSourceFile, fsFileInfo ackFileAEMOInbox, fsFileInfo ackFileAEMOOutbox, fsConnectionInt srcConn, String sourceDir, fsConnectionInt destConn) throws Exception 
    {
        // Taken before the download, so processAckLocal receives the time before the download and
        // the time after it.
        Date theOpenDate = TimeManager.getCurrDate();
        // Downloads the acknowledgement from the destination into the holding directory, using the
        // "ack_" argument and this handler's validators and validation settings.
        LocalFileDetails ackLocalFile = new pdrBatcherHandlerDownloadFile(getHoldingDir(), getFileValidators()).getSourceFile(destConn, ackFileAEMOOutbox, getId(), "ack_", null, getValidationConfigId(), getValidationStatusToProcess());
        processAckLocal(theSourceFile, ackFileAEMOInbox, theOpenDate, TimeManager.getCurrDate(), ackLocalFile.localFile, srcConn, sourceDir);

        // The sent zip is deleted from the AEMO inbox only after processAckLocal returns. If the
        // download or the processing throws, the zip stays and the pair can be matched again in a
        // later cycle.
        String remoteFilename = ackFileAEMOInbox.getFilename();
        Util_Logger.info(logger, new StringBuilder().append("Removing acknowledged Inbox file [").append(remoteFilename).append("] from AEMO Inbox").toString());
        // The target directory is resolved from the participant id of the outbox acknowledgement.
        destConn.deleteFile(resolveDestinationDir(getParticipantId(ackFileAEMOOutbox)), remoteFilename);
    }

    /**
     * @see pdrBatcherHandlerAseXMLSendBase.getAckFilename
     */
    @Override
    protected String getAckFilename(fsFileInfo theLocalFile)
    {
        return calcFilename(theLocalFile, "ack");
    }
    
    /**
     * @see pdrBatcherHandlerAseXMLSendBase.processFileCheck
     */
    @Override
    protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirList, boolean firstTarget)
    {
        // Every checked file is recorded, whatever the base check returns, so that
        // completePollCycle can find the local file for an acknowledgement.
        itsLocalOutbox.put(theFile.getFilename(), theFile);
        return super.processFileCheck(theFile, theDestDirList, firstTarget);
    }

    /**
     * @see pdrBatcherHandlerAseXMLSendBase.completePollCycle
     */
    @Override
    protected void completePollCycle(String theSourceDir)
    {
        LockManager taskManager = LockManager.getInstance();

        fsConnectionInt srcConn = null;
        fsConnectionInt destConn = null;
        
        fsFileInfo localFile;
        String participantId = null;
        DirList inbox;

        List<String> participantIdList = getParticipantIdList();
        for (Iterator<String> idIter=participantIdList.iterator();  idIter.hasNext();) 
        {
            participantId = idIter.next();
            Util_Logger.info(logger, "Now matching acknowledgments for participant [%s]", participantId);
            srcConn = null;
            destConn = null;
            
            try
            {
                srcConn = getSourceConnection();
                destConn = getDestinationConnection();
                
                DirList source = itsAemoDirOutboxListing.get(participantId.toUpperCase());

                if (source == null)
                {
                    getDirectoryListings(participantId);

                    source = itsAemoDirOutboxListing.get(participantId.toUpperCase());
                }

                // Acknowledgements are read from the AEMO outbox listing, and only files with an
                // "ack" extension, in any case, are handled.
                for (fsFileInfo ackFile : source.Files.values())
                {
                    if (!ackFile.getExtension().equalsIgnoreCase("ack"))
                        continue;
                    
                    String fileRef = calcFilename(ackFile, "zip");

                    inbox = itsAemoDirInboxListing.get(participantId.toUpperCase());
                    
                    // An acknowledgement is handled only while its zip is still in the AEMO inbox;
                    // otherwise it is skipped this cycle.
                    if (!inbox.Files.containsKey(fileRef))
                        continue;

                    // The acknowledgement's name is registered as a LockManager task. If addTask
                    // returns false the file is skipped, and once registered, the finally block
                    // below always deregisters it.
                    if (taskManager.addTask(ackFile.getName()))
                    {
                        try
                        {
                            // Looks up files recorded by processFileCheck by the zip name, then by
                            // the acknowledgement name plus ".xml"; an acknowledgement named "M1"
                            // falls back to "M1.xml".
                            localFile = itsLocalOutbox.get(fileRef);
                            if (localFile == null)
                            {
                                // Fall back to the name with an .xml extension
                                String xmlFileRef = new StringBuilder().append(ackFile.getName()).append(".xml").toString();
                                localFile = itsLocalOutbox.get(xmlFileRef);
                            }
                            if (localFile == null)
                            {
                                // With no local file, nothing is processed or deleted, so both
                                // files stay on the AEMO side.
                                Util_Logger.warning(logger, new StringBuilder().append("Detected sent file [").append(fileRef).append("] not found in source, likely at retry limit").toString());
                            }
                            else
                            {
                                ackFile.processFilenameMask(getSourceFilenameMask());
                                // The filename mask is applied to the acknowledgement just before
                                // it is passed on. An exception here skips the rest of this
                                // participant's acknowledgements.
                                processAckRemote(localFile, inbox.Files.get(fileRef), ackFile, srcConn, theSourceDir, destConn);
                            }
                        }
                        finally
                        {
                            taskManager.deleteTask(ackFile.getName());
                        }
                    }                   
                }
            }
            catch (Exception e)
            {
                // On any failure, both connections are disconnected with errors ignored, freed in
                // the finally block, and the loop moves on to the next participant.
                try
                {
                    if (srcConn != null)
                        srcConn.disconnect();
                }
                catch (Exception e0)
                {
                }
                
                try
                {
                    if (destConn != null)
                        destConn.disconnect();
                }
                catch (Exception e0)
                {
                }
                
                Util_Logger.errorNoRaise(logger, e, new StringBuilder().append("Detected exception processing aseXML files: ").append(e.getMessage()).toString());
            }
            finally
            {
                freeSourceConnection(srcConn);
                freeDestinationConnection(destConn);
            }
        }

        // Cleared only at the end, so any listings loaded earlier in the cycle through
        // getAEMOInboxDirList are reused above, and the next cycle starts fresh.
        itsAemoDirInboxListing.clear();
        itsAemoDirOutboxListing.clear();
    }
        
    /**
     * @see pdrBatcherHandlerAseXMLSendBase.startDestinationDir
     */
    @Override
    protected void startDestinationDir(fsConnectionInt theDestConn, String theDestDir) throws Exception
    {
    }

    /**
     * @see pdrBatcherHandlerAseXMLSendBase.completeDestinationDir
     */
    @Override
    protected void completeDestinationDir(fsConnectionInt theDestConn, String theDestDir) throws Exception
    {
    }
}
