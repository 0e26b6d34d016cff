/*
 * Sends aseXML files over an FTP-style destination connection and handles the acknowledgements
 * that come back. It keeps three per-participant caches of destination listings (inbox, outbox and
 * stopbox), keyed by upper-cased participant id. getDirectoryListings fills all three together on
 * the first lookup from the inbox check, the stop check or completePollCycle. completePollCycle
 * pairs outbox acknowledgements with inbox ZIP files, processes each pair through processAck, and
 * then empties the caches so the next cycle fetches fresh listings.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.Processor.Util.pdrBatcherHandlerDownloadFile;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.aseXMLDocumentInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerAseXMLSendFTP extends pdrBatcherHandlerAseXMLSendBase {
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLSendFTP.class);

    /**
     * Pairs a participant id with one directory listing; lookups against Files use lower-cased
     * filenames.
     */
    @SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
    private class DirList {

        public String ParticipantId;

        public Map<String, fsFileInfo> Files;

        public DirList() {
            // getDirectoryListings replaces this empty map with the fetched listing, so Files is
            // null if that fetch returns null.
            Files = new HashMap<String, fsFileInfo>();
        }

    }

    /**
     * getDirectoryListings always writes these three maps together, so a key present in one is
     * present in all three until completePollCycle clears them.
     */
    private Map<String, DirList> itsAemoDirInboxListing;
    private Map<String, DirList> itsAemoDirOutboxListing;
    private Map<String, DirList> itsAemoDirStopboxListing;

    ////////////////////////
    // Constructors
    ////////////////////////

    public pdrBatcherHandlerAseXMLSendFTP(pdrBatcherHandlerConfig theConfig) throws ApplicationException {
        super(theConfig);

        itsAemoDirInboxListing = new HashMap<String, DirList>();
        itsAemoDirOutboxListing = new HashMap<String, DirList>();
        itsAemoDirStopboxListing = new HashMap<String, DirList>();
    }

    @Override
    protected boolean requiresDestinationDirectoryListing() {
        // The inbox check in processFileCheck uses the cached per-participant inbox listing
        // instead of the shared destination listing.
        return false;
    }

    /**
     * Fetches fresh inbox, outbox and stopbox listings for one participant and overwrites any
     * cached entries, which costs three listing calls per invocation.
     */
    @SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Retain Participant ID so that directpory listing has context")
    private void getDirectoryListings(String theParticipantId) throws ApplicationException {

        // inbox listing
        theParticipantId = theParticipantId.toUpperCase();
        DirList dirInbox = new DirList();
        dirInbox.ParticipantId = theParticipantId;
        // All three calls pass "INBOX" as the second argument; only the third argument selects the
        // folder.
        dirInbox.Files = getDestinationListing(theParticipantId, "INBOX", "INBOX");
        itsAemoDirInboxListing.put(theParticipantId, dirInbox);

        // outbox listing
        DirList dirOutbox = new DirList();
        dirOutbox.ParticipantId = theParticipantId;
        dirOutbox.Files = getDestinationListing(theParticipantId, "INBOX", "OUTBOX");
        itsAemoDirOutboxListing.put(theParticipantId, dirOutbox);

        // stopbox listing
        DirList dirStopbox = new DirList();
        dirStopbox.ParticipantId = theParticipantId;
        dirStopbox.Files = getDestinationListing(theParticipantId, "INBOX", "STOPBOX");
        itsAemoDirStopboxListing.put(theParticipantId, dirStopbox);
    }

    @Override
    protected Map<String, fsFileInfo> getAEMOInboxDirList(String theParticipantId) throws ApplicationException {
        // On a cache miss all three listings are fetched, not just the inbox. The returned map may
        // be null, and processFileCheck allows for that.
        DirList dir = itsAemoDirInboxListing.get(theParticipantId.toUpperCase());
        if (dir == null) {
            getDirectoryListings(theParticipantId.toUpperCase());
            dir = itsAemoDirInboxListing.get(theParticipantId.toUpperCase());
        }
        return dir.Files;
    }

    @Override
    protected int getActiveTransactionCount(String theParticipantId) throws ApplicationException {
        // Reads a fresh, uncached inbox listing and counts only ZIP entries. For example, a.zip,
        // b.ZIP and c.ack give 2. The base class uses this count to seed each participant's
        // watermark file count.
        int cnt = 0;
        Map<String, fsFileInfo> listing = getDestinationListing(theParticipantId, "INBOX", "INBOX");
        for (fsFileInfo fi : listing.values()) {
            if (fi.getExtension().equalsIgnoreCase("ZIP")) {
                cnt++;
            }
        }
        return cnt;
    }

    @Override
    protected boolean checkReceivingParticipantIsStopped(fsFileInfo theLocalFile, aseXMLDocumentInfo theDoc)
            throws Exception {
        // Returns true to hold the file back. Only B2B file types are checked. The lookup uses the
        // sender's (FromName) stopbox and searches it for a stop file named after the receiver.
        boolean ret = false;
        if (isB2BFileType(theLocalFile)) {
            try {
                // we need to check to see that we are not submitting B2B transactions to participants that
                // have stopped B2B submissions.

                // get the stopbox listing
                DirList dir = itsAemoDirStopboxListing.get(theDoc.getFromName().toUpperCase());
                if (dir == null) {
                    // The un-upper-cased name is passed here because getDirectoryListings
                    // upper-cases it itself.
                    getDirectoryListings(theDoc.getFromName());
                    dir = itsAemoDirStopboxListing.get(theDoc.getFromName().toUpperCase());
                }

                // An empty stopbox means no participant is stopped, so the name lookup is skipped.
                if (dir.Files.size() > 0) {
                    // there are files in the stopbox - see if we can see the could-be
                    // corresponding stop file
                    String stopFileName = theDoc.getToName() + "_B2Bholdinp.stp";
                    // For a ToName of "ABC" the key is "abc_b2bholdinp.stp", matching the
                    // lower-cased listing lookups.
                    fsFileInfo fi = dir.Files.get(stopFileName.toLowerCase());

                    if (fi != null) {
                        Util_Logger.warning(logger, "Not sending B2B file " + theLocalFile.getFilename()
                                + " as participant " + theDoc.getToName() + " was stopped as of "
                                + Util.dateToStr(fi.getModifiedDate(), "dd/MM/yyyy HH:mm:ss"));
                        ret = true;
                    }
                }
            } catch (Exception e) {
                Util_Logger.warning(logger, "Error checking B2B stopbox status for delivery of file " + theLocalFile
                        .getFilename() + ": " + e.getMessage());
                // Any failure while checking counts as stopped, so the file is held rather than
                // sent blind.
                ret = true;
            }
        }
        return ret;
    }

    /**
     * The steps run in order: download the acknowledgement, record performance data, archive the
     * acknowledgement, move the original transaction into the same archive directory, and finally
     * delete the ZIP from the destination inbox. An exception at any step propagates before the
     * inbox delete.
     */
    protected void processAck(String theInboxFilename, fsFileInfo theAckFile, boolean isPositiveAck,
            fsConnectionInt theSourceConn, String theSourceDir, fsConnectionInt theDestinationConn) throws Exception {

        // get the current time before download
        Date contentCreationDate = new Date();

        // download the file
        pdrBatcherHandlerDownloadFile downloader = new pdrBatcherHandlerDownloadFile(getHoldingDir(),
                getCheckFileIntegrity());
        // The working copy lands in the holding directory and is the copy archived below.
        fsFileInfo workingCopy = downloader.getSourceFile(theDestinationConn, theAckFile, getId(), "ack", null);

        //////////////////////////
        // Log the performance data
        //////////////////////////
        processAcknowledgementPerformanceData(workingCopy, contentCreationDate);

        //////////////////////////
        // Archive the acknowledgement file
        //////////////////////////
        String ackArchiveDir = FileNameTokenResolver.process(getSourceAckDir(), theAckFile);
        // Tokens in the configured ack directory are resolved against the acknowledgement file's
        // name.
        Util_Logger.info(logger, "Archiving acknowledgement file [" + theAckFile.getFilename() + "] to "
                + ackArchiveDir);
        theSourceConn.putFile(workingCopy, ackArchiveDir, true, null);

        //////////////////////////
        // Archive the original transaction file
        //////////////////////////
        boolean fileExists = theSourceConn.exists(theSourceDir, theInboxFilename);
        // The original may already be gone from the source, so it is moved only if present.
        if (fileExists) {
            Util_Logger.info(logger, "Archiving acknowledged Inbox file [" + theInboxFilename + "] to "
                    + ackArchiveDir);
            theSourceConn.renameFile(theSourceDir, theInboxFilename, ackArchiveDir, theInboxFilename);
        }

        //////////////////////////
        // Remove acknowledged file from the Inbox
        //////////////////////////
        Util_Logger.info(logger, "Removing acknowledged Inbox file [" + theInboxFilename + "] from AEMO Inbox");

        // This relies on completePollCycle having applied the source filename mask to the
        // acknowledgement file first.
        String participantId = getParticipantId(theAckFile);
        String destinationDir = resolveDestinationDir(participantId);

        // Deleting last means a failure earlier leaves the ZIP in the inbox, so a later cycle can
        // pair it again.
        theDestinationConn.deleteFile(destinationDir, theInboxFilename);
    }

    /**
     * An acknowledgement is a non-ZIP outbox file whose ZIP counterpart is still in the inbox. Any
     * exception abandons the remaining participants, disconnects both connections and logs the
     * error. The caches are cleared whether or not the loop finished.
     */
    @Override
    protected void completePollCycle(String theSourceDir) {
        // for each participant we send files to, look for non-ZIP files in the participant's
        // outbox whose corresponding ZIP file is still in the inbox. For each of these, archive
        // the acknowledgement and the original file, and remove the file from the inbox.

        LockManager lockMgr = LockManager.getInstance();

        fsConnectionInt sourceConn = null;
        fsConnectionInt destinationConn = null;

        try {
            sourceConn = getSourceConnection();
            destinationConn = getDestinationConnection();

            for (String participantId : getParticipantIdList()) {
                // The cache keys are upper-cased, so the id is upper-cased for the lookup.
                DirList outboxList = itsAemoDirOutboxListing.get(participantId.toUpperCase());
                if (outboxList == null) {
                    getDirectoryListings(participantId);
                    outboxList = itsAemoDirOutboxListing.get(participantId.toUpperCase());
                }

                // Because the outbox entry exists, getDirectoryListings also stored the inbox
                // entry, so the inbox get below cannot return null. The Files map itself can still
                // be null if a listing call returned null.
                for (fsFileInfo fi : outboxList.Files.values()) {
                    if (!fi.getExtension().equalsIgnoreCase("ZIP")) {

                        // calculate the target ZIP filename
                        String srcFilename = calcFilename(fi, "ZIP");

                        if (itsAemoDirInboxListing.get(participantId.toUpperCase()).Files.containsKey(srcFilename.toLowerCase())) {

                            // see if we the ack file is being processed by another thread
                            if (lockMgr.addTask(fi.getName())) {

                                try {

                                    // an "ack" extension marks a positive acknowledgement
                                    boolean isAckFile = fi.getExtension().equalsIgnoreCase("ack");
                                    fi.processFilenameMask(getSourceFilenameMask());
                                    fi.addEventParameter("process_status", Boolean.toString(isAckFile));

                                    // process the acknowledgement
                                    processAck(srcFilename, fi, isAckFile, sourceConn, theSourceDir,
                                            destinationConn);

                                } finally {
                                    // remove the lock
                                    lockMgr.deleteTask(fi.getName());
                                }
                            }
                        }
                    } // not a ZIP file from the outbox
                }
            }

        } catch (Exception e) {

            // Disconnect errors are swallowed so that the original exception is still logged.
            try {
                if (sourceConn != null) {
                    sourceConn.disconnect();
                }
            } catch (Exception ee) {
            }

            try {
                if (destinationConn != null) {
                    destinationConn.disconnect();
                }
            } catch (Exception ee) {
            }

            Util_Logger.errorNoRaise(logger, "Detected exception processing aseXML files: " + e.getMessage(), e);
        } finally {
            // Both connections are freed on success and on failure.
            freeSourceConnection(sourceConn);
            freeDestinationConnection(destinationConn);
        }

        // clear the directory listings
        itsAemoDirInboxListing.clear();
        // Clearing all three caches forces getDirectoryListings to refetch on the next cycle, so
        // stale listings never carry over.
        itsAemoDirOutboxListing.clear();
        itsAemoDirStopboxListing.clear();
    }
}
