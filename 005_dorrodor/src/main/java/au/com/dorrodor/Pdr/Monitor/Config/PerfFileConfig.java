package au.com.dorrodor.Pdr.Monitor.Config;

import au.com.dorrodor.Common.Java.TimeManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data class to allow concurrent sync of perf file addition
 * 
 */
@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "handling of property itsLastPerfFileEvent is appropriate")
class PerfFileConfig {
    /* The current list of persisted files by unique ID */
    private Map<Integer, List<pdrMonitorDataInterchangePerfFile>> PerfFiles = new HashMap<>();
    /* The last perf event date */
    private Date itsLastPerfFileEvent;

    /* Gets the last performance event date */
    public Date getLastPerfFileEvent() {
        // An unsynchronised read. It is null until the first event after construction or after a
        // reset.
        return itsLastPerfFileEvent;
    }

    /* Resets the last performance event date */
    public void resetLastPerfFileEvent() {
        // The next addPerfFileEvent call sets the date again from that event.
        this.itsLastPerfFileEvent = null;
    }

    /* Gets the current persisted file entry list for the record source */
    public List<pdrMonitorDataInterchangePerfFile> getPerfFile(Integer theSourceId) {
        // A null id gives null, the same as an unknown id.
        if (theSourceId == null)
            return null;
        return PerfFiles.get(theSourceId);
    }

    /* Adds a perf file that has been processed successfully */
    public void addPerfFileEvent(int theSourceId, String theFileId) {
        // A null date means the entry is stamped with the current time from TimeManager.
        addPerfFileEvent(theSourceId, theFileId, null);
    }

    /* Adds a perf file that has been processed successfully with a set date */
    public synchronized void addPerfFileEvent(int theSourceId, String theFileId, Date theLastUpdated) {
        // If mandatory data has been provided
        if (theFileId != null) {
            // Get the global configuration
            pdrMonitorConfigManager aConfManager = pdrMonitorConfigManager.getInstance();
            // Get the current list of processed files of the data source
            List<pdrMonitorDataInterchangePerfFile> aPerfList = getPerfFile(theSourceId);
            // If the files list hasnt been initialised
            if (aPerfList == null) {
                // Initialise the list of files for the data source
                aPerfList = new ArrayList<>();
                // The empty list is stored before any entry is added. This is safe only because
                // the method is synchronized.
                PerfFiles.put(theSourceId, aPerfList);
            }
            // New performance file entry
            pdrMonitorDataInterchangePerfFile aNewPerfFile = null;
            // Locate any existing entry in the existing list by ID
            for (pdrMonitorDataInterchangePerfFile aFile : aPerfList) {
                // File ids match case-insensitively, so "abc" and "ABC" share one entry. Stored
                // FileId values are never null, since null ids are rejected above.
                if (aFile.FileId.equalsIgnoreCase(theFileId)) {
                    aNewPerfFile = aFile;
                    break;
                }
            }
            // If no existing entry is available
            if (aNewPerfFile == null) {
                // Create a new entry for the file and initialise the container
                aNewPerfFile = new pdrMonitorDataInterchangePerfFile();
                // The SLA is looked up only when the entry is created, so later SLA configuration
                // changes do not reach existing entries.
                aNewPerfFile.pdr_monitor_id = theSourceId;
                aNewPerfFile.FileId = theFileId;
                // Look up the SLA for the file
                pdrMonitorDataInterchangePerfSLA aSLA = aConfManager.getPerfConfig(theFileId);
                // Have we identified a SLA definition
                if (aSLA != null)
                    aNewPerfFile.EndToEndSLA = aSLA.EndToEndSLA;
                // Else not Sla governed individual file, but its a legacy file
                else if (theFileId.endsWith("_LEGACY")) {
                    // replaceAll takes a regex and removes every occurrence, for example
                    // "X_LEGACY" becomes "X". "_LEGACY" contains no regex metacharacters, so it
                    // matches literally.
                    aSLA = aConfManager.getPerfConfig(theFileId.replaceAll("_LEGACY", ""));
                    if (aSLA != null)
                        aNewPerfFile.EndToEndSLA = aSLA.EndToEndSLA;
                }
                // Now this is set - add
                aPerfList.add(aNewPerfFile);
            }
            // Update the performance file time
            aNewPerfFile.LastProcessed = theLastUpdated == null ? TimeManager.getCurrDate() : theLastUpdated;
            // Record the first perf event date since the last reset
            if (this.itsLastPerfFileEvent == null)
                this.itsLastPerfFileEvent = aNewPerfFile.LastProcessed;
        }
    }

    /* Obtains a list of all perf file records */
    public synchronized List<pdrMonitorDataInterchangePerfFile> getDatabaseUpdates() {
        // Builds a new flat list across all sources. The entries themselves are shared references,
        // not copies.
        List<pdrMonitorDataInterchangePerfFile> aList = new ArrayList<>();
        for (List<pdrMonitorDataInterchangePerfFile> aFiles : PerfFiles.values()) {
            aList.addAll(aFiles);
        }
        return aList;
    }
}
