package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Pdr.Batcher.pdrFileEventInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * Thread configuration deserialised by XStream from a "configuration" element. Field names are the
 * element names, so renaming a field breaks existing configuration files.
 */
@XStreamAlias("configuration")
public class pdrBatcherHandlerConfig {

    /**
     * thread id to assign to all threads for the configuration Note that this
     * implies that only one thread can execute for the configuration. If the
     * config requires multiple threads, then this value is assigned to the
     * first thread, with the thread id bumped by 1 for each subsequent thread.
     */
    public int ThreadId;

    /**
     * friendly name to assign to threads and to allow reporting on.
     * <br>
     * This is used to reference the thread by name in the PerformanceThreadNamefield when a
     * thread is started, so it can be used to identify the thread on perftest reporting.
     */
    public String Name;

    /**
     * description of the thread - typically a description of what it does and where it runs.
     */
    public String Description;

    /**
     * String value containing the PackageName.ClassName for the appropriate
     * pdrBatcherHandler class to execute.
     */
    public String Operation;

    /**
     * indicates whether or not the files are source are downloaded locally
     * before being processed, or whether they remain on the source while two
     * connections are created and processed. ie, remote 2 remote copy is
     * supported, or local2local.
     */
    public String ThreadDelivery;

    /**
     * Source host identifier that this thread reads from. Must correspond to an
     * entry in the pdrBatcherSources table.
     */
    public String DataSource;
    
    // protocol to use for source connection
    public String DataSourceProtocol;

    /**
     * Destination host identifier that this thread sends  to. Must correspond to an
     * entry in the pdrBatcherDestinations table.
     */
    public String DataDestination;
    
    // protocol to use for data destination connection
    public String DataDestinationProtocol;

    // reading directory on source - allow specification of multiple source
    // directories
    // if the source directory starts with an @ symbol, then we treat the
    // contents of the filename as a list of filenames to process, and process
    // them. Any errors in reading the source file list and a full cycle of
    // directories will result in the progress files being removed and
    // processing restarting.
    //
    public String SourceDir;

    // For ftp env, this may need to be different.
    public String DestinationDir;

    // file masking for source filename
    public FileMaskSpecification FileMaskSpec;

    // minimum and maximum file sizes to process
    public int MinFileSizeBytes;
    /**
     * Note the mixed units: the minimum size is in bytes and the maximum in kilobytes.
     */
    public int MaxFileSizeKB;

    // holding directory for when source and destinations are on the local
    // machine
    public String HoldingDir;

    // maximum number of millisecs to suspend before polling source again. The
    // number of fractional seconds in the pause will be modified proportionate
    // to the number of files processed. Ie, if you process this many files,
    // then start again at this point in the pause interval. After the next
    // cycle, add this interval again, minus any small deviation in time we took
    // to process the files.
    public int PollingIntervalMilliSecs;
    /**
     * Polling is set in milliseconds but the pause is in seconds as a double, so fractional pauses
     * are possible.
     */
    public double PauseIntervalSecs;

    // number of seconds to suspend processing after a failure (typically a
    // connection failure) before attempting a reconnect and processing again.
    public int FailWaitIntervalSecs;

    // scheduling mode.
    //
    // 0 = timer based
    //
    // in this mode, the program runs forever, unless the process fails. If the
    // process
    // fails, it waits for the specified number of seconds before retrying. Once
    // the
    // process succeeds, it will wait for up to the maximum timer delay before
    // looking for more
    // files.
    //
    // 1 = cron controlled
    //
    // in this mode, the program runs until the source has no more files to
    // process,
    // and then it exits. The OS scheduler is responsible for start/stopping the
    // program according to some schedule.
    //
    public String SchedulingMode;

    // cron job timing configuration
    //
    // The configuration file represents a "cron" based schedule. The first
    // value indicates a set timing for that day, second value a delay to apply
    // before processing files. If the second value is 0, then processing will
    // happen immediately on the hour. If positive, then processing will be
    // delayed, gradually getting smaller until it reaches zero, then going into
    // a negative range. Effective range is -3600 to +3600 seconds.
    //
    // WATCH: jobsets must conform to the cron schedule for the interval
    // otherwise jobs will silently be missed. E.g. if the job is to be run
    // hourly then Jobset has have values every hour; for minutes, must also
    // have values every minute even if the intention is just to run on the hour
    public String CronJobSchedule;

    // timeout value in seconds. If timeout > 0, then the batcher will have a
    // single thread responsible for timeout control for all threads. If a
    // timeout occurs, the timeout control thread in the batcher will signal the
    // batcher to terminate, then interrupt the failed thread after 10 seconds
    // have elapsed (the 10 second delay is an arbitrary number to give the
    // thread the chance to clean up gracefully). Each thread configuration must
    // define the same timeout value.
    public int TimeoutSeconds;

    // bytes per second rate for throttling file transfer. Specifying this value
    // will not guarantee the throttle will be achieved - rather it will be
    // supported. A low number should be used to guarantee a throttling effect
    // but the trade-off will be delays in overall throughput. if set to a value
    // < 1, no throttling will be applied. A warning will be shown if the
    // transfer rate falls below half the throttle rate.
    public int TrottleBytesPerSecond;

    // control how many files are sent per processing cycle. A file cycle is
    // completed when the last file on the last source directory is sent.
    // If set to 0, then process all files. If set to a positive number,
    // process this many files before letting the cycle terminate.
    public int ProcessLimitFiles;

    // control what order to process files on the source directory. If not set,
    // order is arbitrary. Order is specified by a descending prefix:
    //
    // TN = sort by filename, by date and then by size
    public String FileProcessOrder;

    // number of bytes to use for performing "in flight" transfers.
    public int TransferBufferSize;

    // reference to the parent
    transient public pdrBatcher Parent;

    // thread activity control - if enabled, thread will only execute when there
    // is work to be performed. Otherwise, thread will execute whether or not
    // there is work to be done.
    public boolean ThreadActivityMonitor;

    // sub directory list - if not null, then search these sub directories for
    // files to set. Note that if this is specified, then the destination
    // directory structure must match the subdirectory structure. To exclude a
    // sub directory, prefix a - symbol.
    public List<String> SubDirList;

    // if true, then interpret the source directory list only using the
    // destination connection.
    public boolean SubDirListDest;

    // if true, then recursively process each valid directory beneath the
    // source directory(ies)
    public boolean DirectoryRecurse;

    // if true, then create destination directory if it does not exist
    public boolean DirectoryCreate;

    // if true, then allow files to be overwritten on the destination
    public boolean AllowOverwrite;

    // source directory to copy processed files to after processing
    public String SourceArchiveDir;

    // filename template to used for writing the destination directory listing
    // file, when done in the context of a directory scan top.
    public String DestinationDirListingFile;

    // translation chain information, if present.
    public List<pdrBatcherHandlerConfigTranslator> FileTranslators;

    // file event handler class to instantiate, if data source / destination
    // supports it
    public pdrFileEventInt FileEventHandler;

    // check the file integrity after downloading from the source
    public boolean CheckFileIntegrity;

    // application-specific job type information to associate with jobs.
    public String JobType;

    // retention time in minutes to maintain store events for the data
    // destination for the handler. If set to 0, then no time-based retention
    // policy applies.
    public int RetentionTimeMins;

    // filename mask to apply to source filenames.
    public String SourceFilenameMask;

    // filename mask to use when deriving the destination filename.
    public String DestinationFilenameMask;

    // Source directory to save ack files.
    public String SourceAckDir;
    
    // Header formatter to use for SourceAckDir
    public String SourceAckAPIHeaderValues;

    // translation chain information, if present, for
    // the source acknowledgement file
    public List<pdrBatcherHandlerConfigTranslator> SourceAckTranslators;
    
    // directory listing URL prefix (required for API directory list processing)
    public String SourceDirListURL;
    
    // Header to use for obtaining source
    // directory list
    public String SourceDirListAPIHeaderValues;
    
    // Header to use for download file
    public String SourceAPIHeaderValues;
    
    // Header to use for upload file
    public String DestinationAPIHeaderValues;
    
    // Hub Management API URL, i.e. BATCH-ACTION, must have token 'batch_action'
    public String HubManagementAPIURL;
    
    // Header to use for Hub Management API
    public String HubManagementAPIHeaderValues;

    // Business response codes to retry (need to retry 'fail')
    // IMPORTANT: the order of the codes does matter !!
    public String APIBusinessResponseCodes;

    // datasource to obtain bindings for processing by the thread
    public String EventDataSource;

    // datasource binding to use from EventDataSource
    public String EventDataSourceBinding;

    // debug mode for reporting the file translation chain for each file  
    // processed for source file download (from DataSource) processing only  
    public boolean ReportTranslatorProcessChain;
    
}
