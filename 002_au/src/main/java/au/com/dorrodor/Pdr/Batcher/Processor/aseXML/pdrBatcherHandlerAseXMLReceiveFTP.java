/*
 * Decides which received aseXML files to process and, after each poll cycle, removes
 * acknowledgement files that have been matched. For each participant, getDirectoryListings fills
 * three listings: the AEMO inbox and AEMO outbox from the source side, and the local outbox from
 * the destination side. Each listing is keyed by the upper-cased participant id. processFileCheck
 * builds these listings on first use and skips any file whose acknowledgement is already in the
 * AEMO inbox. completePollCycle walks each participant's AEMO inbox acknowledgements under a
 * LockManager task per file, deleting the local copy when the destination cannot rename and then
 * the acknowledgement itself.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.FTP.FtpException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for aseXML files received over FTP
 */
public class pdrBatcherHandlerAseXMLReceiveFTP extends pdrBatcherHandlerAseXMLReceiveBase
{
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLReceiveFTP.class);

    /**
     * Pairs a participant id with a file listing keyed by name. The case-insensitive TreeMap is
     * only a default: getDirectoryListings replaces Files with the map the listing call returns,
     * so the case rules for lookups follow that map.
     */
    @SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC", justification="Class cannot be static")
    private class DirList {
        public String ParticipantId;
        public Map<String, fsFileInfo> Files = new TreeMap<String,fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * All three listings are keyed by the upper-cased participant id, and every read upper-cases
     * the id as well, so "abc" and "ABC" share one entry.
     */
    private Map<String, DirList> itsAemoDirInboxListing = new HashMap<String, DirList>();
    private Map<String, DirList> itsAemoDirOutboxListing = new HashMap<String, DirList>();
    /**
     * completePollCycle clears the two AEMO listings but not this one, so once a participant's
     * local outbox listing exists it is reused in later cycles.
     */
    private Map<String, DirList> itsLocalDirOutboxListing = new HashMap<String, DirList>();

    /**
     * Constructor
     * 
     * @param theConfig Configuration
     * @throws Exception Detected Exception
     */
    public pdrBatcherHandlerAseXMLReceiveFTP(pdrBatcherHandlerConfig theConfig) throws Exception
    {
        super(theConfig);
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.getSchemaDefinitionDataSource
     */
    @Override
    protected String getSchemaDefinitionDataSource()
    {
        return getDataSourceId();
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.requiresDestinationDirectoryListing
     */
    @Override
    protected boolean requiresDestinationDirectoryListing()
    {
        return true;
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
        // Map keys use the upper-cased id, while the listing calls receive the id exactly as
        // given.
        String localParticipantId = theParticipantId.toUpperCase();
        BatcherDOMParserFactory theParser = BatcherDOMParserFactory.getInstance();
        
        DirList theMap = new DirList();
        theMap.ParticipantId = localParticipantId;
        // Each call builds a new listing, so one call to this method replaces all three maps for
        // the participant, even when only one of them was missing.
        theMap.Files = getSourceListing(theParticipantId, theParser.getOutboxDirectory(getSchemaDefinitionDataSource()), theParser.getInboxDirectory(getSchemaDefinitionDataSource()), null); 
        itsAemoDirInboxListing.put(localParticipantId, theMap);
        
        theMap = new DirList();
        theMap.ParticipantId = localParticipantId;
        theMap.Files = getSourceListing(theParticipantId, theParser.getOutboxDirectory(getSchemaDefinitionDataSource()), theParser.getOutboxDirectory(getSchemaDefinitionDataSource()), null);
        itsAemoDirOutboxListing.put(localParticipantId, theMap);
        
        theMap = new DirList();
        theMap.ParticipantId = localParticipantId;
        theMap.Files = getDestinationListing(theParticipantId, theParser.getInboxDirectory(getSchemaDefinitionDataSource()), theParser.getOutboxDirectory(getSchemaDefinitionDataSource()), null);
        itsLocalDirOutboxListing.put(localParticipantId, theMap);
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.startDestinationDir
     */
    @Override
    protected void startDestinationDir(fsConnectionInt theDestConn, String theDestDir) throws Exception
    {
        
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.completeDestinationDir
     */
    @Override
    protected void completeDestinationDir(fsConnectionInt theDestConn, String theDestDir) throws Exception
    {
        
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.resolveAEMOInbxDir
     */
    @Override
    protected String resolveAEMOInbxDir(String theSourceDirectory, fsFileInfo theTransAckFile) throws Exception
    {
        BatcherDOMParserFactory theParser = BatcherDOMParserFactory.getInstance();

        // The outbox directory name is used as a regex pattern with (?i) in front, so its first
        // match in any case is replaced by the inbox name. For example, with outbox "Outbox" and
        // inbox "Inbox", "/p/OUTBOX/x" becomes "/p/Inbox/x". Any regex metacharacters in the
        // outbox name act as regex syntax.
        return theSourceDirectory.replaceFirst("(?i)" + theParser.getOutboxDirectory(getSchemaDefinitionDataSource()), theParser.getInboxDirectory(getSchemaDefinitionDataSource()));
    }
    
    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.removeSourceFileAfterProcessing
     */
    @Override
    protected boolean removeSourceFileAfterProcessing()
    {
        // Processed source files are left in place. In this handler, deletions from the source
        // connection happen in completePollCycle.
        return false;
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.downloadSourceFile
     */
    @Override
    protected boolean downloadSourceFile()
    {
        return true;
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.getOutboxFileExtensionForProcessing
     */
    @Override
    protected String getOutboxFileExtensionForProcessing()
    {
        return "zip";
    }
    
    /**
     * The acknowledgement name is what calcFilename gives with the "ack" argument;
     * processFileCheck uses the same derivation when it checks the AEMO inbox.
     */
    @Override
    protected String getAckFilename(fsFileInfo theLocalFile)
    {
        return calcFilename(theLocalFile, "ack");
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.processFileCheck
     */
    @Override
    protected boolean processFileCheck(fsFileInfo theSourceFile, Map<String, fsFileInfo> theDestDirList, boolean firstTarget)
    {
        // Starts as false, so a missing participant id or any failure below leaves the file
        // unprocessed for now.
        boolean isFileComplete = false;
        
        try
        {
            String participantId = theSourceFile.getEventParameter("ParticipantId");
            // A blank ParticipantId event parameter is raised as an exception, which the catch
            // below logs, and the method returns false.
            if (Util.isBlank(participantId))
                throw new Exception(new StringBuilder().append("Missing Participant ID parameter").toString());
            
            // This lookup upper-cases the ID so that it matches the upper-case map keys.
            DirList source = itsAemoDirInboxListing.get(participantId.toUpperCase());
            
            // Listings are built the first time a participant is seen and reused until
            // completePollCycle clears the AEMO listings.
            if (source == null)
            {
                getDirectoryListings(participantId);
                source = itsAemoDirInboxListing.get(participantId.toUpperCase());
            }
                
            String sourceFile = calcFilename(theSourceFile, "ack");
            
            // Only process when no acknowledgement is present in the AEMO Inbox
            if (!source.Files.containsKey(sourceFile))
                isFileComplete = super.processFileCheck(theSourceFile, theDestDirList, firstTarget);
        }
        catch (Exception Ex)
        {
            // Errors are logged without being rethrown, and the method returns false.
            Util_Logger.errorNoRaise(logger, Ex, "Error completeing process file check; " + Ex.getMessage());
        }
        return isFileComplete;
    }

    /**
     * @see pdrBatcherHandlerAseXMLReceiveBase.completePollCycle
     */
    @Override
    protected void completePollCycle(String theSourceDir)
    {
        fsConnectionInt srcConn = null;
        fsConnectionInt destConn = null;
        LockManager taskManager = LockManager.getInstance();
        String participantId = null;
        fsFileInfo sourceFile;
        DirList source, target, inbox;

        // Clearing first makes this cycle work from fresh AEMO listings instead of those built
        // during processFileCheck.
        itsAemoDirInboxListing.clear();
        itsAemoDirOutboxListing.clear();

        List<String> participantIdList = getParticipantIdList();
        for (Iterator<String> idIter=participantIdList.iterator();  idIter.hasNext();) 
        {
            participantId = idIter.next();
            Util_Logger.info(logger, "Now matching acknowledgments for participant [%s]", participantId);
            srcConn = null;
            destConn = null;
            
            // Each participant gets its own connections and try block, so a failure for one
            // participant is logged and the loop goes on to the next.
            try
            {
                srcConn = getSourceConnection();
                destConn = getDestinationConnection();
                
                source = itsAemoDirInboxListing.get(participantId.toUpperCase());
                
                if (source == null)
                {
                    getDirectoryListings(participantId);
                    source = itsAemoDirInboxListing.get(participantId.toUpperCase());
                }
                
                target = itsLocalDirOutboxListing.get(participantId.toUpperCase());

                // getDirectoryListings rebuilds all three maps, so this second call also replaces
                // the inbox listing in the map. The local variable source still refers to the
                // DirList fetched above.
                if (target == null)
                {
                    getDirectoryListings(participantId);
                    target = itsLocalDirOutboxListing.get(participantId.toUpperCase());
                }

                for (fsFileInfo ackFile : source.Files.values())
                {
                    // Zip files in the AEMO inbox are skipped; every other file there is treated
                    // as an acknowledgement.
                    if (ackFile.getExtension().equalsIgnoreCase("zip"))
                        continue;
                    
                    // fileRef is the zip name derived from this acknowledgement. It is looked up
                    // in the AEMO outbox listing and in the local outbox listing.
                    String fileRef = calcFilename(ackFile, "zip");

                    inbox = itsAemoDirOutboxListing.get(participantId.toUpperCase());

                    // While the matching zip is still listed in the AEMO outbox, the
                    // acknowledgement is left alone until a later cycle.
                    if (inbox.Files.containsKey(fileRef))
                        continue;
                    
                    // The acknowledgement's name is registered as a LockManager task. If addTask
                    // returns false the file is skipped, and once registered, the finally block
                    // below always deregisters it.
                    if (!taskManager.addTask(ackFile.getName()))
                        continue;
                    
                    try
                    {
                        // When the destination cannot rename, the local copy is deleted here. It
                        // is looked up by the zip name first, then by the acknowledgement name
                        // plus ".xml"; for an acknowledgement named "M1" that fallback key is
                        // "M1.xml".
                        if (!destConn.supportsRename())
                        {
                            sourceFile = target.Files.get(fileRef);
                            if (sourceFile == null)
                            {
                                // Fall back to the name with an .xml extension
                                String xmlFileRef = new StringBuilder().append(ackFile.getName()).append(".xml").toString();
                                sourceFile = target.Files.get(xmlFileRef);
                            }
                            if (sourceFile == null)
                            {
                                Util_Logger.warning(logger, new StringBuilder().append("Detected acknowledged file [").append(fileRef).append("] not found in destination, likely corrupt file at source").toString());
                            }
                            else
                            {
                                destConn.deleteFile(sourceFile);
                            }
                        }
                        
                        Util_Logger.info(logger, new StringBuilder().append("Removing ack file [").append(ackFile.getFilename()).append("] from AEMO Inbox").toString());
                        // The acknowledgement is deleted from the source even when no local copy
                        // was found.
                        srcConn.deleteFile(ackFile);
                    }
                    catch (FtpException e)
                    {
                        // FTP reply 550 (requested file unavailable) is ignored. Any other FTP
                        // error goes on to the participant-level catch, which skips this
                        // participant's remaining acknowledgements.
                        if (e.getReplyCode() != 550)
                            throw e; 
                    }
                    finally
                    {
                        taskManager.deleteTask(ackFile.getName());
                    }
                }
            }
            catch (Exception e)
            {
                // On failure, both connections are disconnected with any errors ignored, and the
                // finally block then frees them.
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
        
        // Cleared again, so the next cycle's processFileCheck calls rebuild the AEMO listings from
        // scratch.
        itsAemoDirInboxListing.clear();
        itsAemoDirOutboxListing.clear();

        resetFlowControl();
    }
}
