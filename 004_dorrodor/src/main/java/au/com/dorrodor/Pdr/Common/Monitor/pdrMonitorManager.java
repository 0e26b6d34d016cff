/*
 * Collects log and performance records in two in-memory lists held by one process-wide instance,
 * stamping each record with application details. With no overflow directory the lists are trimmed
 * to a cap; with one, batches are written as XML files there through a filesystem connection. init
 * must run first, because it sets the cap, the temp directory, the connection factory and the
 * validity flag that stop checks. Callers fetch the latest batch as XML through getLatestLogRecs
 * or getLatestPerfRecs, and delete a written file by passing its transaction id to
 * acknowledgeReceipt.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsDataSourceStatus;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServerManager;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrMonitorManager
{
    private static Logger logger = LoggerFactory.getLogger(pdrMonitorManager.class);
    /**
     * Data type tags that end every transaction id and overflow filename, so checkOverflow can
     * pick files of one type by suffix.
     */
    public static final String TYPE_LOGGER = "logger";
    public static final String TYPE_PERF = "perf";
    public static final String TYPE_TRANSACTION = "transaction";

    /**
     * Data source name that init looks up in upper case, as PERFORMANCE.
     */
    public static final String SOURCE_PERFORMANCE = "performance";
    public static final String SOURCE_ARCHIVE = "archive";

    /**
     * The lists are ArrayLists; writes from addRecord are synchronised on this manager, and readers
     * copy before iterating.
     */
    private volatile List<pdrPerformanceRec> itsPerfRecords;
    private volatile List<pdrLoggerRec> itsLogRecords;
    
    private String itsAppName;
    private String itsAppVersion;
    private String itsAppInstanceId;
    private String itsHostname;
    /**
     * Target directory for spilled XML; blank or null turns file reporting off (see
     * getReportPerfData) and makes addRecord trim instead of flush.
     */
    private String itsOverflowDir;
    /**
     * Per-run folder under java.io.tmpdir created by init, used by checkOverflow to stage
     * downloaded files and deleted by stop.
     */
    private String itsTempDir;
    /**
     * Cap on cached records: the trim size without reporting, the batch size when flushing, and
     * half the flush threshold.
     */
    private volatile int itsMaxCacheRecords;
    /**
     * Millisecond timestamp that starts each transaction id, so ids begin with a digit, which
     * acknowledgeReceipt checks.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
    /**
     * Last non-null UUID passed to checkUUID, kept to notice when a different remote instance
     * connects.
     */
    private String itsRemoteUUID;
    /**
     * Set only at the end of init; stop does nothing while it is false.
     */
    private volatile boolean itsHasValidConfig;

    /**
     * Set by init only when an overflow directory is configured, and every connection method goes
     * through it. The connection methods therefore depend on init having run with an overflow
     * directory.
     */
    private fsConnectionFactoryInt itsPerfFactory;
    private String itsPerfSource;



    /**
     * Private so that the holder's instance is the only one; both lists start empty and the
     * configuration counts as invalid until init.
     */
    private pdrMonitorManager()
    {
        this.itsPerfRecords = new ArrayList<pdrPerformanceRec>();
        this.itsLogRecords = new ArrayList<pdrLoggerRec>();
        this.itsHasValidConfig = false;
    }


    /**
     * The holder class is initialised on the first getInstance call, and class initialisation runs
     * once, so every caller gets the same manager.
     */
    private static class SingletonHolder 
    {
        private static pdrMonitorManager instance = new pdrMonitorManager();
    }


    public static pdrMonitorManager getInstance()
    {
        return SingletonHolder.instance;
    }


    /**
     * Applies the configuration in order: temp folder, cap, cache reset, connection factory and
     * directory check, log listener, web handlers, and finally the validity flag. Failures of the
     * temp folder or the overflow check are logged and mark the configuration invalid, but the
     * remaining steps still run.
     */
    public void init(pdrMonitorConfig config) throws ApplicationException
    {
        boolean valid = true;
        itsAppInstanceId = config.itsAppInstanceId;
        itsOverflowDir = config.itsOverflowDir;

        try
        {
            // createDirectories makes sure the system temp root exists, then createTempDirectory
            // adds a uniquely named pdrMonitor_ folder so separate runs do not share staging
            // files.
            Path path = Path.of(System.getProperty("java.io.tmpdir"));
            Files.createDirectories(path);
            this.itsTempDir = Files.createTempDirectory(path, "pdrMonitor_").toString();
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, e, "Detected exception creating temporary folder: %s", e.getMessage());
            valid = false;
        }

        itsMaxCacheRecords = config.itsMaxCacheRecords;
        // Clearing lets a repeated init start from empty caches.
        if (itsLogRecords != null)
            itsLogRecords.clear();
        if (itsPerfRecords != null)
            itsPerfRecords.clear();

        if (!Util.isBlank(itsOverflowDir))
        {
            FilesystemManager iManager = FilesystemManager.getInstance();
            // A data source registered as PERFORMANCE is preferred; otherwise the internal
            // protocol is used under the source name internal.
            fsDataSourceStatus ds = iManager.getDataSourceStatus(SOURCE_PERFORMANCE.toUpperCase());
            if (ds != null)
            {
                itsPerfFactory = iManager.getDataSourceFactoryForProtocol(ds.getProtocol());
                itsPerfSource = SOURCE_PERFORMANCE;
            }
            else
            {
                itsPerfFactory = iManager.getDataSourceFactoryForProtocol(iManager.getInternalProtocol());
                itsPerfSource = "internal";
            }

            fsConnectionInt fci = null;
            try
            {
                // The overflow directory is checked now, not at first write. A missing directory
                // or a connection error marks the configuration invalid, and the connection is
                // freed either way.
                fci = getPeformanceConnection();
                if (!fci.exists(itsOverflowDir, null))
                {
                    Util_Logger.errorNoRaise(logger, "Detected missing peformance overflow directory [" + itsOverflowDir + "]");
                    valid = false;
                }
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger, e, "Detected exception checking peformance connection: %s", e.getMessage());
                valid = false;
            }
            finally
            {
                freePeformanceConnection(fci);
            }
        }

        // With the listener on, every log callback becomes a cached pdrLoggerRec via
        // pdrMonitorLogger.
        if (config.enableListener)
            Util_Logger.addListener(new pdrMonitorLogger());
        else
            Util_Logger.warning(logger, "Disabling pdrMonitor as performance_overflow_dir is not defined");
        
        // API handlers are registered only when the web server reports itself enabled.
        WebServerManager iManager = WebServerManager.getInstance();
        if (iManager.getIsEnabled())
            iManager.addHandlersFromPackage("au.com.dorrodor.Pdr.Common.API");
        
        // Assigned only after every step above, so stop skips flushing unless all checks passed.
        itsHasValidConfig = valid;
        if (!itsHasValidConfig)
            Util_Logger.error(logger, "Detected invalid monitor configuation, aborting startup");
    }


    /**
     * Defaults: an empty instance id, no overflow directory, and a cap of 100. A non-numeric
     * performance_cache_max_queue_size makes parseInt throw NumberFormatException before
     * init(config) runs.
     */
    public void init(Properties p) throws ApplicationException
    {
        pdrMonitorConfig config = new pdrMonitorConfig();
        config.itsAppInstanceId = ConfigurationManager.getProperty(p, "instance_identifier", "");
        config.itsOverflowDir = ConfigurationManager.getProperty(p, "performance_overflow_dir", null);
        config.itsMaxCacheRecords = Integer.parseInt(ConfigurationManager.getProperty(p, "performance_cache_max_queue_size", "100"));
        // The log listener is enabled exactly when an overflow directory is given.
        config.enableListener = !Util.isBlank(config.itsOverflowDir);

        init(config);
    }


    public void setAppDetails(ApplicationInt theApplication)
    {
        // The host name comes from the hostname system property, so it is null when that property
        // is not set.
        itsHostname = System.getProperty("hostname");
        itsAppName = theApplication.getAppName();
        itsAppVersion = theApplication.getAppVersion();
    }


    public String getOverflowDir()
    {
        return itsOverflowDir;
    }
    
    
    /**
     * Runs on each record just before caching, so records added before setAppDetails carry null
     * application name and version.
     */
    private void updateRec(pdrMonitorRec theRec)
    {
        theRec.setAppName(this.itsAppName);
        theRec.setAppVersion(this.itsAppVersion);
        theRec.setAppInstanceId(this.itsAppInstanceId);
        theRec.setHostName(this.itsHostname);
    }


    public fsConnectionInt getPeformanceConnection() throws Exception
    {
        return itsPerfFactory.getConnection(itsPerfSource);
    }


    public void freePeformanceConnection(fsConnectionInt theConnection)
    {
        itsPerfFactory.freeConnection(theConnection);
    }


    /**
     * A null UUID is ignored. A different UUID, compared case-insensitively, logs a warning and
     * then replaces the stored one.
     */
    public synchronized void checkUUID(String theUUID)
    {
        if (theUUID != null)
        {
            if ((this.itsRemoteUUID != null) && (!this.itsRemoteUUID.equalsIgnoreCase(theUUID)))
                Util_Logger.warning(logger, "Detected new pdrMonitor instance connecting to this application");
            
            this.itsRemoteUUID = theUUID;
        }
    }


    public String getTempDir()
    {
        return itsTempDir;
    }


    /**
     * True whenever an overflow directory is set, including when init later marked the
     * configuration invalid.
     */
    public boolean getReportPerfData()
    {
        return !Util.isBlank(itsOverflowDir);
    }
    
    
    /**
     * Synchronised so that appends, trims and flushes on a list do not interleave. Without
     * reporting and with a cap of 100, adding a 101st record removes index 0, so the oldest
     * records are dropped first and the list stays at 100.
     */
    private synchronized <T> void addRecord(T theRec, List<T> theList, String theDataType, Class<? extends pdrMonitorRec> T)
    {
        theList.add(theRec);
        if (getReportPerfData())
        {
            flushListSynchronised(theList, theDataType, T);
        }
        else
        {
            while (theList.size() > itsMaxCacheRecords)
                theList.remove(0);
        }
    }
    
    
    /**
     * Flushes only past twice the cap, and then writes at most one cap's worth. With a cap of 100,
     * the 201st record triggers a flush of the first 100, leaving 101. A failed flush is logged
     * and the records stay cached.
     */
    private synchronized <T> void flushListSynchronised(List<T> theList, String theDataType, Class<? extends pdrMonitorRec> T)
    {
        if (theList.size() > 2 * itsMaxCacheRecords)
        {
            try
            {
                flushList(theDataType, theList, itsMaxCacheRecords, T);
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger, e, "Error flushing " + theDataType + " data cache: " + e.getMessage());
            }
        }
    }


    public void addLogRecord(pdrLoggerRec theRec)
    {
        updateRec(theRec);
        addRecord(theRec, itsLogRecords, TYPE_LOGGER, pdrLoggerRec.class);
    }
    
    
    public void addPerformanceRecord(pdrPerformanceRec theRec)
    {
        updateRec(theRec);
        addRecord(theRec, itsPerfRecords, TYPE_PERF, pdrPerformanceRec.class);
    }
    
    
    /**
     * For application A and instance 1, transaction id <stamp>_perf gives A_1_<stamp>_perf.xml,
     * which acknowledgeReceipt rebuilds from the id alone.
     */
    private String getTransactionFilename(String transactionId)
    {
        return itsAppName + "_" + itsAppInstanceId + "_" + transactionId + ".xml";
    }
    
    
    /**
     * Annotations are processed on each call so that the monitor and logger aliases appear in the
     * XML for both record types.
     */
    private <T> String serializeLogRecords(pdrMonitorDataSet<T> mds)
    {
        XStream xs = XmlUtilities.getConverter();
        xs.processAnnotations(pdrMonitorDataSet.class);
        xs.processAnnotations(pdrLoggerRec.class);
        xs.processAnnotations(pdrPerformanceRec.class);
        return xs.toXML(mds);
    }
    
    
    /**
     * Stamps the data set with a new transaction id, writes its XML to the overflow directory, and
     * returns the same XML. A write failure propagates after the connection is freed.
     */
    private <T> String persistToFile(pdrMonitorDataSet<T> mds, String theDataType, Class<? extends pdrMonitorRec> T) throws Exception
    {
        String transactionId = this.formatter.format(TimeManager.getCurrDate()) + "_" + theDataType;
        mds.setTransactionId(transactionId);
        String xml = serializeLogRecords(mds);
        String transactionFilename = getTransactionFilename(transactionId);
        
        fsConnectionInt fci = null;
        try
        {
            fci = getPeformanceConnection();
            fci.writeData(itsOverflowDir, transactionFilename, xml.getBytes(), null, null);
        }
        finally
        {
            freePeformanceConnection(fci);
        }
        
        return xml;
    }
    
    
    /**
     * Returns the contents of the newest overflow file for this application, instance and type, or
     * null when there is none. The file stays in the overflow directory; only the local staged
     * copy is deleted.
     */
    private String checkOverflow(String theDataType) throws Exception
    {
        String result = null;
        final String theFilePrefix = itsAppName + "_" + itsAppInstanceId;
        
        fsConnectionFileFilter theFilter = new fsConnectionFileFilter()
        {
            @Override
            public boolean accept(fsFileInfo theFile)
            {
                String suffix = "_" + theDataType + ".xml";
                // Prefix and suffix are compared in lower case, so file name case does not matter.
                return theFile.getFilename().toLowerCase().startsWith(theFilePrefix.toLowerCase()) &&
                       theFile.getFilename().toLowerCase().endsWith(suffix.toLowerCase());
            }
        };
        
        fsConnectionInt fci = null;
        try
        {
            fci = getPeformanceConnection();
            Map files = fci.listFiles(itsOverflowDir, theFilter, null);
            fsFileInfo selectedFile = null;
            // Keeps the file with the latest modified date; on equal dates the file met first is
            // kept.
            for (fsFileInfo f : (Collection<fsFileInfo>) files.values())
            {
                if (selectedFile == null)
                {
                    selectedFile = f;
                    continue;
                }
                else if (selectedFile.getModifiedDate().before(f.getModifiedDate()))
                {
                    selectedFile = f;
                }
            }

            if (selectedFile != null)
            {
                // getFile is expected to place the file under the temp folder with its own name,
                // which is read back and then deleted.
                String localPath = itsTempDir + "/" + selectedFile.getFilename();
                fci.getFile(selectedFile, itsTempDir);
                result = new String(Files.readAllBytes(new File(localPath).toPath()));
                FileUtilities.deleteFile(localPath);
            }
        }
        finally
        {
            freePeformanceConnection(fci);
        }
        
        return result;
    }


    /**
     * Writes every remaining cached record to overflow files, then removes the temp folder. Each
     * step catches its own exception, so one failure does not skip the others. Nothing happens
     * unless init ended valid.
     */
    public void stop()
    {
        if (itsHasValidConfig)
        {
            try
            {
                if (itsLogRecords.size() > 0)
                    flushList(TYPE_LOGGER, itsLogRecords, -1, pdrLoggerRec.class);
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger, e, "Error flushing log data to disk: " + e.getMessage());
            }
            
            try
            {
                if (itsPerfRecords.size() > 0)    
                    flushList(TYPE_PERF, itsPerfRecords, -1, pdrPerformanceRec.class);
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger, e, "Error flushing performance data to disk: " + e.getMessage());
            }
            
            try
            {
                if (!Util.isBlank(itsTempDir))
                    FileUtils.deleteDirectory(new File(itsTempDir));
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger, e, "Error clearing temp directory: " + e.getMessage());
            }
        }
    }
    
    
    /**
     * Takes the records from the front of a snapshot of the list. A positive theMaxSize limits the
     * batch to the cap, not to theMaxSize: with 250 records and a cap of 100 the batch holds 100,
     * while with -1 it holds all 250.
     */
    private <T> pdrMonitorDataSet<T> buildMonitorDataSet(List<T> theRecList, int theMaxSize, Class<? extends pdrMonitorRec> T) throws Exception
    {
        pdrMonitorDataSet<T> mds = new pdrMonitorDataSet<T>();
        int maxSize = theRecList.size();
        if (theMaxSize > 0)
            maxSize = Math.min(theRecList.size(), itsMaxCacheRecords);
        // Copying first means the sublist is cut from a fixed snapshot, even if the source list
        // changes meanwhile.
        mds.addData(new CopyOnWriteArrayList<T>(theRecList).subList(0, maxSize));
        
        return mds;
    }
    
    
    /**
     * Does nothing and returns null without an overflow directory. Otherwise it writes the batch,
     * then removes the written records from the live list, so records added during the write stay
     * cached.
     */
    private <T> String flushList(String theDataType, List<T> theRecList, int theMaxSize, Class<? extends pdrMonitorRec> T) throws Exception
    {
        String result = null;
        
        if (getReportPerfData())
        {
            pdrMonitorDataSet<T> mds = buildMonitorDataSet(theRecList, theMaxSize, T);
            result = persistToFile(mds, theDataType, T);
            for (T rec : mds.getMonitorRecs())
                theRecList.remove(rec);
            Util_Logger.info(logger, "Flushed internal monitor cache for " + theDataType + " records, cache now has " + theRecList.size() + " records");
        }
        
        return result;
    }
    
    
    /**
     * With reporting, a non-empty cache is flushed (up to the cap) and that XML is returned. An
     * empty cache falls back to the newest overflow file. Without reporting, all cached records
     * are serialised and kept in the list.
     */
    private <T> String getLatestRecs(String theDataType, List<T> theList, Class<? extends pdrMonitorRec> T) throws Exception
    {
        String result = null;

        if (getReportPerfData())
        {
            if (theList.size() > 0)
            {
                result = flushList(theDataType, theList, itsMaxCacheRecords, T);
            }
            else
            {
                result = checkOverflow(theDataType);
            }
        }
        else
        {
            pdrMonitorDataSet<T> mds = buildMonitorDataSet(theList, -1, T);
            result = serializeLogRecords(mds);
        }
        
        return result;
    }
    
    
    /**
     * Locks the manager so that the fetch cannot run alongside addRecord on the same list.
     */
    public synchronized String getLatestPerfRecs() throws Exception
    {
        return getLatestRecs(TYPE_PERF, itsPerfRecords, pdrPerformanceRec.class);
    }
    
    
    public synchronized String getLatestLogRecs() throws Exception
    {
        return getLatestRecs(TYPE_LOGGER, itsLogRecords, pdrLoggerRec.class);
    }
    
    
    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Exposed mutable objects are to internal trusted code")
    public List<pdrLoggerRec> getCurrentLogRecs() throws Exception
    {
        return itsLogRecords;
    }


    /**
     * Matches each cached log record against the acknowledgement list by UUID, case-insensitively,
     * iterating over a copy of the cache. Only the first matching acknowledgement applies to a
     * record, and records with a blank UUID are skipped. The count is records changed: with acks
     * for UUIDs a, a and b against records a and b, the result is 2.
     */
    public int acknowledgeLogMessages(List<pdrLoggerRecAck> ackRecList)
    {
        int count = 0;
        
        if ((ackRecList != null) && (itsLogRecords != null))
        {
            for (pdrMonitorRec rec : new ArrayList<pdrMonitorRec>(itsLogRecords))
            {
                if (rec instanceof pdrLoggerRec)
                {
                    pdrLoggerRec logRec = (pdrLoggerRec) rec;
                    if (!Util.isBlank(logRec.getUUID()))
                    {
                        for (pdrLoggerRecAck ack : ackRecList)
                        {
                            if (ack.UUID != null)
                            {
                                if (logRec.getUUID().equalsIgnoreCase(ack.UUID))
                                {
                                    logRec.setAcknowledged(ack.Acknowleged);
                                    count++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return count;
    }


    /**
     * Deletes the overflow file named by the transaction id and returns true, or returns false
     * when the id is rejected, the file is gone, or the delete fails.
     */
    public boolean acknowledgeReceipt(String theTransactionId) throws Exception
    {
        boolean acknowledged = false;

        // Valid ids start with the timestamp, so a first character that is not a digit is rejected
        // before any connection is opened.
        if (Util.isInteger(theTransactionId.substring(0, 1)))
        {
            String transactionFilename = getTransactionFilename(theTransactionId);
            fsFileInfo file = new fsFileInfo();
            file.setFilename(transactionFilename);
            file.setDirectory(this.itsOverflowDir);
            file.setFileType(fsFileTypeEnum.FILE);
            
            fsConnectionInt fci = null;
            try
            {
                fci = getPeformanceConnection();
                // A file that no longer exists is treated as already acknowledged and only logs a
                // warning.
                if (fci.exists(file))
                {
                    try
                    {
                        fci.deleteFile(itsOverflowDir, transactionFilename);
                        Util_Logger.info(logger, "Processed acknowledgement receipt for TransactionId " + theTransactionId);
                        acknowledged = true;
                    }
                    catch (Exception e)
                    {
                        Util_Logger.error(logger, e, "Detected error acknowledging TransactionId " + theTransactionId + ": " + e.getMessage());
                    }
                }
                else
                {
                    Util_Logger.warning(logger, "Received acknowledgement receipt for TransactionId " + theTransactionId + " which has already been acknowledged");
                }
            }
            finally
            {
                freePeformanceConnection(fci);
            }
        }
        else
        {
            Util_Logger.error(logger, "Invalid TransactionId detected: " + theTransactionId);
        }
        
        return acknowledged;
    }
}
