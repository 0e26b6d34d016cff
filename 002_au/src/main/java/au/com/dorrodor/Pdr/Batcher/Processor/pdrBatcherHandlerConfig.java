package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Pdr.Batcher.pdrBatcher;
import au.com.dorrodor.Pdr.Batcher.pdrFileEventInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * pdrBatcherHandlerConfig This class is an XML compliant POJO capable of containing Config data.
 * 
 *
 */
@XStreamAlias("configuration")
public class pdrBatcherHandlerConfig {

    // The ThreadID
    public int               ThreadId;

    // The Name
    public String            Name;

    // The Description
    public String            Description;

    /**
     * Operation name and its single parameter. Their meaning is set by the handler that reads
     * them.
     */
    public String            Operation;

    /**
     * Free-form parameter for Operation.
     */
    public String            OperationParam1;

    // The ThreadDelivery
    public String            ThreadDelivery;

    // The Data Source Root Dir
    public String            DataSource;

    // The Data Source Protocol
    public String            DataSourceProtocol;

    // The Data Destination Root Dir
    public String            DataDestination;

    // The Data Destination Protocol
    public String            DataDestinationProtocol;

    // The Source Dir
    public String            SourceDir;

    // The Destination Dir
    public String            DestinationDir;

    // The File Search Mask
    public FileMaskSpecification FileMaskSpec;

    // the min file size filter
    public long              MinFileSizeBytes;

    // the max file size filter
    public long              MaxFileSizeBytes;

    // The Holding Dir
    public String            HoldingDir;

    // The PollingIntervalMilliSecs
    public int               PollingIntervalMilliSecs;

    // The PauseIntervalSecs
    public double            PauseIntervalSecs;

    // the delay for actions that have failed and requires retry
    public int               FailWaitIntervalSecs;

    // The SchedulingMode
    public String            SchedulingMode;

    // The CronJobSchedule
    public String            CronJobSchedule;

    // The TimeoutSeconds
    public int               TimeoutSeconds;

    // The TrottleBytesPerSecond
    public int               TrottleBytesPerSecond;

    // The ProcessLimitFiles
    public int               ProcessLimitFiles;

    // The FileProcessOrder
    public String            FileProcessOrder;

    // The TransferBufferSize
    public int               TransferBufferSize;

    // The Parent pdrBatcher
    public transient pdrBatcher         Parent;

    // The Thread Activity Monitor
    public boolean           ThreadActivityMonitor;

    // The SubDirectories
    public List<String>      SubDirList;

    // The Destination SubDirectories
    public boolean           SubDirListDest;

    // The Source / Destination Directory must Recurse
    public boolean           DirectoryRecurse;

    // The Source / Destination Directory that must be created if it does not exist
    public boolean           DirectoryCreate;

    // Allow overwrite of destination
    public boolean           AllowOverwrite;

    // The succeeded source file directory
    public String            SourceArchiveDir;

    // The destination file list
    public String            DestinationDirListingFile;

    // The FileTranslators
    public List<pdrBatcherHandlerConfigTranslator>      FileTranslators;

    // The FileStatusTranslators
    public List<pdrBatcherHandlerConfigTranslator>      FileStatusTranslators;

    // The FileEventHandler
    public pdrFileEventInt          FileEventHandler;

    // The FileIntegrityCheck
    public String            FileIntegrityCheck;

    // The RetentionPeriod
    public int               RetentionTimeMins;

    // The SourceFilenameMask
    public String            SourceFilenameMask;

    // The DestinationFilenameMask
    public String            DestinationFilenameMask;

    // The SourceACKFolder
    public String            SourceAckDir;

    // The SourceACKAPIHeaderValues
    public String            SourceAckAPIHeaderValues;

    // the acknowledgement translators
    public List<pdrBatcherHandlerConfigTranslator>      AckTranslators;

    // the URL used to get the source dir listing
    public String            SourceDirGetURL;

    // the headers used for the source dir listing API calls
    public String            SourceDirGetAPIHeaderValues;

    // The SourceAPIHeaderValues
    public String            SourceAPIHeaderValues;

    // The DestinationAPIHeaderValues
    public String            DestinationAPIHeaderValues;

    // the configured scope used for authorisation of destination API calls
    public String            DestinationAPIScope;

    // list of response code that are business errors from the api call
    public String            APIBusinessResponseCodes;

    // The EventDataSource
    public String            EventDataSource;

    // The EventDataSourceBinding
    public String            EventDataSourceBinding;

    // the configured scope used for authorisation
    public String            SourceAPIScope;

    // the configured ServiceName used for authorisation
    public String            ServiceName;

    // the configured Roles used for authorisation
    public String            ServiceRoles;

    // the filter to apply to service request limits
    public String            ServiceRequestLimitFilter;

    // Debug processing related translation content to this folder
    public String            TranslatorDebugDir;

    // The Transaction Archive Name
    public String            TransactionArchiveDataSource;

    // The Transaction Archive Root Dir
    public String            TransactionArchiveRootDir;

    // The Transaction Archive Dir
    public String            TransactionArchiveDataDir;

    // The Transaction Archive, to enable the transaction archive and processing
    public boolean           TransactionArchive;

    // The Parameters
    public String            Parameters;

    // list of Participant IDs this batcher is applied to
    public String            ParticipantIdList;

    // the IDXHub data source name
    public String            IDXHubDataSource;

    // list of Business Functions this batcher is applied to
    public String            BusinessFunctionList;

    // The validation configuration id
    public String            ValidationConfigId;

    // List of source filters to get from binding
    public String            sourceFilterBinding;

    // The worker pool id to participate in
    public String            workerPoolId;

    /**
     * 
     * Generic Constructor.
     */
    public pdrBatcherHandlerConfig() {

    }

}
