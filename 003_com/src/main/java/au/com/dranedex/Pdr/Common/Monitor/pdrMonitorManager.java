/*
 * Caches log and performance records in two in-memory lists, stamps each with application details,
 * and returns them as XStream XML. init, from a config or from Properties, sets the cache limit
 * and overflow directory and may register pdrMonitorLogger as a log listener. setAppDetails
 * supplies the name used in overflow filenames, so both should run before records arrive. Without
 * an overflow directory the lists are capped and read back from memory. With one, addRecord, stop
 * and getLatestRecs write batches to timestamped files, and acknowledgeReceipt deletes a file once
 * its transaction id is confirmed.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class used to cache performance and logging records
 * sent to monitor subsystem
 */
public class pdrMonitorManager {

    private static Logger logger = LoggerFactory.getLogger(pdrMonitorManager.class);
    
    public static final String TYPE_LOGGER = "logger";
    public static final String TYPE_PERF = "perf";
            
    /**
     * Both lists are plain ArrayLists made in the constructor; changes to them go through this
     * class's synchronized methods.
     */
    private volatile List<pdrMonitorRec> itsPerfRecords;
    private volatile List<pdrMonitorRec> itsLogRecords;

    private String itsAppName;
    private String itsAppVersion;
    private String itsAppInstanceId; 
    private String itsHostname;
    
    private String itsOverflowDir;
    private String itsTempDir;
    private int itsMaxCacheRecords;
    
    /**
     * Produces transaction ids that begin with the year, so they start with a digit, which
     * acknowledgeReceipt checks. It is reached only through synchronized methods, which matters
     * because SimpleDateFormat keeps internal state.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");  
    /**
     * Holds the last non-null UUID passed to checkUUID; it stays null until the first such call.
     */
    private String itsRemoteUUID;
    
    /**
     * Holder-class idiom: the JVM builds the single instance lazily and once, on the first
     * getInstance call, with no explicit lock.
     */
    private static class SingletonHolder 
    { 
            private static pdrMonitorManager instance = new pdrMonitorManager(); 
    } 

    /**
     * Obtain singleton instance
     * @return Instance
     */
    public static pdrMonitorManager getInstance() 
    { 
            return SingletonHolder.instance; 
    } 
    
    private pdrMonitorManager() 
    {
        itsPerfRecords = new ArrayList<pdrMonitorRec>();
        itsLogRecords = new ArrayList<pdrMonitorRec>();
    }

    /**
     * Copies the config values into the manager. The temp dir comes from java.io.tmpdir;
     * checkOverflow downloads overflow files there before reading them. The log listener is added
     * only when enableListener is set.
     */
    public void init(pdrMonitorConfig c) {
       
        itsAppInstanceId = c.itsAppInstanceId;
        itsOverflowDir = c.itsOverflowDir;
        itsTempDir = System.getProperty("java.io.tmpdir");
        itsMaxCacheRecords = c.itsMaxCacheRecords;
                 
        if(c.enableListener) {
            Util_Logger.addListener(new pdrMonitorLogger());
        } else {
            Util_Logger.warning(logger, "Disabling pdrMonitor as performance_overflow_dir is not defined");
        }
        
        // This happens independently of the listener switch: API handlers from the Common.API
        // package are added whenever the shared web server reports itself enabled.
        WebServer instance = WebServer.getInstance();
        if (instance.getIsEnabled()) {
            instance.addHandlersFromPackage("au.com.dranedex.Pdr.Common.API");
        }
    }
    
    /**
     * Reads instance_identifier (default empty), performance_overflow_dir (default null) and
     * performance_cache_max_queue_size (default 100). A non-numeric size makes Integer.parseInt
     * throw NumberFormatException. The listener is enabled exactly when the overflow directory is
     * non-blank.
     */
    public void init(Properties p) {
        
        pdrMonitorConfig c = new pdrMonitorConfig();
        c.itsAppInstanceId = Util.getProperty(p, "instance_identifier", "");
        c.itsOverflowDir = Util.getProperty(p, "performance_overflow_dir", null);
        c.itsMaxCacheRecords = Integer.parseInt(Util.getProperty(p, "performance_cache_max_queue_size", "100"));
        c.enableListener = !Util.isBlank(c.itsOverflowDir);
        
        init(c);
    
    }
    
    /**
     * The hostname comes from the "hostname" system property, which is null unless it is set at
     * launch. The app name also prefixes overflow filenames and the checkOverflow filter, so it
     * should be set before anything is flushed.
     */
    public void setAppDetails(ApplicationInt theApplication) {
    
        itsHostname = System.getProperty("hostname");
        itsAppName = theApplication.getAppName();
        itsAppVersion = theApplication.getAppVersion();
        
    }
    
    /**
     * Overwrites any application details the caller set, using the values held at the time of
     * addRecord, not at the time of the flush.
     */
    private void updateRec(pdrMonitorRec theRec) {

        theRec.setAppName(itsAppName);
        theRec.setAppVersion(itsAppVersion);
        theRec.setAppInstanceId(itsAppInstanceId);
        theRec.setHostName(itsHostname);

    }
    
    /**
     * Check the UUID of the remote application, used to 
     * detect remote changes, and log warning
     * @param theUUID UUID of remote application
     */
    public synchronized void checkUUID(String theUUID) {
        
        // A null UUID is ignored and leaves the stored one unchanged. The warning fires only when
        // a UUID was already stored and the new one differs, ignoring case. The new one is stored
        // either way.
        if (theUUID != null){
            if(itsRemoteUUID  != null && !itsRemoteUUID.equalsIgnoreCase(theUUID)) {
                Util_Logger.warning(logger, "Detected new pdrMonitor instance connecting to this application");
            } 
            itsRemoteUUID = theUUID;
        }
        
    }
    
    /**
     * Add a Performance or Log record to the queue for subsequent
     * transmission to Operations Monitor component
     * @param theRec The record
     */
    public synchronized void addRecord(pdrMonitorRec theRec) {
        
        // Stamping happens before the type test, so a record of another subclass is still stamped,
        // even though it is then not added anywhere.
        updateRec(theRec);
        
        List<pdrMonitorRec> l = null;
        String type = null;
        
        if (theRec instanceof pdrLoggerRec) {
            l = itsLogRecords;
            type = TYPE_LOGGER;
        }
        else if (theRec instanceof pdrPerformanceRec) {
            l = itsPerfRecords;
            type = TYPE_PERF;
        }

        // A record that is neither a logger nor a performance record leaves l null and is
        // discarded.
        if (l != null) {
    
            l.add(theRec);
            
            // With no overflow dir the list acts as a bounded FIFO: the oldest entries at index 0
            // are removed until the size equals itsMaxCacheRecords. For example, with a limit of
            // 100, the 101st record causes one removal. A limit of 0 empties the list every time.
            if (Util.isBlank(itsOverflowDir)) {
                while (l.size() > itsMaxCacheRecords) {
                    l.remove(0);
                }
            } else {
                // With an overflow dir the list grows to twice the limit before a flush. At a
                // limit of 100, the 201st record triggers writing the oldest 100 to a file and
                // removing them, which leaves 101. A failed flush is logged and the records stay
                // in memory.
                if (l.size() > itsMaxCacheRecords * 2) {
               
                    try {
                        flushList(type,l,itsMaxCacheRecords);
                    } catch (Exception e) {
                        Util_Logger.errorNoRaise(logger, "Error flushing " + type + " data cache: " + e.getMessage(),e);
                    }
                    
                }
            }
            
        }
        
    }
    
    /**
     * Joins the app name, instance id and transaction id with underscores and adds .xml.
     * persistToFile and acknowledgeReceipt both build names this way, so a receipt can find its
     * file.
     */
    private String getTransactionFilename(String transactionId) {
        return itsAppName + "_" + itsAppInstanceId + "_" + transactionId + ".xml";
    }
    
    /**
     * Registers the XStream annotations on each call so the XML uses the monitor, logger and
     * performance element names. It serialises a data set of either record type.
     */
    private String serializeLogRecords(pdrMonitorDataSet mds) {
        
        
        XStream converter = XmlUtilities.getConverter();
        converter.processAnnotations(pdrMonitorDataSet.class);
        converter.processAnnotations(pdrLoggerRec.class);
        converter.processAnnotations(pdrPerformanceRec.class);
        
        return converter.toXML(mds);
        
    }
    
    /**
     * The transaction id is the formatted current time followed by _ and the data type. It is set
     * on the data set before serialising, so the XML carries the id a later acknowledgeReceipt
     * must send back.
     */
    private String persistToFile(pdrMonitorDataSet mds, String theDataType) throws Exception {
     
        String tmpTransactionId = formatter.format(new Date()) + "_" + theDataType;
        mds.setTransactionId(tmpTransactionId);
        
        String s = serializeLogRecords(mds);
        String transactionFile = getTransactionFilename(tmpTransactionId);
        
        fsConnectionInt internalConnection = FilesystemManager.getInstance().getInternalConnection();
        // getBytes() encodes with the platform default charset; checkOverflow decodes with the
        // same default.
        internalConnection.writeData(itsOverflowDir, transactionFile, s.getBytes(), null, null);
        
        return s;
    }
    
    /**
     * Returns the XML of the oldest overflow file of one type, or null if there is none. The
     * filter matches names that start with the app name and instance id and end with _type.xml,
     * ignoring case. The overflow file itself is not deleted here, so the same file is returned on
     * every call until acknowledgeReceipt removes it.
     */
    private String checkOverflow(final String theDataType) throws Exception {
        
        String s = null;
        
        final String theFilePrefix = itsAppName + "_" + itsAppInstanceId;
        
        fsConnectionFileFilter o = new fsConnectionFileFilter() {
            @Override
            public boolean accept(fsFileInfo theFile) {
                String extn = "_" + theDataType + ".xml";
                return theFile.getFilename().toLowerCase().startsWith(theFilePrefix.toLowerCase()) && theFile.getFilename().toLowerCase().endsWith(extn.toLowerCase());
            }
        };
        
        fsConnectionInt internalConnection = FilesystemManager.getInstance().getInternalConnection();
        Map m = internalConnection.listFiles(itsOverflowDir, o, null);
        
        fsFileInfo oldestFile = null;
        
        // Keeps the earliest modified date. Only a strictly earlier date replaces the current
        // choice, so on a tie the first file seen in the map's iteration order wins.
        for (fsFileInfo tmpF : (Collection<fsFileInfo>) m.values()) {
            
            if (oldestFile == null) {
                oldestFile = tmpF;
            }
            else {
                if (oldestFile.getModifiedDate().after(tmpF.getModifiedDate())) {
                    oldestFile = tmpF;
                }
            }
            
        }
        
        if (oldestFile != null) {
           
            // The path read back is itsTempDir plus the file's own name, which must be where
            // getFile places the copy; that local copy is deleted after reading.
            String localFilename = itsTempDir + "/" + oldestFile.getFilename();
            
            internalConnection.getFile(oldestFile, itsTempDir);
            s = new String(Files.readAllBytes(new File(localFilename).toPath()));
            
            FileUtilities.deleteFile(localFilename);
            
        }
        
        return s;
        
    }

    /**
     * Writes every cached record of each type to overflow; a size of -1 means no cap. Each type
     * sits in its own try, so a failure on the logs still lets the performance data flush. Nothing
     * happens when no overflow dir is set, because flushList checks for it.
     */
    public synchronized void stop() {
        
        try {
            flushList(TYPE_LOGGER, itsLogRecords, -1);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error flushing log data to disk: " + e.getMessage(),e);
        }
        
        try {
            flushList(TYPE_PERF, itsPerfRecords, -1);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error flushing performance data to disk: " + e.getMessage(),e);
        }
        
    }
    
    /**
     * Any positive theMaxSize caps the batch at itsMaxCacheRecords, not at theMaxSize itself,
     * while zero or a negative value takes the whole list. For example, 250 cached records with a
     * limit of 100 give the first 100. The list is snapshotted into a CopyOnWriteArrayList before
     * slicing, and addData copies the elements into the data set.
     */
    private pdrMonitorDataSet<pdrMonitorRec> buildMonitorDataSet(List<pdrMonitorRec> theRecList, int theMaxSize) throws Exception {

        pdrMonitorDataSet<pdrMonitorRec> mds = new pdrMonitorDataSet<pdrMonitorRec>();
 
        int maxRecords = theRecList.size();
        if (theMaxSize > 0) {
            maxRecords = Math.min(theRecList.size(), itsMaxCacheRecords);
        }

        CopyOnWriteArrayList<pdrMonitorRec> tempRecs = new CopyOnWriteArrayList<pdrMonitorRec>(theRecList);
        mds.addData(tempRecs.subList(0, maxRecords));
        
        return mds;
    }
    
    /**
     * Persists a batch, then removes those same record objects from the live list. No equals
     * override is shown for these record classes, so the removal matches by identity. Removal runs
     * only after a successful write, so an exception leaves the cache intact. Returns the XML
     * written, or null when no overflow dir is set.
     */
    private String flushList(String theDataType, List<pdrMonitorRec> theRecList, int theMaxSize) throws Exception {
    
        String s = null;
        
        if (!Util.isBlank(itsOverflowDir)) {
           
            pdrMonitorDataSet<pdrMonitorRec> mds = buildMonitorDataSet(theRecList, theMaxSize);
            
            s = persistToFile(mds,theDataType);

            for (pdrMonitorRec rec : mds.getMonitorRecs()) {
                theRecList.remove(rec);
            }

            Util_Logger.info(logger,"Flushed internal monitor cache for " + theDataType + " records, cache now has " + theRecList.size() + " records");
            
        }  
        
        return s;
        
    }
    
    /**
     * With overflow configured, memory is drained first: up to itsMaxCacheRecords cached records
     * go to a new file and that XML is returned. Only when the cache is empty is the oldest
     * unacknowledged file returned, so callers keep seeing a batch until it is acknowledged.
     * Without overflow, the whole in-memory list is serialised and left in place.
     */
    private synchronized String getLatestRecs(String theDataType, List<pdrMonitorRec> theList) throws Exception {
        
        String s = null;
        
        if (!Util.isBlank(itsOverflowDir)) {
            if(theList.size() > 0) {
                
                // Data is cached in memory, save to Overflow dir
                // before processing overflow
                s = flushList(theDataType,theList, itsMaxCacheRecords);
                
            } else {
                // No cached data, check for Overflow data
                s = checkOverflow(theDataType); 
            }
        } else {
            
            // Monitoring is disabled, return data from memory
            pdrMonitorDataSet<pdrMonitorRec> mds = buildMonitorDataSet(theList, -1);
            s = serializeLogRecords(mds);
            
        }
         
        return s;
    }
    
    /**
     * @return the latest performance records serialized as XML
     */
    public String getLatestPerfRecs() throws Exception {
        return getLatestRecs(TYPE_PERF,itsPerfRecords);
    }

    /**
     * @return the latest log records serialized as XML
     */
    public String getLatestLogRecs() throws Exception {
        return getLatestRecs(TYPE_LOGGER, itsLogRecords);
    }

    /**
     * Returns the live list itself, so the caller sees later changes made by addRecord and by
     * flushes.
     */
    @SuppressFBWarnings(value="EI_EXPOSE_REP",justification="Exposed mutable objects are to internal trusted code")
    public List<pdrMonitorRec> getCurrentLogRecs() throws Exception {
        return itsLogRecords;
    }
    
    /**
     * Walks a copy of the log list. For each record with a non-blank UUID, it applies the first
     * ack whose UUID matches ignoring case, setting or clearing the acknowledged date, and counts
     * that record. Duplicate acks for one UUID count once, and a null list returns 0.
     * Acknowledging an already acknowledged record keeps its original date.
     */
    public synchronized int acknowledgeLogMessages(List<pdrLoggerRecAck> ackRecList) {
        
        int updateCount = 0;
        
        if (ackRecList != null && itsLogRecords != null) {
            
            for (pdrMonitorRec rec : new ArrayList<pdrMonitorRec>(itsLogRecords)) {
                
                if (rec instanceof pdrLoggerRec) {
                    pdrLoggerRec l = (pdrLoggerRec)rec;
                    
                    if(!Util.isBlank(l.getUUID())) {
                        
                        for (pdrLoggerRecAck tmpAck : ackRecList) {
                            if(tmpAck.UUID != null) {
                                if (l.getUUID().equalsIgnoreCase(tmpAck.UUID)) {
                                    l.setAcknowledged(tmpAck.Acknowleged);
                                    updateCount++;
                                    break;
                                }
                            }
                        }
                        
                    }
                    
                }
                
            }
            
        }
        
        return updateCount;
    }
    
    /**
     * Accepts only ids that are non-empty, begin with a digit as generated ids do, and contain no
     * slash, backslash or "..". A null id throws NullPointerException at isEmpty. The filename is
     * rebuilt as persistToFile built it, and true is returned only when that file existed and was
     * deleted. A missing file is treated as already acknowledged and returns false.
     */
    public boolean acknowledgeReceipt(String theTransactionId) throws Exception {
        
        boolean success = false;

        // Transaction ids are generated locally and never contain path elements
        if (!theTransactionId.isEmpty() && Util.isInteger(theTransactionId.substring(0, 1))
                && !theTransactionId.contains("/") && !theTransactionId.contains("\\") && !theTransactionId.contains("..")) {
            
            String transactionFile = getTransactionFilename(theTransactionId);
            fsFileInfo f = new fsFileInfo();
            f.setFilename(transactionFile);
            f.setDirectory(itsOverflowDir);
            f.setFileType(fsFileTypeEnum.FILE);
            
            fsConnectionInt internalConnection = FilesystemManager.getInstance().getInternalConnection();
            if (internalConnection.exists(f)){
                try {
                    internalConnection.deleteFile(itsOverflowDir, transactionFile);
                    Util_Logger.info(logger, "Processed acknowledgement receipt for TransactionId " + theTransactionId);
                    success = true;
                } catch (Exception e) {
                    Util_Logger.error(logger, "Detected error acknowledging TransactionId " + theTransactionId + ": " + e.getMessage(),e);
                }
            }
            else
            {
                Util_Logger.warning(logger, "Received acknowledgement receipt for TransactionId " + theTransactionId + " which has aready been acknowledged");
            }
            
        } else {
            Util_Logger.error(logger, "Invalid TransactionId detected: " + theTransactionId);
        }
        return success;
    }
}
