/*
 * Receives aseXML ZIP files from per-participant FTP directories, building on the shared receive
 * logic that checks flow control and returns ack or nack files. resolveSourceDirectories turns the
 * configured source path into one directory per participant by filling in the ParticipantId token.
 * ZIP is the extension the inherited file check looks for, and getAckFilename picks an "ack" or
 * "nack" name through calcFilename. At the end of each poll cycle, completePollCycle fetches the
 * INBOX and OUTBOX listings for each participant and deletes inbox acknowledgement files whose
 * matching ZIP is no longer in the outbox. It then drops the cached listings and resets flow
 * control, so the next cycle counts the outbox again.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FTP.FtpException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handles processing of inbound aseXML bulk data from FTP locations
 */
public class pdrBatcherHandlerAseXMLReceiveFTP extends pdrBatcherHandlerAseXMLReceiveBase {

    // class logger
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLReceiveFTP.class);
    
    // store a directory listing for the participants we are currently polling
    
    @SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
    private class DirList {
        /**
         * Holds the upper-cased participant id that this listing was fetched for.
         */
        public String ParticipantId;
        /**
         * Lookups against this map use lower-cased file names.
         */
        public Map<String, fsFileInfo> Files;
        public DirList() {
            Files = new HashMap<String, fsFileInfo>();
        }
    }
    
    /**
     * Both maps are keyed by upper-cased participant id. They are filled on demand during
     * completePollCycle and cleared at its end, so a listing lasts for one cycle only.
     */
    private Map<String, DirList> itsAemoDirInboxListing = new HashMap<String,DirList>();
    private Map<String, DirList> itsAemoDirOutboxListing = new HashMap<String,DirList>();
    
    /**
     * Standard class constructor
     * 
     * @param theOptions loaded configuration options
     */
    public pdrBatcherHandlerAseXMLReceiveFTP(pdrBatcherHandlerConfig theOptions) throws ApplicationException {
        super(theOptions);

    }

    /** {@inheritDoc} */
    @Override
    protected String getSchemaDefinitionDataSource() {

        return getDataSourceId();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean requiresDestinationDirectoryListing() {
        return true;
    }
    
    /**
     * Fills the inbox and outbox maps together for a participant, which lets completePollCycle
     * read the outbox entry once it has found or built the inbox entry. The map key is
     * upper-cased, but getSourceListing receives the id in its original case.
     */
    @SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Retain Participant ID so that directpory listing has context")
    private void getDirectoryListings(String theParticipantId) throws ApplicationException {
      
        // note: want directory listing for ParticipantId outbox and Inbox to support ACK file processing
        
        String id = theParticipantId.toUpperCase();
        
        DirList dl = new DirList();
        
        dl.ParticipantId = id;
        dl.Files = getSourceListing(theParticipantId, "OUTBOX", "INBOX");

        itsAemoDirInboxListing.put(id, dl);
        
        // A new DirList is created so the outbox entry does not share its object, and its Files
        // map, with the inbox entry.
        dl = new DirList();
        
        dl.ParticipantId = id;
        dl.Files = getSourceListing(theParticipantId, "OUTBOX", "OUTBOX");

        itsAemoDirOutboxListing.put(id, dl);
        
    }

    /** {@inheritDoc} */
    @Override
    protected List<String> resolveSourceDirectories() throws Exception {
        
        // Ids that resolve to the same path are kept once. For example, the ids "abc" and "ABC"
        // both resolve with "ABC", and so does every id when the path has no ParticipantId token,
        // giving a single directory.
        List<String> directories = new ArrayList<String>();
        
        String sourceDirectory = getSourceDir();
        String resolvedDirectory;
        
        // supplied source directory has tokens requiring substitution
        
        for (String i: getParticipantIdList()) {
            
            if (!Util.isBlank(i)) {            
                Map<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("ParticipantId", i.toUpperCase());
                resolvedDirectory = FileNameTokenResolver.process(sourceDirectory, eventMap);
                
                if (!directories.contains(resolvedDirectory)) {
                    directories.add(resolvedDirectory);
                }
                
            }
        
        }
        
        // Raised when there are no participant ids or every id is blank, because nothing could be
        // resolved.
        if (directories.size() == 0) {
            throw new Exception("Missing specification for source directory");
        }
        
        return directories;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean removeSourceFileAfterProcessing() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean downloadSourceFile() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected String getOutboxFileExtensionForProcessing() {
        // processFileCheck compares this value with equalsIgnoreCase, so files ending in "zip"
        // also match.
        return "ZIP";
    }
    
    /** {@inheritDoc} */
    @Override
    protected String getAckFilename(fsFileInfo theLocalFile, boolean theValidFlag) {
        // A document that parsed as valid gets an "ack" name, and any other document gets a "nack"
        // name.
        String ackFilename = null;
        
        if (theValidFlag) {
            ackFilename = calcFilename(theLocalFile, "ack");
        }
        else {
            ackFilename = calcFilename(theLocalFile, "nack");
        }
        
        return ackFilename;
        
    }
    
    /** {@inheritDoc} */
    @Override
    protected void completePollCycle(String theSourceDir) {

        /* 
         * Now iterate over the inbox folder, and locate acknowledgement files that have no matching file in the Outbox
         * and then delete them.
        */
        
        fsConnectionInt fci = null;
        LockManager lm = LockManager.getInstance();
        
        try {
            
            fci = getSourceConnection();
            
            for (String id: getParticipantIdList()) {

                // A participant whose listing is missing is listed here. Because of the upper-case
                // key, ids that differ only in case reuse the same listing within a cycle.
                DirList dl = itsAemoDirInboxListing.get(id.toUpperCase());
                
                if (dl == null) {
                    getDirectoryListings(id);
                    dl = itsAemoDirInboxListing.get(id.toUpperCase());
                }
                
                for (fsFileInfo f: dl.Files.values()) {
                    
                    // Non-ZIP entries in the inbox are treated as acknowledgement files.
                    if (!f.getExtension().equalsIgnoreCase("ZIP")) {
                    
                        // calculate the full name of the file expected to exist in the outbox
                        
                        String ackFile = calcFilename(f, "ZIP");
                        
                        // Derives the ZIP name the acknowledgement belongs to and looks it up in
                        // lower case in the outbox listing. An ack is removed only when its ZIP is
                        // gone.
                        if (!itsAemoDirOutboxListing.get(id.toUpperCase()).Files.containsKey(ackFile.toLowerCase())) {
 
                            // add to lockmanager, ensures synch with thread processing of records
                            
                            if (lm.addTask(f.getName())) {

                                // Registering the task with the LockManager first means a file
                                // that a processing thread currently holds is skipped, not
                                // deleted.
                                try {

                                    // Delete from remote server
                                    
                                    Util_Logger.info(logger, "Removing ack file [" + f.getFilename() + "] from AEMO Inbox");
                                    
                                    fci.deleteFile(f);
                                    
                                }
                                catch (FtpException e) {
                                    // a 550 reply (file unavailable) is ignored, anything else is rethrown
                                    if (e.getReplyCode() == 550) {
                                        // ignore
                                    }
                                    else {
                                        // Any FTP reply other than 550 goes to the outer catch.
                                        // That handler disconnects and logs, and the rest of this
                                        // cycle's files and participants are not visited.
                                        throw e;
                                    }
                                }
                                finally {    
                                    // The lock is released even when the delete fails, so the file
                                    // name does not stay registered.
                                    lm.deleteTask(f.getName());
                                }
                            }
                            
                        }
                    }                     
                }
                
            }
                        
        }
        catch (final Exception e) {
            
            // On failure the connection is disconnected before it is freed. Errors from disconnect
            // are swallowed so that the original exception still gets logged.
            try {
                if (fci != null) {
                    fci.disconnect();
                }
            } catch (final Exception e1) {

            }
            
            Util_Logger.errorNoRaise(logger, "Detected exception processing aseXML files: " + e.getMessage(), e);
            
        }
        finally {
            freeSourceConnection(fci);
        }
            
        // Clearing both caches forces fresh listings in the next cycle, even when this cycle
        // failed.
        itsAemoDirInboxListing.clear();
        itsAemoDirOutboxListing.clear();
        
        // The next cycle's first target sets the outbox file count again from its own destination
        // listing.
        resetFlowControl();
        
    }    
                
}
