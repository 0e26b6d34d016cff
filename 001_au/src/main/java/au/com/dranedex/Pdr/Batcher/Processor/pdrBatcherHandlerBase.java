package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FTP.FtpException;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsEventListenerInt;
import au.com.dorrodor.Common.FileSystem.fsFileComparatorInt;
import au.com.dorrodor.Common.FileSystem.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCPU;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dranedex.Pdr.Batcher.Processor.Util.pdrBatcherHandlerDownloadFile;
import au.com.dranedex.Pdr.Batcher.Translation.pdrFileTranslationUtil;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Pdr.Batcher.pdrFileEventInt;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for pdrBatcherHandlerXXXX classes. Encapsulates functionality
 * common to all batcher classes.
 *
 *
 */
public abstract class pdrBatcherHandlerBase implements pdrBatcherHandlerInt, fsEventListenerInt {
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerBase.class);
    private static final Pattern gasIntReportRegexPattern = Pattern.compile(".*(?<IntReportNo>int\\d+[a-z]?)_v(?<Version>\\d+)_.*", Pattern.CASE_INSENSITIVE);

    private pdrBatcherHandlerConfig itsConfig;  //batcher handler configuration object
    private int itsId;                          //batcher instance id
    private String itsDelivery;                 //delivery handled by this instance
    private String itsOperation;                //operation type
    private FileMaskSpecification itsFileMaskSpec; //file mask matching to use
    private int itsMinFileSizeBytes;               //min file size for a file to be included
    private int itsMaxFileSizeKB;                  //max file size for a file to be included
    private int itsPollingInterval;                //polling interval for source (millisecs)
    private String itsSchedulingMode;              //scheduling mode
    private String itsCronJobSchedule;             //Cron schedule specification
    private int itsPauseInterval;                  //file process pause interval (millisecs)
    private int itsFailWaitInterval;               //wait period after an error polling cycle
    private String itsDestinationDir;              //destination directory
    private String itsSourceDir;                   //source directory
    private String itsHoldingDir;                  //holding directory
    private String itsSourceArchiveDir;            //source archive directory
    private volatile boolean itsIsRunning = true;           //running as process state structure
    private volatile boolean itsIsActive = true;            //worker active state
    private volatile boolean itsIsReady = true;             //ready state structure (after thread shutdown)
    private volatile boolean itsIsProcessing = false;       //indicator of if shutdown is safe
    private volatile boolean itsIsRunningInThread = false;  //indicator of if currently running in run thread (avoids race condition)
    private pdrBatcher itsParent;                  //parent instance
    private boolean itsActivityMonitor;    //activity monitor flag
    private List<String> itsSubDirList;    //sub directory list (will be configured appended to source directory)
    private boolean itsSubDirListDest;     //include sub directory list in destination path
    private char itsSourceSeparator;       //source directory separator char
    private char itsDestinationSeparator;  //destination directory separator char
    private boolean itsDirectoryRecurse;          //directory recurse flag
    private boolean itsDirectoryCreate;           //create missing directory flag
    private int itsTrottleBytesPerSecond;         //bandwidth trottle (bytes per second)
    private int itsTransferBufferSize;            //transfer buffer size (bytes)
    private int itsProcessLimitFiles;             //sources directory limit
    private String itsProcessOrder;         //source directory process order
    private fsConnectionFactoryInt itsDataSource;               //data source access pool
    private fsConnectionFactoryInt itsDataDestination;          //data destination access pool
    private String itsDataSourceId; //data source access id
    private String itsDataDestinationId;    //data destination access id
    private pdrFileEventInt itsFileEventHandler;   //file event handler
    private volatile long itsTotalFilesProcessed;           //total files processed
    private volatile double itsSourceTotalKiloBytesTransferred; //source total kB processed
    private volatile double itsDestinationTotalKiloBytesTransferred; //destination total kB processed
    private volatile Date itsLastProcessTime;   //last time a file was processed by this instance
    private volatile threadMonitorCPU     itsCpuProcessStats;     //CPU usage of the worker thread
    private String itsDestinationDirListingFile; //destination directory listing file name (if specified, indicates a file list should be created on destination)
    private List<pdrBatcherHandlerConfigTranslator> itsFileTranslators;     //configured file translators
    private boolean itsCheckFileIntegrity;        //indicates that the size of downloaded files should be checked to ensure correctcness after download
    private String itsJobType;              // indicates the business type to be reported for files processed
    private String itsSourceFilenameMask;   // source file name mask
    private String itsDestinationFilenameMask; //destination file name mask
    private String itsSourceAckDir;         // location of acknowledgement directory on source
    private List<pdrBatcherHandlerConfigTranslator> itsSourceAckTranslators; //configured acknowledgement translators
    private String itsSourceAckAPIHeaderValues; //header values for API export to supply source ack information
    private String itsSourceDirListURL;     //source directory listing URL
    private String itsSourceDirListAPIHeaderValues; //API header values for directory listing processing
    private String itsSourceAPIHeaderValues; //API header values for REST API source configuration
    private String itsDestinationAPIHeaderValues; //API header values for REST API destination configuration
    private String itsAPIBusinessResponseCodes; //supplied API response codes
    private String itsHubManagementAPIURL;  //Hub management API URL
    private String itsHubManagementAPIHeaderValues; //API header values for Hub management API
    private String itsEventDataSource;     // optional event data source
    private String itsEventDataSourceBinding; // optional event data source binding
    private boolean itsReportTranslatorProcessChain; //flag to indicate that translated files are to be reported
    private transient List<Integer> itsAPIBusinessResponseCodeList;        //post processing transient list of response codes supplied to indicate that a file was procesed
    private Object itsWaitLock = new Object();

    /**
     * Creates an instance of the 'base' class of the batcher framework.
     * Initialises object according to configuration object.
     *
     * @param theConfig Configuration parameters
     *
     */
    @SuppressFBWarnings(value = "CT_CONSTRUCTOR_THROW", justification = "Abstract class used by trusted internal classes")
    public pdrBatcherHandlerBase(pdrBatcherHandlerConfig theConfig) throws ApplicationException {
        //give implementors a chance to override configuration
        this.configOverride(theConfig);

        itsConfig = theConfig;
        itsId = theConfig.ThreadId;
        itsDelivery = theConfig.ThreadDelivery;
        itsOperation = theConfig.Operation;
        itsPollingInterval = theConfig.PollingIntervalMilliSecs;
        // Seconds are converted to milliseconds and clamped at 0, because a negative value would
        // make Thread.sleep throw.
        itsPauseInterval = (int) Math.max(theConfig.PauseIntervalSecs * 1000.0, 0.0);
        itsFailWaitInterval = theConfig.FailWaitIntervalSecs * 1000;
        itsSchedulingMode = theConfig.SchedulingMode;
        itsCronJobSchedule = theConfig.CronJobSchedule;
        itsTrottleBytesPerSecond = theConfig.TrottleBytesPerSecond;
        itsTransferBufferSize = theConfig.TransferBufferSize;
        itsProcessLimitFiles = theConfig.ProcessLimitFiles;
        itsProcessOrder = theConfig.FileProcessOrder;
        itsHoldingDir = theConfig.HoldingDir;
        itsParent = theConfig.Parent;
        itsActivityMonitor = theConfig.ThreadActivityMonitor;
        itsFileEventHandler = theConfig.FileEventHandler;
        itsCheckFileIntegrity = theConfig.CheckFileIntegrity;

        if (theConfig.SubDirList != null) {
            itsSubDirList = theConfig.SubDirList;
        }

        itsSubDirListDest = theConfig.SubDirListDest;

        itsDirectoryRecurse = theConfig.DirectoryRecurse;
        itsDirectoryCreate = theConfig.DirectoryCreate;

        itsFileMaskSpec = theConfig.FileMaskSpec;

        itsMinFileSizeBytes = theConfig.MinFileSizeBytes;
        itsMaxFileSizeKB = theConfig.MaxFileSizeKB;

        FilesystemManager fsManager = FilesystemManager.getInstance();

        itsDataSourceId = theConfig.DataSource;
        itsDataDestinationId = theConfig.DataDestination;

        // A blank protocol falls back to "LOCAL". An unknown protocol only logs an error here, and
        // the null factory fails later, when a connection is first requested.
        itsDataSource = fsManager.getDataSourceFactory(Util.isBlank(theConfig.DataSourceProtocol, "LOCAL"));
        if (itsDataSource == null) {
            Util_Logger.error(logger, "Invalid data source in thread " + itsId);
        }

        itsDataDestination = fsManager.getDataSourceFactory(Util.isBlank(theConfig.DataDestinationProtocol, "LOCAL"));
        if (itsDataDestination == null) {
            Util_Logger.error(logger, "Invalid data destination in thread " + itsId);
        }

        itsSourceDir = theConfig.SourceDir;
        // A trailing backslash selects '\\' as the separator used when appending sub-directories.
        // Any other ending uses '/'.
        if (itsSourceDir.endsWith("\\")) {
            itsSourceSeparator = '\\';
        } else {
            itsSourceSeparator = '/';
        }

        itsDestinationDir = theConfig.DestinationDir;
        if (itsDestinationDir.endsWith("\\")) {
            itsDestinationSeparator = '\\';
        } else {
            itsDestinationSeparator = '/';
        }

        itsSourceArchiveDir = theConfig.SourceArchiveDir;

        itsDestinationDirListingFile = theConfig.DestinationDirListingFile;
        itsFileTranslators = theConfig.FileTranslators;
        itsJobType = theConfig.JobType;
        itsSourceFilenameMask = theConfig.SourceFilenameMask;
        itsDestinationFilenameMask = theConfig.DestinationFilenameMask;
        itsSourceAckDir = theConfig.SourceAckDir;
        itsSourceAckTranslators = theConfig.SourceAckTranslators;
        itsSourceAckAPIHeaderValues = theConfig.SourceAckAPIHeaderValues;
        itsSourceDirListURL = theConfig.SourceDirListURL;
        itsSourceDirListAPIHeaderValues = theConfig.SourceDirListAPIHeaderValues;
        itsSourceAPIHeaderValues = theConfig.SourceAPIHeaderValues;
        itsDestinationAPIHeaderValues = theConfig.DestinationAPIHeaderValues;
        itsAPIBusinessResponseCodes = theConfig.APIBusinessResponseCodes;

        itsAPIBusinessResponseCodeList = new ArrayList<>();

        if (!Util.isBlank(itsAPIBusinessResponseCodes)) {
            for (String responseCodeRange : Util.getList(itsAPIBusinessResponseCodes, ',')) {
                List<Integer> codes = new ArrayList<>();
                if (!Util.isBlank(responseCodeRange)) {
                    // Each comma-separated entry is either a single code or an inclusive
                    // "start-end" range. For example, "200-202,409" gives 200, 201, 202 and 409. A
                    // leading '-' is not taken as a range, so an entry like "-5" is handled as a
                    // single integer.
                    if (responseCodeRange.indexOf("-") > 0) {
                        String[] columns = Util.getColumns(responseCodeRange, '-');
                        if (columns.length == 2) {
                            try {
                                int start = Integer.parseInt(columns[0]);
                                int end = Integer.parseInt(columns[1]);

                                // A reversed range such as "300-200" adds no codes and logs no
                                // error.
                                for (int i = start; i <= end; i++) {
                                    codes.add(i);
                                }
                            } catch (Exception e) {
                                Util_Logger.error(logger, "Detected invalid API response code range [" + responseCodeRange + "]");
                            }
                        } else {
                            Util_Logger.error(logger, "Detected invalid API response code range [" + responseCodeRange + "]");
                        }
                    } else if (Util.isInteger(responseCodeRange)) {
                        codes.add(Integer.parseInt(responseCodeRange));
                    } else {
                        Util_Logger.error(logger, "Detected invalid API response code [" + responseCodeRange + "]");
                    }
                }
                itsAPIBusinessResponseCodeList.addAll(codes);
            }
        }

        itsHubManagementAPIURL = theConfig.HubManagementAPIURL;
        itsHubManagementAPIHeaderValues = theConfig.HubManagementAPIHeaderValues;

        itsTotalFilesProcessed = 0;
        itsSourceTotalKiloBytesTransferred = 0;
        itsDestinationTotalKiloBytesTransferred = 0;
        itsCpuProcessStats = new threadMonitorCPU(0);
        itsEventDataSource = theConfig.EventDataSource;
        itsEventDataSourceBinding = theConfig.EventDataSourceBinding;
        itsReportTranslatorProcessChain = theConfig.ReportTranslatorProcessChain;

        itsIsReady = true;
    }

    /**
     * Allows implementors to override configuration parameters
     */
    protected void configOverride(pdrBatcherHandlerConfig theConfig) {
    }

    //-------------------------
    // Abstract Methods
    //-------------------------
    /**
     * Indication that currently cached temporary data processing state should
     * be cleared
     */
    @Override
    public void clearDataState() {
    }

    /**
     * Indicates that destination directory listing is required
     *
     * @return true if processing "exists" in destination directory
     *
     */
    abstract protected boolean requiresDestinationDirectoryListing();

    /**
     * Checks whether the file is to be processed for a destination directory.
     *
     * @return true if the file is to be processed
     *
     */
    abstract protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestListing, boolean isFirst);

    /**
     * Indication that the file should be removed from the source after
     * processing.
     *
     * @return true if source file is to be removed after successful processing
     *
     */
    abstract protected boolean removeSourceFileAfterProcessing();

    /**
     * Indication that files from the source are to be downloaded to the holding
     * directory by the handler.
     *
     * @return true if source file data is to be downloaded to the local holding
     * directory
     *
     */
    abstract protected boolean downloadSourceFile();

    /**
     * Process a single file; this is the main processing activity, the file is
     * transferred from source to destination, etc.
     *
     * @return Indication of the success of the action
     *
     */
    abstract protected fsProcessStatus processSingleFileAction(fsConnectionInt sourceConnection, fsFileInfo theFile, fsFileInfo theTransformedFile, String theSourceDir, fsConnectionInt destConnection, String theDestDir, Map<String, fsFileInfo> theDestListing, boolean isFirst, boolean isLast);

    /**
     * Indicates if processing of a source directory is to be logged. True if
     * processing is to be logged, false if not logged.
     */
    abstract protected boolean logDirectoryEntry();

    /**
     * Initiate processing of source directory. This method is called once per
     * polling cycle (for each configured directory) prior to processing all
     * files in the directory.
     *
     * @param theSourceDir Source directory
     *
     */
    abstract protected void startPollCycle(String theSourceDir);

    /**
     * Process source directory list (once available); methods that need to
     * perform source directory preconfiguration may use this method (called
     * prior to processing all files in the directory list).
     *
     * @param theSourceDir Source directory
     *
     * @param theFiles Directory list
     *
     */
    abstract protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> theFiles) throws ApplicationException;

    /**
     * Complete processing of source directory. This method is called once per
     * polling cycle after all files in all sub-directories in the directory
     * have been processed.
     *
     * @param theSourceDir Source directory
     *
     */
    abstract protected void completePollCycle(String theSourceDir);

    /**
     * Initiate processing of a source directory. This method is called prior
     * to processing the files in the directory (and for each sub-directory
     * when recursing).
     *
     * @param theSourceDir Source directory
     *
     */
    abstract protected void startPollCycleDirectory(String theSourceDir);

    /**
     * Log entry indicating start of a polling cycle for the specified source
     * directory.
     *
     */
    private void logStart(String theSourceDir, List<String> theDestinationDir) {
        StringBuilder msgLog = new StringBuilder("Getting ");

        if (itsFileMaskSpec != null) {
            msgLog.append(itsFileMaskSpec.getMaskDescriptionForLog());
        }

        msgLog.append(" from directory " + theSourceDir);
        msgLog.append(" to");

        for (String s : theDestinationDir) {
            msgLog.append(" ").append(s);
        }

        msgLog.append(" in thread ID " + this.getId());

        Util_Logger.info(logger, msgLog.toString());
    }

    /**
     * Returns the instance ID of the configured batcher handler (used to
     * identify instance in error and log messages).
     *
     * @return instance id (thread number)
     *
     */
    @Override
    public int getId() {
        return itsId;
    }

    /**
     * Returns the extended description of the configured batcher handler.
     *
     * @return instance description
     *
     */
    public String getDescription() {
        return this.getOperation() + "_" + this.getId();
    }

    /**
     * Returns the operation supported by the instance.
     *
     * @return operation type
     *
     */
    @Override
    public String getOperation() {
        return itsOperation;
    }

    /**
     * Returns the configuration object for this batcher instance.
     *
     * @return Configuration object configured for this instance
     *
     */
    @Override
    public pdrBatcherHandlerConfig getConfig() {
        return itsConfig;
    }

    /**
     * Returns the state of the batcher (is it shutting down?).
     *
     * @return true if running, false if shutting down
     *
     */
    private boolean getIsRunning() {
        return itsIsRunning;
    }

    /**
     * Returns the instance delivery id of the configured batcher handler (used
     * to uniquely identify instance).
     *
     * @return instance delivery id
     *
     */
    @Override
    public String getDelivery() {
        return itsDelivery;
    }

    /**
     * Returns the activity monitor flag
     *
     */
    @Override
    public boolean getActivityMonitor() {
        return itsActivityMonitor;
    }

    @Override
    public void notifyNewFileEvent() {

        // This wakes the event-mode wait in run() so a new event is handled without waiting out
        // the polling interval. Only one waiter is woken.
        synchronized (itsWaitLock) {
            itsWaitLock.notify();
        }
    }

    /**
     * Update process CPU statistic
     *
     */
    private void updateProcessStats() {
        long CPUTime = 0;

        ThreadMXBean threadMonitor = ManagementFactory.getThreadMXBean();

        if (threadMonitor.isCurrentThreadCpuTimeSupported()) {
            CPUTime = threadMonitor.getCurrentThreadCpuTime();
        }

        // The statistic is replaced with a new object rather than updated in place.
        // getStatusReport locks whichever instance it has just read.
        itsCpuProcessStats = new threadMonitorCPU(CPUTime);
    }

    /**
     * Returns the formatted string of data transfer
     *
     */
    private String getDataTransferred(double totalKB) {
        StringBuilder dataTransferred = new StringBuilder();

        if (totalKB < 1024) {
            // The value is truncated in integer kB; for example, 1536 kB shows as "1 MB", and 1.5
            // GB shows as "1 GB".
            dataTransferred.append(String.format("%,d", ((long) totalKB)));
            dataTransferred.append(" kB");
        } else if (totalKB < (1024 * 1024)) {
            dataTransferred.append(String.format("%,d", ((long) totalKB) / 1024L));
            dataTransferred.append(" MB");
        } else {
            dataTransferred.append(String.format("%,d", ((long) totalKB) / (1024L * 1024L)));
            dataTransferred.append(" GB");
        }

        return dataTransferred.toString();
    }

    /**
     * Returns a status report for the batcher handler
     *
     * @return status item with batcher handler attributes
     *
     */
    @Override
    public threadMonitorStatusItem getStatusReport() {
        threadMonitorStatusItem itemStatus = new threadMonitorStatusItem(itsConfig.Name);

        itemStatus.addItem("Description", itsConfig.Description);
        itemStatus.addItem("Files processed", itsTotalFilesProcessed);
        itemStatus.addItem("Data transferred (from source)", getDataTransferred(itsSourceTotalKiloBytesTransferred));
        itemStatus.addItem("Data transferred (to destination)", getDataTransferred(itsDestinationTotalKiloBytesTransferred));

        if (itsLastProcessTime != null) {
            itemStatus.addItem("Last Active", Util.dateToStr(itsLastProcessTime, "dd/MM/yyyy HH:mm:ss"));
        }

        if (itsCpuProcessStats != null) {
            synchronized (itsCpuProcessStats) {
                if (itsCpuProcessStats.getCPUTime() > 0) {
                    itemStatus.addItem("CPU time", Long.toString(itsCpuProcessStats.getCPUTime()) + " " + itsCpuProcessStats.getCPUTimeValue());
                }
            }
        }

        itemStatus.addItem("Delivery", itsDelivery);
        //add active value
        itemStatus.addItem("Status", this.getIsActive() ? "ACTIVE" : "INACTIVE");

        return itemStatus;
    }

    /**
     * Allows implementers to supply additional status items
     */
    @Override
    public List<AbstractMap.SimpleEntry> reportSupplementalConfiguration() {
        return new ArrayList<>();
    }

    /**
     * Returns polling interval value (fixed polling interval schedule).
     *
     * @return polling interval time in milliseconds
     *
     */
    private int getPollingInterval() {
        return itsPollingInterval;
    }

    /**
     * Returns the configured scheduling mode
     *
     * @return Scheduling Mode
     */
    @Override
    public String getSchedulingMode() {
        return itsSchedulingMode;
    }

    /**
     * Returns the CRON job schedule
     *
     * @return Cron schedule value
     */
    @Override
    public String getCronJobSchedule() {
        return itsCronJobSchedule;
    }

    /**
     * Returns polling fail wait interval value (fixed polling interval
     * schedule).
     *
     * @return polling exception wait interval time in milliseconds
     *
     */
    @Override
    public int getFailWaitInterval() {
        return itsFailWaitInterval;
    }

    /**
     * Returns file processing interval value (fixed file operation interval).
     *
     * @return file operation interval time in milliseconds
     *
     */
    private int getPauseInterval() {
        return itsPauseInterval;
    }

    /**
     * Returns file transfer bandwidth throttle value (bytes/second)
     *
     * @return throttle value or 0 if not enforced
     *
     */
    private int getTrottleBytesPerSecond() {
        return itsTrottleBytesPerSecond;
    }

    /**
     * Returns source directory processing limit
     *
     * @return limit value or 0 if not enforced
     *
     */
    private int getProcessLimitFiles() {
        return itsProcessLimitFiles;
    }

    /**
     * Returns source directory processing order
     *
     * @return source directory processing order
     *
     */
    private String getProcessOrder() {
        return itsProcessOrder;
    }

    /**
     * Returns directory recurse flag value. If true, the source directory and
     * all sub-directories will be processed
     *
     * @return true if processing is to include sub-directories recursively
     *
     */
    protected boolean getDirectoryRecurse() {
        return itsDirectoryRecurse;
    }

    /**
     * Returns holding directory value. Used to store files prior to
     * processing.
     *
     * @return holding directory
     *
     */
    protected String getHoldingDir() {
        return itsHoldingDir;
    }

    /**
     * Indication of if the integrity of downloaded source files are to be
     * checked against the source file to ensure the downloaded file is valid
     *
     * @return true if processed source file data is to be tested
     *
     */
    protected boolean getCheckFileIntegrity() {
        return itsCheckFileIntegrity;
    }

    /**
     * Returns destination directory value.
     *
     * @param theSubDir Optional sub directory to add to destination
     *
     * @return directory depending on sub directory setting
     *
     */
    protected List<String> getDestinationDir(String theSubDir) {
        List<String> destDirList = new ArrayList<>();

        // Several destinations can be given, separated by commas. The sub-directory is appended to
        // each one, adding the separator only if the entry does not already end with it.
        for (String dir : Util.getColumns(itsDestinationDir, ',')) {
            String destinationDir = dir;

            if (!Util.isBlank(theSubDir)) {
                if (dir.endsWith(Character.toString(itsDestinationSeparator))) {
                    destinationDir = dir + theSubDir;
                } else {
                    destinationDir = dir + itsDestinationSeparator + theSubDir;
                }
            }

            destDirList.add(destinationDir);
        }

        return destDirList;
    }

    /**
     * Returns source directory value.
     *
     * @return source directory
     *
     */
    protected String getSourceDir() {
        return itsSourceDir;
    }

    /**
     * Returns source directory value.
     *
     * @param theSourceDir Current source directory being processed
     *
     * @param theSubDir Optional sub directory to add to source
     *
     * @return directory depending on sub directory setting
     *
     */
    protected String getSourceDir(String theSourceDir, String theSubDir) {
        if (Util.isBlank(theSubDir)) {
            return theSourceDir;
        } else {
            if (theSourceDir.endsWith(Character.toString(itsSourceSeparator))) {
                return theSourceDir + theSubDir;
            } else {
                return theSourceDir + itsSourceSeparator + theSubDir;
            }
        }
    }

    /**
     * Indicates if the Batcher is configured to receive data slots from a
     * message bus event stream as the source for download
     *
     * @return flag indicating event based source (true)
     */
    @Override
    public boolean getDataSourceIsEventBased() {
        return this.getSchedulingMode().equalsIgnoreCase("EVENT");
    }

    /**
     * Optional message bus event data source (if implemented, this is the
     * message bus queue that provides event triggered messages
     * indicating that data is available in the configured source)
     *
     * @return event data source; otherwise NULL is returned
     */
    @Override
    public String getEventDataSource() {
        return itsEventDataSource;
    }

    /**
     * Optional binding to use to source events for the event data-source
     *
     * @return binding routing key for event data source if implemented
     */
    @Override
    public String getEventDataSourceBinding() {
        return itsEventDataSourceBinding;
    }

    /**
     * Returns the event consumer ID
     *
     * @return Event consumer ID to use in a durable consumer, or NULL if not a
     * durable consumer
     */
    @Override
    public String getEventConsumerId() {
        if (this.getSchedulingMode().equalsIgnoreCase("EVENT")) {
            return Util.isBlank(getDescription(), "Thread ID [" + itsId + "]");
        } else {
            return null;
        }
    }

    /**
     * Indication that the batcher worker has shutdown (that worker has done
     * final processing, and can safely be deleted)
     *
     * @return true if shutdown, false if still running
     *
     */
    @Override
    public boolean getIsShutdown() {
        // Running as a thread, shutdown is reported once run() has left its loop. When cycles are
        // scheduled from outside, it is reported whenever no cycle is in progress.
        if (itsIsRunningInThread) {
            return !itsIsReady;
        } else {
            return !itsIsProcessing;
        }
    }

    /**
     * Requests that the batcher worker stop, that it perform shutdown
     *
     */
    @Override
    public void stop() {
        itsIsRunning = false;
    }

    /**
     * Returns the active state of the batcher handler; the worker needs to be
     * externally started (via external scheduling, etc) and continue to process
     * in this state (i.e. polling process is still in control even if the
     * worker thread is stopped)
     *
     * @return true if active
     *
     */
    @Override
    public boolean getIsActive() {
        return itsIsActive;
    }

    /**
     * Sets the active state of the batcher handler.
     *
     * @param theRequest Active state of the batcher handler to set to
     *
     */
    @Override
    public void setIsActive(boolean theRequest) {
        this.itsIsActive = theRequest;
    }

    /**
     * Returns any translator instance that should be used to transform the
     * source file prior to delivery to destination. The first translator
     * instance that is found that per the include mask will be returned.
     *
     * @param theFile Source file
     *
     * @return Configured translator instance for the file
     *
     */
    private pdrBatcherHandlerConfigTranslator getFileTranslator(fsFileInfo theFile) {
        pdrBatcherHandlerConfigTranslator translator = null;

        //check to see if file matches any of the configured translation rules
        if (theFile != null) {
            if (itsFileTranslators != null) {
                for (pdrBatcherHandlerConfigTranslator config : itsFileTranslators) {
                    if (Util.wildCardMatch(config.IncludeFileMask, theFile.getFilename())) {
                        translator = config;
                        break;
                    }
                }
            }
        }

        return translator;
    }

    /**
     * Returns any acknowledge translator instance that should be used to
     * transform the received source acknowledge prior to delivery to
     * destination.The first translator instance that is found that per the
     * include mask will be returned.
     *
     * @param theAckFile Source acknowledgement file
     *
     * @return Configured acknowledge translator instance for the file
     *
     */
    private pdrBatcherHandlerConfigTranslator getAckTranslator(fsFileInfo theAckFile) {
        pdrBatcherHandlerConfigTranslator translator = null;

        //check to see if ack matches any of the configured translation rules
        if (theAckFile != null) {
            if (itsSourceAckTranslators != null) {
                for (pdrBatcherHandlerConfigTranslator config : itsSourceAckTranslators) {
                    if (Util.wildCardMatch(config.IncludeFileMask, theAckFile.getFilename())) {
                        translator = config;
                        break;
                    }
                }
            }
        }

        return translator;
    }

    /**
     * Downloads file data from the source to a temporary holding file within a
     * thread directory.
     *
     * @param theConnection Source connection
     *
     * @param theFile File in source directory to download
     *
     * @return temporary download file
     *
     * @throws an Exception if download error occurs
     *
     */
    private fsFileInfo getSourceFile(fsConnectionInt theConnection, fsFileInfo theFile) throws Exception {
        theFile.addAPIHeaderValues(getSourceAPIHeaderValues());

        theFile.setDirectory(FileNameTokenResolver.process(theFile.getDirectory(), theFile));

        theFile.addAckAPIHeaderValues(this.itsSourceAckAPIHeaderValues);

        pdrBatcherHandlerDownloadFile download = new pdrBatcherHandlerDownloadFile(getHoldingDir(), itsCheckFileIntegrity);

        return download.getSourceFile(theConnection, theFile, itsId, "source", itsSourceFilenameMask);
    }

    /**
     * Applies any configured file translation to the downloaded file, returning
     * the output of that process. If a configured translation invalidates a
     * file, then an empty list is returned.
     *
     * @param theFile Downloaded source file
     *
     * @return Translated file, or NULL or empty list if file has been invalidated
     *
     * @throws an ApplicationException if processing error
     *
     */
    private List<fsFileInfo> transformSourceFile(fsFileInfo theFile) throws Exception {
        List<fsFileInfo> fileList = pdrFileTranslationUtil.transformSourceFile(theFile, getFileTranslator(theFile), itsHoldingDir, itsId);

        for (fsFileInfo file : fileList) {
            file.addAPIHeaderValues(itsDestinationAPIHeaderValues);
            file.processFilenameMask(itsSourceFilenameMask);
        }

        //add API response codes to files if configured
        for (fsFileInfo file : fileList) {
            fsEventData eventData = file.getEventData();
            if (eventData == null) {
                eventData = new fsEventData();
                file.setEventData(eventData);
            }

            eventData.setAPIBusinessResponseCodes(itsAPIBusinessResponseCodeList);
        }

        return fileList;
    }

    /**
     * Applies any configured ack translation to the downloaded ack file,
     * returning the output of that process. If a configured translation
     * invalidates a file, then an empty list is returned.
     *
     * @param theAckFile Downloaded source acknowledgement file
     *
     * @return Translated file, or NULL or empty list if file has been invalidated
     *
     * @throws an ApplicationException if processing error
     *
     */
    private List<fsFileInfo> transformAckFile(fsFileInfo theAckFile) throws ApplicationException {
        List<fsFileInfo> fileList = pdrFileTranslationUtil.transformSourceFile(theAckFile, getAckTranslator(theAckFile), itsHoldingDir, itsId);
        return fileList;
    }

    /**
     * Derives values from file attributes for reports.
     *
     * @param theFile File source
     *
     * @param pr Performance record to populate
     *
     */
    private void deriveParametersFromFile(fsFileInfo theFile, pdrPerformanceRec pr) {
        String fileId = null;
        String confidentiality = null;

        //set transaction metadata
        pr.setTransactionMetaData(theFile.getTransactionMetaData());

        //derive identifier from file
        String[] tokens = theFile.getName().split("_");
        // Names without an underscore produce no file id or confidentiality. Names matching the
        // int report pattern take the id from the pattern, for example "x_int123a_v2_1~z" gives
        // "INT123A", and the text before "~" in the last token decides PUBLIC.
        if (tokens.length > 1) {
            Matcher m = gasIntReportRegexPattern.matcher(theFile.getName());

            if (m.matches()) {
                String reportNo = m.group("IntReportNo").toUpperCase();
                confidentiality = tokens[tokens.length - 1].split("~")[0].equalsIgnoreCase("1") ? "PUBLIC" : "PRIVATE";
                pr.setFileId(reportNo);
                pr.setConfidentiality(confidentiality);
            } else {

                StringBuilder id = new StringBuilder();

                //fixup ID if used in GSB file naming;
                //this may be prefixed by the public indicator, exclude this token if present
                confidentiality = tokens[0].equalsIgnoreCase("PUBLIC") ? "PUBLIC" : "PRIVATE";

                //use concatenated string of all non integer tokens (ignore version, etc)
                for (int i = 1; i < tokens.length; i++) {
                    if (Util.isInteger(tokens[i])) {
                        break;
                    } else {
                        if (id.length() > 0) {
                            id.append("_");
                        }
                        id.append(tokens[i]);
                    }
                }

                if (id.length() > 0) {
                    fileId = id.toString();
                }

                // An id already set on the record is kept, so a translated record that copied its
                // parent's id keeps it.
                if (Util.isBlank(pr.getFileId())) {
                    pr.setFileId(fileId);
                }

                pr.setConfidentiality(confidentiality);
            }
        }

    }

    /**
     * Returns a data source configured file filter
     *
     * @return File filter
     */
    protected fsConnectionFileFilter getFileFilter() {

        String directoryListFileMask = null;

        //server side listing mask is only applied when not recursing directories
        if (!itsDirectoryRecurse && itsFileMaskSpec != null) {
            directoryListFileMask = itsFileMaskSpec.getDirectoryListFileMask();
        }

        fsConnectionFileFilter fileFilter = new fsConnectionFileFilter();
        fileFilter.setServerDirectoryListingFileMask(directoryListFileMask);
        fileFilter.setOutputFilenameMask(itsDestinationFilenameMask);

        fileFilter.setAPIHeaderValues(itsSourceAPIHeaderValues);
        fileFilter.setDirListAPIHeaderValues(itsSourceDirListAPIHeaderValues);
        fileFilter.setAckAPIHeaderValues(itsSourceAckAPIHeaderValues);

        return fileFilter;
    }

    /**
     * Returns connection and directory configured source list
     *
     * @param theConnection Source connection
     *
     * @param theSourceDir Source directory
     *
     * @return a map of configured files in the source directory
     *
     * @throws an ApplicationException if poll error
     */
    protected Map<String, fsFileInfo> pollSourceConnection(fsConnectionInt theConnection, String theSourceDir) throws Exception {
        return theConnection.listFiles(theSourceDir, getFileFilter(), getEventConsumerId());
    }

    /**
     * Returns connection, directory and file name mask configured source list
     * for the connection and directory
     *
     * @param theConnection Source connection
     *
     * @param theSourceDir Source directory
     *
     * @return a map containing a list of configured files in the source
     * directory
     *
     * @throws an ApplicationException if poll error
     *
     */
    private Map<String, fsFileInfo> pollSourceMap(fsConnectionInt theConnection, String theSourceDir) throws Exception {
        Map<String, fsFileInfo> fileMap = new HashMap<>();

        Map<String, fsFileInfo> fileList = pollSourceConnection(theConnection, theSourceDir);

        //poll files from source
        if (fileList != null) {

            for (fsFileInfo file : fileList.values()) {
                //identify file to process
                if (file.isDirectory()) {
                    // Directories are kept only when recursing, and they are not checked against
                    // the file mask or the size limits.
                    if (itsDirectoryRecurse) {
                        fileMap.put(file.getFilename(), file);
                    }
                } else {
                    //avoid processing non matching files
                    boolean match = itsFileMaskSpec.checkFileMask(file.getFilename());

                    //check that file size is above configured minimum (if configured)
                    boolean validMinSize = false;

                    // Listings that carry no size attribute let the file through rather than
                    // dropping everything; a warning is logged for each such file.
                    if (itsMinFileSizeBytes < 0) {
                        validMinSize = true;
                    } else {
                        if (file.getSize() == null) {
                            validMinSize = true; //assume ok, not all protocols support file attributes
                            Util_Logger.warning(logger, "Data source ["
                                    + theConnection.getDataSourceId() + "] does not support file size attributes, ignoring thread minimum size threshold");
                        } else {
                            // The minimum is exclusive: a file of exactly MinFileSizeBytes is
                            // skipped. A negative value turns the check off, while 0 still rejects
                            // empty files.
                            if (file.getSize() > itsMinFileSizeBytes) {
                                validMinSize = true;
                            } else {
                                Util_Logger.debug(logger, "Skipping file "
                                        + file.getFilename() + ", size = " + file.getSize() + " bytes, minimum size > " + itsMinFileSizeBytes + " bytes");
                            }
                        }
                    }

                    //check that file size is below configured maximum (if configured)
                    boolean validMaxSize = false;

                    if (itsMaxFileSizeKB < 0) {
                        validMaxSize = true;
                    } else {
                        if (file.getSize() == null) {
                            validMaxSize = true; //assume ok, not all protocols support file attributes
                            Util_Logger.warning(logger, "Data source ["
                                    + theConnection.getDataSourceId() + "] does not support file size attributes, ignoring thread maximum size threshold");
                        } else {
                            // The maximum is given in kB and compared in bytes, with the limit
                            // itself allowed. For example, 10 kB accepts a file of up to 10240
                            // bytes. The multiplication is int arithmetic.
                            if (file.getSize() <= (itsMaxFileSizeKB * 1024)) {
                                validMaxSize = true;
                            } else {
                                Util_Logger.debug(logger, "Skipping file "
                                        + file.getFilename() + ", size = " + file.getSize() + " bytes, maximum size <= " + itsMaxFileSizeKB + " kB");
                            }
                        }
                    }

                    if (match && validMinSize && validMaxSize) {
                        fileMap.put(file.getFilename(), file);
                    }
                }
            }
        }

        return fileMap;
    }

    /**
     * Returns a list source directory entries (files) for a specified source
     * directory.
     *
     * @param theConnection Source connection
     *
     * @param theSourceDir Source directory
     *
     * @return a list of configured files in the source directory
     *
     * @throws an ApplicationException if poll error
     *
     */
    protected List<fsFileInfo> pollSource(fsConnectionInt theConnection, String theSourceBaseDir, String theSourceDir) throws Exception {
        List<fsFileInfo> configuredFileList = new ArrayList<>(pollSourceMap(theConnection, theSourceDir).values());

        //apply file sort order if specified
        fsFileComparatorInt comparator = fsFileComparatorManager.getInstance().getComparator(getProcessOrder());
        // Timestamp-based orders are only applied when the source reports file timestamps;
        // otherwise the list stays in the map's iteration order and only a warning is logged.
        // Other orders always sort.
        if (comparator.requiresTimestamp()) {
            if (theConnection.supportsFileTimestamps()) {
                Collections.sort(configuredFileList, comparator);
            } else {
                Util_Logger.warning(logger, "Sort order of " + getProcessOrder() + " not supported in source " + theConnection.getDataSourceId());
            }
        } else {
            Collections.sort(configuredFileList, comparator);
        }

        return configuredFileList;
    }

    /**
     * Set file process status to successful
     *
     * @param theFile File source
     *
     */
    protected void fileProcessSuccess(fsFileInfo theFile) {
        theFile.setCompleted(true);

        if (itsActivityMonitor) {
            itsParent.updateLastBusyTime(this.getDataSourceId());
        }

        itsLastProcessTime = new Date();

        if (itsFileEventHandler != null) {
            try {
                itsFileEventHandler.fileProcess(theFile.getFilename());
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error calling batcher event handler: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Inform batcher handler that file has been successfully processed to
     * target
     *
     */
    private void fileProcessTargetSuccess(String theFilename, String theDir) {
        if (itsFileEventHandler != null) {
            try {
                itsFileEventHandler.fileProcessToTarget(theFilename, theDir);
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error calling batcher targetted event handler: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Helper method to process a file as a directory by delegating
     * processing to the pollAndProcessDirectory method (if directory
     * processing is enabled).
     *
     * @param theSourceConnection Source connection
     *
     * @param theSourceBaseDir Current base source directory being processed
     *
     * @param theSourceDir Current source directory being processed
     *
     * @param theFile File to process
     *
     * @return number of files processed
     *
     * @throws an ApplicationException if processing error occurs
     *
     */
    private int processSingleDirectory(fsConnectionInt theSourceConnection, String theSourceBaseDir, String theSourceDir, fsFileInfo theFile, List<String> theDestinationDir)
            throws ApplicationException {
        int totalFilesProcessed = 0;

        if (theFile.isDirectory() && this.getDirectoryRecurse()) {
            List<String> newDestDir = new ArrayList<>();

            // Recursion always joins paths with '/', whatever separator was detected for the
            // configured directories.
            String newSourceDir = theSourceDir + "/" + theFile.getFilename();
            for (String destDir : theDestinationDir) {
                // Destination paths follow the sub-directory only when SubDirListDest is set;
                // otherwise every nested file goes to the same destinations.
                if (itsSubDirListDest) {
                    destDir = destDir + "/" + theFile.getFilename();
                }
                newDestDir.add(destDir);
            }

            totalFilesProcessed = pollAndProcessDirectory(theSourceBaseDir, newSourceDir, newDestDir, theSourceConnection);
        }

        return totalFilesProcessed;
    }

    /**
     * Helper method to process a single file, performing processing of an
     * individual file on behalf of the pollAndProcessDirectory method.
     *
     * @param theSourceConnection Source connection
     *
     * @param theSourceBaseDir Current base source directory being processed
     *
     * @param theSourceDir Current source directory being processed
     *
     * @param theFile File to process
     *
     * @param theDestinationConnection Destination connection
     *
     * @param theDestinationDir Destination directory
     *
     * @param theDestinationListing Destination directory content listing
     *
     * @return true if the file was processed
     *
     * @throws an ApplicationException if processing error occurs
     *
     */
    @SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "this.itsTotalFilesProcessed only ever incremented by a single thread, but read by other threads")
    private boolean processSingleFile(fsConnectionInt theSourceConnection,
            String theSourceBaseDir,
            String theSourceDir,
            fsFileInfo theFile,
            fsConnectionInt theDestinationConnection,
            List<String> theDestinationDir,
            List<Map<String, fsFileInfo>> theDestinationListing) throws ApplicationException {

        boolean success = false;

        LockManager lockManager = LockManager.getInstance();

        try {
            // addTask gates each file by its unique id, so a file already being handled elsewhere
            // is skipped for this cycle and success stays false. The id is removed in the finally
            // block below, so it is released on every exit path.
            if (lockManager.addTask(theFile.getUniqueId())) {
                try {
                    if (theSourceConnection.exists(theFile)) {
                        if (!theFile.isCompleted()) {
                            theSourceConnection.lockFile(theFile);

                            // The source lock is taken first and canProcessLockCheck then decides
                            // whether to go on; if it returns false, nothing is downloaded,
                            // delivered or archived.
                            if (theFile.canProcessLockCheck()) {
                                Date startDate = new Date();

                                fsFileInfo sourceFile = null;
                                List<fsFileInfo> processFile = null;
                                fsProcessStatus processStatus = null;

                                theFile.processFilenameMask(itsSourceFilenameMask);

                                // Each valid destination directory is handled in order. isFirst
                                // and isLast let subclasses act once per file, for example listing
                                // checks on the first pass or cleanup on the last, even with
                                // several destinations.
                                for (int destinationDirIndex = 0; destinationDirIndex < theDestinationDir.size(); destinationDirIndex++) {
                                    boolean isFirst = (destinationDirIndex == 0);
                                    boolean isLast = (destinationDirIndex == (theDestinationDir.size() - 1));

                                    String destDir = theDestinationDir.get(destinationDirIndex);
                                    String destSubDir = destDir;

                                    //check for destination wild card file mask specification
                                    if ((theFile.getEventData() != null) && (theFile.getEventData().getEventParameters() != null)) {
                                        destSubDir = FileNameTokenResolver.process(destDir, theFile.getEventData().getEventParameters());
                                    }

                                    Map<String, fsFileInfo> destinationListing = null;

                                    if (this.requiresDestinationDirectoryListing()) {
                                        destinationListing = theDestinationListing.get(destinationDirIndex);
                                    }

                                    //check that this is an actionable file
                                    if (processFileCheck(theFile, destinationListing, isFirst)) {
                                        //increment attempt process counter for file
                                        theFile.incrementProcessAttempts();

                                        //download source file rather than sending file directly
                                        if (downloadSourceFile()) {
                                            //only download file once when there is multiple destination directories
                                            if (sourceFile == null) {
                                                sourceFile = this.getSourceFile(theSourceConnection, theFile);
                                            }
                                        } else {
                                            // When the subclass does not download, the source
                                            // entry itself goes to the translator. Size totals
                                            // then use whatever size the source listing reported.
                                            sourceFile = theFile;
                                        }

                                        if (sourceFile != null) {
                                            //only transform files once when there is multiple destination directories
                                            if (processFile == null) {
                                                processFile = transformSourceFile(sourceFile);
                                            }

                                            //proceed per translation response conditions
                                            boolean transformSuccess = false;
                                            // A null result from translation means the file was
                                            // invalidated. An empty list leaves transformSuccess
                                            // true, so this destination counts as delivered even
                                            // though no action ran.
                                            if (processFile != null) {
                                                //sucessfully translated
                                                transformSuccess = true;

                                                //may be multiple files per transform
                                                for (fsFileInfo file : processFile) {
                                                    processStatus = processSingleFileAction(theSourceConnection,
                                                            theFile,
                                                            file,
                                                            theSourceDir,
                                                            theDestinationConnection,
                                                            FileNameTokenResolver.process(destSubDir, theFile),
                                                            destinationListing,
                                                            isFirst,
                                                            isLast);

                                                    // A file that produces several outputs counts as
                                                    // delivered only if every output's action succeeds.
                                                    // A single failure stops the target notification for
                                                    // this destination.
                                                    transformSuccess &= processStatus.getProcessStatus();
                                                }
                                            }

                                            //file has now been delivered to a single destination
                                            if (transformSuccess) {
                                                //notify activity
                                                fileProcessTargetSuccess(sourceFile.getFilename(), destSubDir);

                                                // success is never reset to false, so delivery to
                                                // any one destination is enough to archive or delete
                                                // the source and update the counters.
                                                success = true;
                                            }
                                        }
                                    }
                                }

                                //deliver ack file to source (if defined)
                                if ((success) && (processStatus != null)) {
                                    fsFileInfo ack = processStatus.getAcknowledgementResponse();

                                    if (ack != null) {
                                        //add property to event information we are transferring with the ack file
                                        ack.addEventParameter("process_status", Boolean.toString(processStatus.getProcessStatus()));

                                        String sourceAckDir;

                                        List<fsFileInfo> ackFiles = transformAckFile(processStatus.getAcknowledgementResponse());
                                        for (fsFileInfo ackFile : ackFiles) {
                                            sourceAckDir = FileNameTokenResolver.process(itsSourceAckDir, ackFile);

                                            Util_Logger.info(logger, "Archiving acknowledgement file [" + ackFile.getFilename() + "] to " + sourceAckDir);

                                            theSourceConnection.putFile(ackFile, sourceAckDir, true, null);
                                        }
                                    }
                                }

                                //delete holding file
                                FileUtilities.deleteFile(this.getHoldingDir() + "/" + theFile.getFilename());

                                //archive or delete source file
                                if (success) {
                                    itsTotalFilesProcessed++;

                                    // A file whose listing carries no size adds nothing to the
                                    // totals. Sizes are in bytes and converted to kB; for
                                    // example, a 3072-byte file adds 3.0.
                                    double srcFileSize = (sourceFile.getSize() == null) ? 0.0 : sourceFile.getSize().longValue() / 1024.0;
                                    itsSourceTotalKiloBytesTransferred += srcFileSize;

                                    double destFileSize = 0.0;
                                    for (fsFileInfo fi : processFile) {
                                        if (fi.getSize() != null) {
                                            destFileSize += fi.getSize().longValue() / 1024.0;
                                        }
                                    }
                                    itsDestinationTotalKiloBytesTransferred += destFileSize;

                                    //update activity levels in fs manager so UI is up to date
                                    FilesystemManager.getInstance().updateReceiveActivity(itsDataSourceId, 1, srcFileSize);
                                    FilesystemManager.getInstance().updateSendActivity(itsDataDestinationId, processFile.size(), destFileSize);

                                    //archive or delete source file
                                    if (!Util.isBlank(this.itsSourceArchiveDir)) {
                                        try {
                                            //add the process status to the file event parameters
                                            if (processStatus != null) {
                                                theFile.addEventParameter("process_status", Boolean.toString(processStatus.getProcessStatus()));
                                            }

                                            String destinationArchiveDir = FileNameTokenResolver.process(this.itsSourceArchiveDir, theFile);

                                            //append any sub folder from the source directory to the archive
                                            if (theSourceDir.length() > theSourceBaseDir.length()) {
                                                destinationArchiveDir = destinationArchiveDir + theSourceDir.substring(theSourceBaseDir.length());
                                            }

                                            //create dir, if we are recursing a source
                                            //(use dir rather than full path)
                                            if (this.itsDirectoryRecurse) {
                                                theSourceConnection.makeDir(destinationArchiveDir);
                                            }

                                            //remove any existing file of the same name in the archive directory
                                            if (theSourceConnection.exists(destinationArchiveDir, theFile.getFilename())) {
                                                theSourceConnection.deleteFile(destinationArchiveDir, theFile.getFilename());
                                            }

                                            //release lock if supported
                                            if (theFile.processWithLock() && theFile.hasValidLock()) {
                                                theFile.releaseLock();
                                            }

                                            theSourceConnection.renameFile(theSourceDir, theFile.getFilename(), destinationArchiveDir, theFile.getFilename());
                                        } catch (FtpException ex) {
                                            // FTP reply 550 usually means another worker has
                                            // already moved or removed the file, so it is logged
                                            // only at debug level.
                                            if (ex.getReplyCode() == 550) //Requested action not taken. File unavailable (e.g., file not found, no access). Dont report error on 550
                                            {
                                                Util_Logger.debug(logger, "Detected FTP get file contention error: " + ex.getReplyCode() + ", " + ex.getMessage() + " in thread " + this.getId());
                                            } else {
                                                Util_Logger.warning(logger, "Detected problem with archive of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + ex.getMessage(), ex);
                                            }
                                        } catch (Exception e) {
                                            Util_Logger.warning(logger, "Detected problem with archive of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + e.getMessage(), e);
                                        }
                                    } else if (this.removeSourceFileAfterProcessing()) {
                                        //delete source file
                                        if (theSourceConnection.logOperations()) {
                                            Util_Logger.info(logger, "Now deleting " + theFile.getFilename() + " in thread " + getId());
                                        }

                                        try {
                                            theSourceConnection.deleteFile(theFile);
                                        } catch (FtpException ex) {
                                            if (ex.getReplyCode() == 550) //Requested action not taken. File unavailable (e.g., file not found, no access). Dont report error on 550
                                            {
                                                Util_Logger.debug(logger, "Detected FTP get file contention error: " + ex.getReplyCode() + ", " + ex.getMessage() + " in thread " + this.getId());
                                            } else {
                                                Util_Logger.warning(logger, "Detected problem with delete of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + ex.getMessage(), ex);
                                            }
                                        } catch (Exception e) {
                                            Util_Logger.warning(logger, "Detected problem with delete of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + e.getMessage(), e);
                                        }
                                    }

                                    Date endDate3 = new Date();
                                    long totalMs = endDate3.getTime() - startDate.getTime();

                                    boolean showTransform = false;
                                    if (processFile != null) {
                                        if (processFile.size() == 1) {
                                            // Translation output is reported only when it differs
                                            // from the source: a single output with a different
                                            // name, or more than one output.
                                            showTransform = !(processFile.get(0).getFilename().equalsIgnoreCase(theFile.getFilename()));
                                        } else if (processFile.size() > 1) {
                                            showTransform = true;
                                        }

                                        if (showTransform) {
                                            for (fsFileInfo file : processFile) {
                                                Util_Logger.info(logger, "Delivered transformed file [" + file.getFilename() + "] to destination in thread " + getId());
                                            }
                                        }
                                    }

                                    Util_Logger.info(logger, "Completed processing of " + theFile.getFilename() + " [" + sourceFile.getSize() + " bytes, " + totalMs + " ms]" + " in thread " + getId());
                                    fileProcessSuccess(theFile);

                                    pdrPerformanceRec pr = new pdrPerformanceRec();

                                    pr.setDataSource(this.getDataSourceId());
                                    pr.setThreadId(Integer.toString(this.getId()));
                                    pr.setStartDate(startDate);
                                    pr.setEndDate(endDate3);

                                    if (!Util.isBlank(theFile.getExtension())) {
                                        // The extension and its dot are removed. For example,
                                        // "a_b.csv" with extension "csv" gives the name "a_b".
                                        pr.setFilename(theFile.getFilename().substring(0, theFile.getFilename().length() - theFile.getExtension().length() - 1));
                                        pr.setFileExtension(theFile.getExtension());
                                    } else {
                                        pr.setFilename(theFile.getFilename());
                                    }

                                    deriveParametersFromFile(theFile, pr);

                                    //set file size metrics
                                    pr.setJobType(itsJobType);
                                    pr.setJobSize((sourceFile.getSize() == null) ? 0 : sourceFile.getSize());
                                    pr.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);

                                    if (theFile.getModifiedDateExact()) {
                                        pr.setContentCreationDate(theFile.getModifiedDate());
                                    }
                                    pr.setEventReceivedDate(theFile.getEventReceivedDate());

                                    //build monitor primary element tracking tags
                                    String parentId = Util.dateToStr(startDate, "yyyyMMddHHmmssSSS");
                                    pr.setProcessElementId(Util.dateToStr(startDate, parentId + "-0")); //reserve 0 for the primary file

                                    pdrMonitorManager.getInstance().addRecord(pr);

                                    //report the processing of translated files if requested
                                    if (this.itsReportTranslatorProcessChain) {

                                        //report on the processing chain if the translation produced different files
                                        if (showTransform) {
                                            int elementCount = 1;
                                            for (fsFileInfo file : processFile) {
                                                // Each translated record starts as a deep copy of
                                                // the primary record, so changes to the copy's
                                                // fields do not affect the record already added.
                                                pdrPerformanceRec translatedPr = ObjectUtilities.deepClone(pr);

                                                translatedPr.setFilename(file.getName());
                                                translatedPr.setFileExtension(file.getExtension());
                                                translatedPr.setJobSize((file.getSize() == null) ? 0 : file.getSize());

                                                //add tracking parameters
                                                translatedPr.setProcessElementId(parentId + "-" + elementCount++);
                                                translatedPr.setProcessElementParentId(pr.getProcessElementId());

                                                //corrrections
                                                translatedPr.setConfidentiality(pr.getConfidentiality());
                                                deriveParametersFromFile(file, translatedPr);

                                                pdrMonitorManager.getInstance().addRecord(translatedPr);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    //cleanup queue on error
                    theSourceConnection.releaseFileLock(theFile);
                    lockManager.deleteTask(theFile.getUniqueId());

                    Util_Logger.error(logger, "Detected error processing file " + theFile.getFilename() + " in thread ID " + this.getId(), e);
                } finally {
                    //we always need to release lock
                    theSourceConnection.releaseFileLock(theFile);
                    lockManager.deleteTask(theFile.getUniqueId());
                }

                //pause writing to destination
                try {
                    // The pause is applied only after a successful delivery, which spaces out
                    // writes to the destination. Failed files move on to the next file at once.
                    if (success) {
                        Thread.sleep(this.getPauseInterval());
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Detected problem consuming files from " + theSourceDir + " in thread ID " + this.getId() + ": " + e.getMessage(), e);
        }

        return success;
    }

    /**
     * Escapes a value for use within a quoted XML attribute.
     */
    private static String escapeXmlAttribute(String theValue) {
        if (theValue == null) {
            return null;
        }
        return theValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    /**
     * Generates a listing file in the destination directory format.
     *
     * @param theDestinationConnection Destination connection
     *
     * @param theDestinationDir Destination directory
     *
     */
    private void writeDirectoryListingFile(fsConnectionInt theDestinationConnection, List<String> theDestinationDir) throws Exception {
        if (!Util.isBlank(itsDestinationDirListingFile)) {
            for (String destDir : theDestinationDir) {
                //read the contents of the directory
                Map<String, fsFileInfo> dir = theDestinationConnection.listFiles(destDir, null, null);

                //write the directory list to a file
                FileWriter writer = null;
                PrintWriter out = null;

                File tempDir = new File(getHoldingDir() + "/" + getId() + "/");
                // Each handler id has its own folder under the holding directory, so listings from
                // different handlers do not overwrite one another.
                if (tempDir.mkdirs()) {
                    Util_Logger.debug(logger, "Created folder " + tempDir.getPath());
                }

                try {
                    File listingFile = new File(tempDir, itsDestinationDirListingFile);
                    FileUtilities.deleteFile(listingFile);

                    //writing listing to file
                    writer = new FileWriter(listingFile);
                    out = new PrintWriter(writer);

                    if (itsDestinationDirListingFile.toLowerCase().endsWith(".xml")) {
                        //write xml header
                        SimpleDateFormat xmlDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        out.print("<FILES modified='");
                        out.print(xmlDate.format(new Date()));
                        out.println("'>");

                        for (fsFileInfo fileInfo : dir.values()) {
                            if (!fileInfo.isDirectory()) {
                                out.print("<FILE name='");
                                out.print(escapeXmlAttribute(fileInfo.getFilename()));
                                out.print("' modified='");
                                out.print(xmlDate.format(fileInfo.getModifiedDate()));
                                out.println("'/>");
                            }
                        }
                        out.println("</FILES>");
                    } else {
                        for (fsFileInfo fileInfo : dir.values()) {
                            if (!fileInfo.isDirectory()) {
                                out.println(fileInfo.getFilename());
                            }
                        }
                    }

                    out.flush();
                    writer.flush();
                    out.close();
                    writer.close();

                    //now upload directory listing to destination
                    theDestinationConnection.putFile(new fsFileInfo(listingFile), destDir, true, null);
                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, "Detected problem writing directory listing file for " + destDir + " in thread ID " + this.getId() + ": " + e.getMessage(), e);
                } finally {
                    try {
                        // If the FileWriter constructor threw, out and writer are null here, and
                        // the resulting exceptions are swallowed.
                        out.close();
                    } catch (Exception e) {
                    }
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Processes files from the source directory to all destination
     * directories. Returns a count of files processed. Implementation of the
     * publish type operation.
     *
     * @param theSourceConnection Source connection
     *
     * @param theSourceBaseDir Base source directory being processed
     *
     * @param theSourceDir Source directory being processed
     *
     * @param theDestinationDir List of one or more destination directories
     *
     * @return total files processed
     *
     * @throws an ApplicationException if processing error occurs
     *
     */
    private int pollAndProcessDirectory(String theSourceBaseDir, String theSourceDir, List<String> theDestinationDir, fsConnectionInt theSourceConnection) throws ApplicationException {
        fsConnectionInt destinationConnection;
        int totalFilesProcessed = 0;
        boolean processNow = true;
        List<fsFileInfo> sourceFileList;
        List<Map<String, fsFileInfo>> destinationFileList;
        List<String> validDestinationDirectories;

        try {
            Util_Logger.debug(logger, "Commencing poll cycle in thread " + getId());
            startPollCycleDirectory(theSourceDir);

            // This loop runs once per call, since processNow is set to false at the start of each
            // pass. Both of the limit checks below also set it to false, so the "repolling"
            // message only appears if processNow is still true after the loop.
            while (processNow && getIsRunning()) {
                processNow = false;

                sourceFileList = pollSource(theSourceConnection, theSourceBaseDir, theSourceDir);
                // The subclass receives the listing before the null check. pollSource never
                // returns null, so the error branch below does not trigger from that call.
                this.preProcessSourceDirList(theSourceDir, sourceFileList);

                if (sourceFileList == null) {
                    Util_Logger.error(logger, "Detected network problem accessing " + theSourceDir + " in thread ID " + this.getId(), null);
                } else {
                    Util_Logger.debug(logger, "Processing directory listing in thread " + getId());
                    //avoid displaying empty log entries
                    if (sourceFileList.size() > 0) {
                        if (logDirectoryEntry()) {
                            logStart(theSourceDir, theDestinationDir);
                        }

                        destinationConnection = null;
                        try {
                            Util_Logger.debug(logger, "Waiting for data source connection from pool in thread " + getId());
                            destinationConnection = getDestinationConnection();
                            Util_Logger.debug(logger, "Got data connection from pool in thread " + getId());

                            //change directory on the source (to allow setting of transfer details)
                            theSourceConnection.changeDir(theSourceDir);

                            //check to see if destination directories exist
                            validDestinationDirectories = new ArrayList<>();

                            if (theDestinationDir != null) {
                                for (String destDir : theDestinationDir) {
                                    boolean exists = false;
                                    try {
                                        //bypass exists check if using event parameters to decide what directories to write to
                                        if (destDir.contains("{") && destDir.contains("}")) {
                                            Util_Logger.debug(logger, "Skipping existance check for [" + destDir + "] as it contains file based parameters");
                                            exists = true;
                                        } else {
                                            destinationConnection.changeDir(destDir);
                                            exists = true;
                                        }
                                    } catch (Exception e) {
                                        // A missing destination is created only when
                                        // DirectoryCreate is set. Otherwise the directory is left
                                        // out of this cycle, and the other destinations are still
                                        // processed.
                                        if (itsDirectoryCreate) {
                                            try {
                                                destinationConnection.makeDir(destDir);
                                                destinationConnection.changeDir(destDir);
                                                exists = true;
                                            } catch (Exception ie) {
                                                Util_Logger.warning(logger, "Error creating destination directory: " + ie.getMessage(), ie);
                                            }
                                        } else {
                                            if (itsDirectoryRecurse) {
                                                Util_Logger.warning(logger, "Skipping processing of directory " + theDestinationDir + " as not present in destination");
                                            } else {
                                                Util_Logger.error(logger, "Error destination directory " + theDestinationDir + " does not exist: " + e.getMessage(), e);
                                            }
                                        }
                                    }

                                    if (exists) {
                                        validDestinationDirectories.add(destDir);
                                    }
                                }
                            }

                            if (validDestinationDirectories.size() > 0) {
                                //build list of destination listings (avoid checks in processSingleFile, for the case
                                //where multiple files are in the source)
                                destinationFileList = new ArrayList<>();
                                // Listings are fetched once per cycle and stored in the same order
                                // as validDestinationDirectories. processSingleFile looks them up
                                // by that index, so the two lists must stay aligned.
                                if (this.requiresDestinationDirectoryListing()) {
                                    for (String destDir : validDestinationDirectories) {
                                        destinationFileList.add(destinationConnection.listFiles(destDir, null, null));
                                    }
                                }

                                //loop over and process source files according to destination directories
                                for (fsFileInfo file : sourceFileList) {
                                    if (getIsRunning()) {
                                        //seek and deliver all files that are not "directories" in configured path
                                        if (!file.isDirectory()) {
                                            if (processSingleFile(theSourceConnection, theSourceBaseDir, theSourceDir, file, destinationConnection, validDestinationDirectories,
                                                    destinationFileList)) {
                                                totalFilesProcessed++;
                                            }

                                            //bail if limit reached
                                            if (getProcessLimitFiles() > 0) {
                                                // The limit counts files across recursion:
                                                // sub-directory counts are added to the total, so
                                                // the whole tree shares a single cap.
                                                if (totalFilesProcessed >= getProcessLimitFiles()) {
                                                    processNow = false;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        break;
                                    }

                                }

                                //write directory listing file
                                try {
                                    writeDirectoryListingFile(destinationConnection, validDestinationDirectories);
                                } catch (Exception e) {
                                    Util_Logger.errorNoRaise(logger, "Detected problem writing directory listing file in thread ID " + this.getId() + ": " + e.getMessage(), e);
                                }

                                //release data source
                                freeDestinationConnection(destinationConnection);
                                // Clearing the reference stops the finally block from returning
                                // the same connection to the pool a second time.
                                destinationConnection = null;

                                //seek and process all sub-directories in the configured path
                                for (fsFileInfo file : sourceFileList) {
                                    if (getIsRunning()) {
                                        //process directory if enabled (delegates processing to this method as
                                        //required to support recursive directory processing)
                                        if (file.isDirectory()) {
                                            totalFilesProcessed += this.processSingleDirectory(theSourceConnection, theSourceBaseDir, theSourceDir, file, validDestinationDirectories);

                                            //bail if limit reached
                                            if (getProcessLimitFiles() > 0) {
                                                if (totalFilesProcessed >= getProcessLimitFiles()) {
                                                    processNow = false;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //emergency disconnect
                            try {
                                destinationConnection.disconnect();
                            } catch (Exception ie) {
                            }

                            // The interrupt flag is restored so that the wait or sleep in run()
                            // ends at once and the loop sees the stop request.
                            if (e instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            } else {
                                Util_Logger.error(logger, "Detected problem processing files from " + theSourceDir + " in thread ID " + this.getId() + ": " + e.getMessage(), e);
                            }
                        } finally {
                            //return data source
                            freeDestinationConnection(destinationConnection);
                        }
                    }
                }
            }

            //indicate if repoll of directory is required
            if (processNow) {
                Util_Logger.info(logger, "Reached file process limit of " + getProcessLimitFiles() + " files in thread " + getId() + ", repolling source directory");
            } else {
                Util_Logger.debug(logger, "Successfully completed file process in thread ID " + this.getId());
            }
        } catch (Exception e) {
            Util_Logger.error(logger, "Detected problem processing files from " + theSourceDir + " in thread ID " + this.getId() + ": " + e.getMessage(), e);
        }

        return totalFilesProcessed;
    }

    /**
     * Returns the data source id (so that data sources can be compared)
     *
     * @return data source id
     */
    @Override
    public String getDataSourceId() {
        return itsDataSourceId;
    }

    /**
     * Returns the data destination id (so that data sources can be compared
     * with data destinations)
     *
     * @return data destination id
     */
    public String getDataDestinationId() {
        return itsDataDestinationId;
    }

    /**
     * Returns the hub message API destination URL
     *
     * @return hub message API destination URL
     */
    public String getHubManagementAPIURL() {
        return itsHubManagementAPIURL;
    }

    /**
     * Returns the hub message API destination URL header values
     *
     * @return hub message API header values
     */
    public String getHubManagementAPIHeaderValues() {
        return itsHubManagementAPIHeaderValues;
    }

    /**
     * Returns the optional imported directory listing URL for data source, if
     * configured
     */
    public String getSourceDirListURL() {
        return itsSourceDirListURL;
    }

    /**
     * Returns the optional API header values for source retrieval configuration
     */
    public String getSourceAPIHeaderValues() {
        return itsSourceAPIHeaderValues;
    }

    /**
     * Returns the optional source subscriber acknowledgement directory (if
     * enabled, assumes that the subscriber will acknowledge the output files
     * and that these acks will be made to the specified location in the
     * subscriber file system)
     */
    public String getSourceAckDir() {
        return itsSourceAckDir;
    }

    /**
     * Returns the optional configured API header values for source
     * acknowledgement configuration
     */
    public String getSourceAckAPIHeaderValues() {
        return itsSourceAckAPIHeaderValues;
    }

    /**
     * Returns the optional configured source file name mask (used to override
     * default file names based on a meta data name values pattern)
     */
    public String getSourceFilenameMask() {
        return itsSourceFilenameMask;
    }

    /**
     * Returns a connection from the data source pool
     *
     * @return Data source connection
     *
     */
    protected fsConnectionInt getSourceConnection() {
        fsConnectionInt connection = itsDataSource.getConnection(itsDataSourceId);
        if (getTrottleBytesPerSecond() > 0) {
            connection.setBandwidthThrottle(getTrottleBytesPerSecond());
        }

        if (itsTransferBufferSize > 0) {
            connection.setTransferBufferSize(itsTransferBufferSize);
        }

        return connection;
    }

    /**
     * Free data source connection
     *
     * @param theConnection Data source connection
     *
     */
    protected void freeSourceConnection(fsConnectionInt theConnection) {
        if (theConnection != null) {
            itsDataSource.freeConnection(theConnection);
        }
    }

    /**
     * Returns a connection from the data destination pool
     *
     * @return Data destination connection
     *
     */
    protected fsConnectionInt getDestinationConnection() {
        fsConnectionInt connection = itsDataDestination.getConnection(itsDataDestinationId);
        if (getTrottleBytesPerSecond() > 0) {
            connection.setBandwidthThrottle(getTrottleBytesPerSecond());
        }

        if (itsTransferBufferSize > 0) {
            connection.setTransferBufferSize(itsTransferBufferSize);
        }

        return connection;
    }

    /**
     * Free data destination connection
     *
     * @param theConnection Data destination connection
     *
     */
    protected void freeDestinationConnection(fsConnectionInt theConnection) {
        if (theConnection != null) {
            itsDataDestination.freeConnection(theConnection);
        }
    }

    /**
     * Processes files from the source directory to all configured destinations.
     * Implementation of the subscribe type operation.
     *
     * @param theSourceBaseDir Base source directory being processed
     *
     * @param theSourceDir Current source directory being processed
     *
     * @param theSubDir Sub directory within the current source directory being
     * processed
     *
     * @throws an ApplicationException if processing error occurs
     *
     */
    private void pollAndProcessDirectory(String theSourceBaseDir, String theSourceDir, String theSubDir) throws ApplicationException {
        fsConnectionInt sourceConnection = null;
        try {
            //get data source connection from pool
            sourceConnection = this.getSourceConnection();

            String subSourceDir = getSourceDir(theSourceDir, theSubDir);

            if (itsSubDirListDest) {
                pollAndProcessDirectory(theSourceBaseDir, subSourceDir, getDestinationDir(theSubDir), sourceConnection);
            } else {
                pollAndProcessDirectory(theSourceBaseDir, subSourceDir, getDestinationDir(null), sourceConnection);
            }

        } catch (Exception e) {
            //emergency disconnect
            try {
                if (sourceConnection != null) {
                    sourceConnection.disconnect();
                }
            } catch (Exception ie) {
            }

            Util_Logger.error(logger, "Detected problem processing files from " + getSourceDir(theSourceDir, theSubDir) + " in thread ID " + this.getId() + ": " + e.getMessage(), e);
        } finally {
            //return data source
            this.freeSourceConnection(sourceConnection);
        }
    }

    /**
     * Resolve source directories to process
     */
    protected List<String> resolveSourceDirectories() throws Exception {
        return Util.getList(itsSourceDir, ',');
    }

    /**
     * Executes an iteration of the polling cycle for this instance.
     *
     * @throws an ApplicationException if processing error occurs
     *
     */
    @Override
    public void executeCycle() throws ApplicationException {
        try {
            if (getIsActive()) {
                if (getIsRunning()) {

                    //set process state
                    itsIsProcessing = true;

                    //process all source directories
                    for (String sourceDir : resolveSourceDirectories()) {
                        //avoid logging empty entries
                        if (!logDirectoryEntry()) {
                            Util_Logger.info(logger, "Commencing poll cycle of " + sourceDir + " in thread " + getId());
                        }

                        startPollCycle(sourceDir);
                        //process using configured sub directory
                        //(loop required to support a sub directory being specified multiple times)
                        if (itsSubDirList == null) {
                            pollAndProcessDirectory(sourceDir, sourceDir, null);
                        } else if (itsSubDirList.size() == 0) {
                            pollAndProcessDirectory(sourceDir, sourceDir, null);
                        } else {
                            for (String subDir : itsSubDirList) {
                                //allow for "and leave blank" configuration option
                                if (Util.isBlank(subDir)) {
                                    pollAndProcessDirectory(sourceDir, sourceDir, null);
                                } else {
                                    pollAndProcessDirectory(sourceDir, sourceDir, subDir);
                                }
                            }
                        }
                        completePollCycle(sourceDir);

                        if (!logDirectoryEntry()) {
                            Util_Logger.info(logger, "Completed poll cycle of " + sourceDir + " in thread " + getId());
                        }
                    }

                    updateProcessStats();
                } else {
                    Util_Logger.info(logger, "Skipping thread execution as shutdown is in progress");
                }
            }
        } catch (Exception e) {
            //log error
            Util_Logger.error(logger, "Detected file download error: " + e.getMessage(), e);
        } finally {
            // This is cleared whatever the outcome, so getIsShutdown can report true once the
            // cycle is over when running under an outside scheduler.
            itsIsProcessing = false;
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     *
     */
    @Override
    public void run() {
        itsIsRunningInThread = true;

        int pollingInterval;
        Util_Logger.info(logger, "Initiated thread " + getId() + " from source directory: " + itsSourceDir + " via " + itsDataSource.getName() + " to destination directory: " + itsDestinationDir + " via " + itsDataDestination.getName());

        //loop cyclical processing
        while (getIsRunning()) {
            pollingInterval = this.getPollingInterval();

            try {
                /*execute polling cycle*/
                executeCycle();
            } catch (Exception e) {
                // A failed cycle drops any lock tasks still queued for this thread and then waits
                // the fail interval instead of the polling interval.
                LockManager.getInstance().cleanQueue(Thread.currentThread());
                pollingInterval = getFailWaitInterval();
            }

            //wait for the next cycle unless shutting down
            if (getIsRunning()) {
                try {
                    if (this.getDataSourceIsEventBased()) {
                        synchronized (itsWaitLock) {
                            // In event mode the wait ends early when notifyNewFileEvent is called;
                            // otherwise it lasts pollingInterval ms. A value of 0 would wait with
                            // no timeout, while sleep(0) returns at once.
                            itsWaitLock.wait(pollingInterval);
                        }
                    } else {
                        Thread.sleep(pollingInterval);
                    }
                } catch (Exception e) {
                }
            }
        }

        Util_Logger.info(logger, "Batcher thread " + getId() + " stopped");

        //worker has shut down cleanly (no actions need to be performed on this thread)
        itsIsReady = false;
    }
}
