/*
 * Moves files from a source connection to one or more destination directories for one configured
 * handler, with subclasses supplying the per-file destination action through abstract hooks. run
 * loops while the handler is running, calling executeCycle and then either sleeping for the
 * polling interval or, in event-based modes, waiting on itsWaitLock until notifyNewEvent or the
 * timeout wakes it. executeCycle expands the source directories and parameters, and
 * pollAndProcessDirectory lists, filters and sorts files, checks destination directories, calls
 * processSingleFile for each file and then descends into sub-directories. processSingleFile locks
 * a file, downloads and transforms it once, passes each output to every destination, then writes
 * audit records and archives or deletes the source. Status counters and state flags are volatile
 * so status reports from other threads see current values.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorInt;
import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.FTP.FtpException;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.TooManyRequestsException;
import au.com.dorrodor.Common.FileSystem.Validator.FileValidatorFactory;
import au.com.dorrodor.Common.FileSystem.Validator.FileValidatorInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsEventListenerInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.FileSystem.fsProcessStatusEnum;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCPU;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleStatusEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationPayload;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Pdr.Batcher.Translation.pdrFileTranslationInt;
import au.com.dorrodor.Pdr.Batcher.Translation.pdrFileTranslationUtil;
import au.com.dorrodor.Pdr.Batcher.pdrBatcher;
import au.com.dorrodor.Pdr.Batcher.pdrFileEventInt;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the handler contract driven by the batcher and the filesystem event listener, so
 * the same object both receives events through newEvent and runs the poll loop that consumes them
 * from itsWorkQueue.
 */
public abstract class pdrBatcherHandlerBase implements pdrBatcherHandlerInt, fsEventListenerInt 
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerBase.class);
	
	public static final String PARAM_PARTICIPANT_ID = "ParticipantId";
	public static final String PARAM_BUSINESS_FUNCTION_ID = "businessFunctionId";
	public static final String PARAM_PROCESS_STATUS = "process_status";

	/**
	 * Case-insensitive match for names holding "int" plus digits, an optional letter, then "_v"
	 * and a version number; for example "x_int651a_v2_y" yields IntReportNo "int651a" and Version
	 * "2". deriveParametersFromFile reads only the IntReportNo group.
	 */
	private static final Pattern gasIntReportRegexPattern = Pattern.compile(".*(?<IntReportNo>int\\d+[a-z]?)_v(?<Version>\\d+)_.*", Pattern.CASE_INSENSITIVE);

    /**
     * One engine is shared by all handlers for source filter expressions: strict and non-silent so
     * undefined variables or unresolvable members raise JexlException instead of evaluating to
     * null, with a 512-entry expression cache, the SourceFilterFunctions class bound to the util
     * namespace, and permissions parsed from that class name.
     */
    private static final JexlEngine JEXL_ENGINE = new JexlBuilder()
            .cache(512)
            .strict(true)
            .silent(false)
            .safe(false)
            .namespaces(Map.of("util", SourceFilterFunctions.class))
            .permissions(JexlPermissions.parse(SourceFilterFunctions.class.getName()))
            .create();
	private pdrBatcherHandlerConfig itsConfig;
	private int itsId;
	private String itsDelivery;
	private String itsOperation;
	private String itsOperationParam1;
	private FileMaskSpecification itsFileMaskSpec;
	private long itsMinFileSizeBytes;
	private long itsMaxFileSizeBytes;
	private int itsPollingIntervalMilliSecs;
	private String itsSchedulingMode;
	private String itsCronJobSchedule;
	/**
	 * Pause in milliseconds slept after each completed or bypassed file; derived from
	 * PauseIntervalSecs in the constructor.
	 */
	private int itsPauseInterval;
	/**
	 * Milliseconds that run waits after executeCycle throws, in place of the normal polling
	 * interval.
	 */
	private int itsFailWaitInterval;
	private String itsDestinationDir;
	private String itsSourceDir;
	private String itsHoldingDir;
	private String itsSourceArchiveDir;
	/**
	 * Cleared by stop; run, executeCycle and the per-file and per-directory loops check it so work
	 * ends between files rather than mid-file.
	 */
	private volatile boolean itsIsRunning = true;
	private volatile boolean itsIsActive = true;
	/**
	 * Cleared only when run leaves its loop; getIsShutdown reports its negation when the handler
	 * runs in its own thread.
	 */
	private volatile boolean itsIsReady = true;
	/**
	 * True only while executeCycle is in progress; getIsShutdown relies on it when executeCycle is
	 * driven from outside run.
	 */
	private volatile boolean itsIsProcessing = false;
	/**
	 * Set by run so getIsShutdown can tell which of the two shutdown signals applies.
	 */
	private volatile boolean itsIsRunningInThread = false;
	private pdrBatcher itsParent;
	private boolean itsActivityMonitor;

	/**
	 * Stays null when the config supplies none; executeCycle treats null and empty the same,
	 * polling only the base source directory.
	 */
	private List<String> itsSubDirList;
	/**
	 * When true, sub-directory names are appended to destination paths as well as source paths,
	 * mirroring the source tree at each destination.
	 */
	private boolean itsSubDirListDest;
	/**
	 * Taken from the last character of the configured directory string: a trailing backslash
	 * selects backslash, anything else selects forward slash, e.g. "C:\in\" gives '\' and "/in"
	 * gives '/'.
	 */
	private char itsSourceSeparator;
	private char itsDestinationSeparator;
	private boolean itsDirectoryRecurse;
	private boolean itsDirectoryCreate;
	/**
	 * Applied to source and destination connections only when greater than zero.
	 */
	private int itsTrottleBytesPerSecond;
	private int itsTransferBufferSize;	
	/**
	 * Zero or negative means no limit; otherwise pollAndProcessDirectory stops taking files once
	 * this many have completed.
	 */
	private int itsProcessLimitFiles;
	private String itsProcessOrder;
	private fsConnectionFactoryInt itsDataSource;
	private fsConnectionFactoryInt itsDataDestination;
	private String itsDataSourceId;
	private String itsDataDestinationId;
	private pdrFileEventInt itsFileEventHandler;
	
	/**
	 * Written by the processing thread and read by getStatusReport; the kilobyte totals feed
	 * getDataTransferred for display.
	 */
	private volatile long itsTotalFilesProcessed;
	private volatile double itsSourceTotalKiloBytesTransferred;
	private volatile double itsDestinationTotalKiloBytesTransferred;
	private volatile Date itsLastProcessTime;
	private volatile threadMonitorCPU itsCpuProcessStats;
	
	private String itsDestinationDirListingFile;
	private List<pdrBatcherHandlerConfigTranslator> itsFileTranslators;
	private List<pdrBatcherHandlerConfigTranslator> itsFileStatusTranslators;
	private String itsSourceFilenameMask;
	private String itsDestinationFilenameMask;
	private String itsSourceAckDir;
	private List<pdrBatcherHandlerConfigTranslator> itsAckTranslators;
	private String itsSourceAckAPIHeaderValues;
	private String itsSourceDirGetURL;
	private String itsSourceDirGetAPIHeaderValues;
	private String itsSourceAPIHeaderValues;
	private String itsDestinationAPIHeaderValues;
	private String itsAPIBusinessResponseCodes;
	private String itsEventDataSource;
	private String itsEventDataSourceBinding;
	private String itsSourceAPIScope;
	private String itsDestinationAPIScope;
	
	private String itsServiceName;
	private String itsServiceRoles;
	private String itsServiceRequestLimitFilter;
	
	private String itsTranslatorDebugDir;
	private String itsTransactionArchiveDataSource;
	private String itsTransactionArchiveRootDir;
	private String itsTransactionArchiveDataDir;
	private boolean itsTransactionArchive;
	private List<FileValidatorInt> itsFileValidators;
	
	private Map<String, String> itsParameters;
	private List<String> itsParticipantIdList;
	private List<String> itsBusinessFunctionList;
	
	private String itsValidationConfigId;
	
	private String itsSourceFilterBinding;
	
	/**
	 * Expanded form of itsAPIBusinessResponseCodes, with ranges already unrolled to single codes,
	 * attached to each transformed file's event data.
	 */
	private transient List<Integer> itsAPIBusinessResponseCodeList;
	
	// used to notify pdrTransfer service of new events in event based mode to not have to wait for polling cycle
	private Object itsWaitLock = new Object(); 
	// set under itsWaitLock by notifyNewEvent, so an event that arrives while the thread is busy skips the next wait
	private boolean itsEventNotified = false;
	
	/**
	 * Receives events from newEvent; pollSourceConnection hands its events to listFiles whenever a
	 * timed poll is not due.
	 */
	private volatile pdrBatcherWorkQueue itsWorkQueue;
	
	/**
	 * Starts at the epoch, so in EVENT_AND_POLL mode the first cycle polls at once; each timed
	 * poll in pollSourceConnection then resets it.
	 */
	private volatile Date itsLastPollTime;
	/**
	 * Compiled once from the source filter binding; stays null when no binding is configured, in
	 * which case every file passes the expression check in pollSourceAndFilter.
	 */
	private JexlExpression jexlExpression;

	@SuppressFBWarnings(value = {"CT_CONSTRUCTOR_THROW"}, justification="Abstract class used by trusted internal classes")
	public pdrBatcherHandlerBase (pdrBatcherHandlerConfig theConfig)
		throws ApplicationException
	{
		this(theConfig, null);
	}
	
	/**
	 * Copies configuration into fields, parses the business response codes and thread parameters,
	 * resolves connection factories, and compiles the optional JEXL source filter.
	 */
	@SuppressFBWarnings(value = {"CT_CONSTRUCTOR_THROW"}, justification="Abstract class used by trusted internal classes")
	public pdrBatcherHandlerBase (pdrBatcherHandlerConfig theConfig, String theOperationParam1Default)
		throws ApplicationException
	{
		// Runs before any field is read from theConfig so a subclass override can adjust the
		// config and have the change taken up; as this runs inside the base constructor, subclass
		// fields are not yet initialised at this point.
		configOverride(theConfig);
		itsConfig = theConfig;
		itsId = theConfig.ThreadId;
		itsDelivery = theConfig.ThreadDelivery;
		itsOperation = theConfig.Operation;
		// Falls back to the default supplied by the subclass constructor when the configured value
		// is blank.
		itsOperationParam1 = Util.isBlank(theConfig.OperationParam1, theOperationParam1Default);
		itsPollingIntervalMilliSecs = theConfig.PollingIntervalMilliSecs;
		// Converts seconds to milliseconds and clamps at zero so Thread.sleep never receives a
		// negative value; e.g. 1.5 s gives 1500 ms and -2 s gives 0.
		itsPauseInterval = (int)Math.max(theConfig.PauseIntervalSecs * 1000.0, 0.0);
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
		try
		{
			itsFileValidators = FileValidatorFactory.getInstance().resolveConfig(theConfig.FileIntegrityCheck);
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Unable to resolve file validators: %s", e.getMessage());
		}
		
		if (theConfig.SubDirList != null)
			itsSubDirList = theConfig.SubDirList;
		itsSubDirListDest = theConfig.SubDirListDest;
		itsDirectoryRecurse = theConfig.DirectoryRecurse;
		itsDirectoryCreate = theConfig.DirectoryCreate;
		itsFileMaskSpec = theConfig.FileMaskSpec;
		itsMinFileSizeBytes = theConfig.MinFileSizeBytes;
		itsMaxFileSizeBytes = theConfig.MaxFileSizeBytes;
		
		FilesystemManager instance = FilesystemManager.getInstance();

		itsDataSourceId = theConfig.DataSource;
		itsDataDestinationId = theConfig.DataDestination;
		
		// A blank protocol means LOCAL; an unrecognised protocol leaves the factory null and is
		// reported with the thread id.
		itsDataSource = instance.getDataSourceFactoryForProtocol(Util.isBlank(theConfig.DataSourceProtocol, "LOCAL"));
		if (itsDataSource == null)
			Util_Logger.error(logger, "Invalid data source in thread " + itsId);
		
		itsDataDestination = instance.getDataSourceFactoryForProtocol(Util.isBlank(theConfig.DataDestinationProtocol, "LOCAL"));
		if (itsDataDestination == null)
			Util_Logger.error(logger, "Invalid data destination in thread " + itsId);
		
		itsSourceDir = theConfig.SourceDir;
		// The separator chosen here is used by getSourceDir when joining sub-directory names.
		if (itsSourceDir.endsWith("\\"))
			itsSourceSeparator = '\\';
		else
			itsSourceSeparator = '/';

		itsDestinationDir = theConfig.DestinationDir;
		if (itsDestinationDir.endsWith("\\"))
			itsDestinationSeparator = '\\';
		else
			itsDestinationSeparator = '/';
		
		itsSourceArchiveDir = theConfig.SourceArchiveDir;
		itsDestinationDirListingFile = theConfig.DestinationDirListingFile;
		itsFileTranslators = theConfig.FileTranslators;
		itsSourceFilenameMask = theConfig.SourceFilenameMask;
		itsDestinationFilenameMask = theConfig.DestinationFilenameMask;
		itsSourceAckDir = theConfig.SourceAckDir;
		itsAckTranslators = theConfig.AckTranslators;
		itsSourceAckAPIHeaderValues = theConfig.SourceAckAPIHeaderValues;
		itsSourceDirGetURL = theConfig.SourceDirGetURL;
		itsSourceDirGetAPIHeaderValues = theConfig.SourceDirGetAPIHeaderValues;
		itsSourceAPIHeaderValues = theConfig.SourceAPIHeaderValues;
		itsSourceAPIScope = theConfig.SourceAPIScope;
		itsDestinationAPIHeaderValues = theConfig.DestinationAPIHeaderValues;
		itsDestinationAPIScope = theConfig.DestinationAPIScope;
		
		// Parses a comma list of single codes and inclusive ranges; e.g. "200,400-403" expands to
		// 200, 400, 401, 402, 403. A dash counts as a range marker only when it is not the first
		// character, so "-5" goes to the single-code branch.
		itsAPIBusinessResponseCodes = theConfig.APIBusinessResponseCodes;
		itsAPIBusinessResponseCodeList = new ArrayList<Integer>();
		if (!Util.isBlank(itsAPIBusinessResponseCodes))
		{
			for (String theCode : Util.getList(itsAPIBusinessResponseCodes, ','))
			{
				// Each entry builds its own list and is merged afterwards, so an entry whose parse
				// fails contributes nothing.
				List<Integer> theResult = new ArrayList<Integer>();
				
				if (!Util.isBlank(theCode))
				{
					if (theCode.indexOf("-") > 0)
					{
						String[] theStrings = Util.getColumns(theCode, '-');
						if (theStrings.length == 2)
						{
							try
							{
								int theStart = Integer.parseInt(theStrings[0]);
								int theEnd = Integer.parseInt(theStrings[1]);
								
								// Inclusive at both ends; a reversed range such as "5-3" adds no
								// codes.
								for (int count = theStart; count <= theEnd; count++)
									theResult.add(count);
							}
							catch (Exception theE)
							{
								Util_Logger.error(logger, "Detected invalid API response code range [" + theCode + "]");
							}
						}
						else
							Util_Logger.error(logger, "Detected invalid API response code range [" + theCode + "]");
					}
					else if (Util.isInteger(theCode))
						theResult.add(Integer.parseInt(theCode));
					else
						Util_Logger.error(logger, "Detected invalid API response code [" + theCode + "]");
						
				}
				itsAPIBusinessResponseCodeList.addAll(theResult);
			}
		}

		itsTotalFilesProcessed = 0;
		itsSourceTotalKiloBytesTransferred = 0.0;
		itsDestinationTotalKiloBytesTransferred = 0.0;
		
		// Starts at zero CPU time, so getStatusReport omits the CPU line until updateProcessStats
		// runs at the end of a cycle.
		itsCpuProcessStats = new threadMonitorCPU(0);
		
		itsEventDataSource = theConfig.EventDataSource;
		itsEventDataSourceBinding = theConfig.EventDataSourceBinding;
		
		itsServiceName = theConfig.ServiceName;
		itsServiceRoles = theConfig.ServiceRoles;
		itsServiceRequestLimitFilter = theConfig.ServiceRequestLimitFilter;
		
		itsFileStatusTranslators = theConfig.FileStatusTranslators;
		
		itsTranslatorDebugDir = theConfig.TranslatorDebugDir;
		itsTransactionArchiveDataSource = theConfig.TransactionArchiveDataSource;
		itsTransactionArchiveRootDir = theConfig.TransactionArchiveRootDir;
		itsTransactionArchiveDataDir = theConfig.TransactionArchiveDataDir;
		itsTransactionArchive = theConfig.TransactionArchive;
		
		// Case-insensitive map seeded with threadId first, so a configured "threadId:x" entry
		// replaces it. Each comma entry must split into exactly two colon-separated parts, e.g.
		// "region:north"; other shapes are reported and skipped.
		itsParameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		itsParameters.put("threadId", Integer.toString(this.getId()));
		
		if (!Util.isBlank(theConfig.Parameters))
		{
			for (String nextParam : Util.getList(theConfig.Parameters, ','))
			{
				if (!Util.isBlank(nextParam))
				{
					String[] tokens = Util.getColumns(nextParam, ':');
					if (tokens.length == 2)
						itsParameters.put(tokens[0], tokens[1]);
					else
					{
						Util_Logger.error(logger, "Detected invalid parameter [" + nextParam + "]");
					}
				}
			}
		}
		
		// Empty lists, not null, when unset, so resolveSourceDirectories can test isEmpty
		// directly.
		if (!Util.isBlank(theConfig.ParticipantIdList))
   			itsParticipantIdList = Util.getList(theConfig.ParticipantIdList, ',');
   		else
   			itsParticipantIdList = new ArrayList<String>();
		
		if (!Util.isBlank(theConfig.BusinessFunctionList))
   			itsBusinessFunctionList = Util.getList(theConfig.BusinessFunctionList, ',');
   		else
   			itsBusinessFunctionList = new ArrayList<String>();
		
		itsValidationConfigId = theConfig.ValidationConfigId;
		// Without an explicit validation config the one registered for the data source id is used.
		if (Util.isBlank(itsValidationConfigId))
			itsValidationConfigId = FilesystemManager.getInstance().getValidationConfigId(this.getDataSourceId());
		
		itsWorkQueue = new pdrBatcherWorkQueue();
		itsLastPollTime = new Date(0);
		
		itsSourceFilterBinding = theConfig.sourceFilterBinding;
		
		// The expression is compiled only once here; pollSourceAndFilter evaluates the compiled
		// form per file against that file's event parameters.
		if(!Util.isBlank(itsSourceFilterBinding))
		{
			try
			{
				// Surrounding whitespace is trimmed before parsing.
				jexlExpression = JEXL_ENGINE.createExpression(itsSourceFilterBinding.trim());
			}
			catch (JexlException.Variable v)
			{
				Util_Logger.error(logger, "Undefined variable '%s' in poll source filter binding. Location: line %d, column %d",
						v.getVariable(), v.getInfo().getLine(), v.getInfo().getColumn());
			}
			catch (JexlException.Property p)
			{
				Util_Logger.error(logger, "Unresolvable property '%s' in poll source filter binding. Location: line %d, column %d",
						p.getProperty(), p.getInfo().getLine(), p.getInfo().getColumn());
			}
			catch (JexlException.Method m)
			{
				Util_Logger.error(logger, "Unresolvable method '%s' in poll source filter binding. Location: line %d, column %d",
						m.getMethod(), m.getInfo().getLine(), m.getInfo().getColumn());
			}
			catch (JexlException.Parsing p)
			{
				Util_Logger.error(logger, "Parsing error in poll source filter binding: %s", p.getMessage());
			}
            catch (JexlException e)
            {
                Util_Logger.error(logger, "JEXL evaluation error in poll source filter binding: %s", e.getMessage());
			}
		}
		itsIsReady = true;
	}
	
	/**
	 * Method to override config in subclass for special cases
	 */
	protected void configOverride(pdrBatcherHandlerConfig theConfig)
	{
	}
	
	/**
	 * Clears any state that the subclass me be using
	 */
	public void clearDataState()
	{
	}
	
	/**
	 * Indicates that this handler supports destination actions without source files
	 */
	protected boolean getHasDestinationActionsWithoutSource()
	{
		return false;
	}
	
	/**
	 * Passed to the download step as the validation status that allows a downloaded file to be
	 * processed; subclasses override it to accept other statuses.
	 */
	protected ValidationModuleStatusEnum getValidationStatusToProcess()
	{
		return ValidationModuleStatusEnum.VALID;
	}
	
	/**
	 * return the status whose accepted statuses may be transformed
	 */
	protected ValidationModuleStatusEnum getValidationStatusForTransform()
	{
		return ValidationModuleStatusEnum.VALID;
	}
	
	/**
	 * When true, pollAndProcessDirectory lists every valid destination directory before the file
	 * loop and processSingleFile passes the listing at the same index to processFileCheck and
	 * processSingleFileAction; when false both receive null.
	 */
	protected abstract boolean requiresDestinationDirectoryListing();

	/**
	 * Per-file, per-destination gate; returning false skips that destination for the file without
	 * treating it as a failure, and if it is false for the first destination the start process
	 * event is not sent.
	 */
	protected abstract boolean processFileCheck(fsFileInfo theSourceFile, Map<String, fsFileInfo> theDestDirEntries, boolean isFirstDestDir);

	/**
	 * Consulted only when no source archive directory is configured; true deletes the source file
	 * after it completes or is bypassed.
	 */
	protected abstract boolean removeSourceFileAfterProcessing();

	/**
	 * True fetches the file into the holding directory with validation and transformation; false
	 * passes the source file info straight to the action with an already-completed validation
	 * result. It also gates transaction archiving.
	 */
	protected abstract boolean downloadSourceFile();
	
	/**
	 * Performs the work for one output file at one destination. SUCCESS marks the source file
	 * completed, FAILED (with no success) aborts it through an exception, and
	 * FIRE_AND_FORGET_REJECT marks it bypassed so it is still archived or deleted.
	 */
	protected abstract fsProcessStatus processSingleFileAction(fsConnectionInt sourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir, 
			fsConnectionInt destConnection, String theDestDir, Map<String, fsFileInfo> theDestDirEntries, boolean isFirstDestDir, boolean isLastDestDir,
			ValidationModuleResult validationInfo)
		throws TooManyRequestsException;

	/**
	 * True makes pollAndProcessDirectory log the start of each non-empty listing and suppresses
	 * the cycle start and end messages in executeCycle.
	 */
	protected abstract boolean logDirectoryEntry();

	/**
	 * Called once per resolved source directory before any of its sub-directories are polled.
	 */
	protected abstract void startPollCycle(String theSourceDir);
	
	/**
	 * Receives the filtered, sorted listing before any file is processed; it may be a subclass's
	 * point to inspect or adjust that list.
	 */
	protected abstract void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> theFiles)
		throws ApplicationException;

	/**
	 * Called after all sub-directories of one resolved source directory have been polled.
	 */
	protected abstract void completePollCycle(String theSourceDir)
		throws Exception;

	/**
	 * Called once for each valid destination directory before the file loop of a listing.
	 */
	protected abstract void startDestinationDir(fsConnectionInt theConnection, String theDir)
		throws Exception;

	/**
	 * Called once for each valid destination directory after the file loop and the directory
	 * listing file.
	 */
	protected abstract void completeDestinationDir(fsConnectionInt theConnection, String theDir)
		throws Exception;

	/**
	 * Hooks letting subclasses add protocol-specific fields to the source and destination audit
	 * records before they are sent to the collector.
	 */
	protected void updatePerformanceDataSource(fsFileInfo theFile, pdrPerformanceRec pr)
	{
	}
	
	protected void updatePerformanceDataDest(fsFileInfo theFile, pdrPerformanceRec pr)
	{
	}
	
	/**
	 * Returns null when no file mask specification is configured, which makes logStart omit the
	 * mask text.
	 */
	protected String getFileMaskDescription()
	{
		String theMaskDescription = null;
		if (itsFileMaskSpec != null)
			theMaskDescription = itsFileMaskSpec.getMaskDescriptionForLog();
		return theMaskDescription;
	}
	
	/**
	 * Builds a message naming the mask, the source directory and every destination; callers pass
	 * logAsInfo true only when the polling interval exceeds 10 seconds, so fast pollers log at
	 * debug.
	 */
	private void logStart(String theSourceDir, List<String> theDestinationDir, boolean logAsInfo)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Getting ");
		String theMaskDescription = getFileMaskDescription();
		if (theMaskDescription != null)
			sb.append(theMaskDescription);

		sb.append(" from directory " + theSourceDir);
		sb.append(" to");
		for (String nextDestination : theDestinationDir)
		{
			sb.append(" ");
			sb.append(nextDestination);
		}
		sb.append(" in thread ID " + this.getId());
		if (logAsInfo)
			Util_Logger.info(logger, sb.toString());
		else
			Util_Logger.debug(logger, sb.toString());
	}
	
	@Override
	public int getId()
	{
		return itsId;
	}	

	/**
	 * Joins operation and thread id, e.g. operation "COPY" with id 3 gives "COPY_3".
	 */
	public String getIdCode()
	{
		return getOperation() + "_" + getId();
	}	

	public String getDesciption()
	{
		return itsConfig.Description;
	}	
	
	@Override
	public String getOperation()
	{
		return itsOperation;
	}	

	protected String getOperationParam1()
	{
		return itsOperationParam1;
	}	

	@Override
	public pdrBatcherHandlerConfig getConfig()
	{
		return itsConfig;
	}	
	
	private boolean getIsRunning()
	{
		return itsIsRunning;
	}
	
	@Override
	public String getDelivery()
	{
		return itsDelivery;
	}	
	
	@Override
	public boolean getActivityMonitor()
	{
		return itsActivityMonitor;
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.FileSystem.fsEventListenerInt#newEvent(au.com.dorrodor.Common.FileSystem.fsEventData)
	 */
	@Override
	@SuppressFBWarnings(value = {"NN_NAKED_NOTIFY"}, justification="The wait lock object is just a notification mechanism, it has an immutable state")
	public void newEvent(fsEventData ed)
	{
		// Only enqueues the event; waking a thread waiting in run is done separately by
		// notifyNewEvent. Null events are ignored.
		if (ed != null)
		{
			itsWorkQueue.addEvent(ed);
		}
	}
	
	@Override
	@SuppressFBWarnings(value = {"NN_NAKED_NOTIFY"}, justification="The wait lock object is just a notification mechanism, it has an immutable state")
	public void notifyNewEvent()
	{
		// The flag is set under the same lock run waits on, so a notification that arrives while
		// the thread is busy is not lost: run then skips the forced first wait of its next wait
		// phase.
		synchronized (itsWaitLock)
		{
			itsEventNotified = true;
			itsWaitLock.notify();
		}	
	}
	
	@Override
	public String getServiceName()
	{
		return itsServiceName;
	}
	
	@Override
	public List<String> getServiceRoles()
	{
		// Splits the comma list into a new list on every call; no roles gives an empty list.
		if (itsServiceRoles != null)
			return Util.getList(itsServiceRoles, ',');
		else
			return new ArrayList<String>();
	}
	
	@Override
	public String getServiceRequestLimitFilter()
	{
		return itsServiceRequestLimitFilter;
	}
	
	/**
	 * Reads the CPU time of the calling thread, so the figure reflects whichever thread ran
	 * executeCycle; it stays zero when the JVM does not support per-thread CPU time. A new object
	 * replaces the old one rather than being updated.
	 */
	private void updateProcessStats()
	{
		
		long theCpuTime = 0;

		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		if (bean.isCurrentThreadCpuTimeSupported())
			theCpuTime = bean.getCurrentThreadCpuTime();
		
		itsCpuProcessStats = new threadMonitorCPU(theCpuTime);
	}	
	
	/**
	 * Takes kilobytes and picks a unit by size; the value is truncated to whole units before
	 * dividing, e.g. 512.7 gives "512 kB", 5000 gives 5000/1024 = "4 MB" and 3,000,000 gives
	 * 3000000/1048576 = "2 GB".
	 */
	private String getDataTransferred(double theTransferred)
	{
		StringBuilder theDataTransferred = new StringBuilder();
		
		if (theTransferred < (1024.0))
		{
			theDataTransferred.append(String.format("%,d", (long)theTransferred));
			theDataTransferred.append(" kB");
		}
		else if (theTransferred < (1024.0 * 1024.0))
		{
			theDataTransferred.append(String.format("%,d", (long)theTransferred / 1024));
			theDataTransferred.append(" MB");
		}
		else
		{
			theDataTransferred.append(String.format("%,d", (long)theTransferred / (1024 * 1024)));
			theDataTransferred.append(" GB");
		}
		return theDataTransferred.toString();
	}
	
	@Override
	public threadMonitorStatusItem getStatusReport()
	{
		// Assembles the monitor entry from counters and flags; the last active time appears only
		// after a file has completed.
		threadMonitorStatusItem theStatusItem = new threadMonitorStatusItem(itsConfig.Name);
		theStatusItem.addItem("Description", itsConfig.Description);
		theStatusItem.addItem("Files processed", itsTotalFilesProcessed);
		theStatusItem.addItem("Data transferred (from source)", getDataTransferred(itsSourceTotalKiloBytesTransferred));
		theStatusItem.addItem("Data transferred (to destination)", getDataTransferred(itsDestinationTotalKiloBytesTransferred));
		if (itsLastProcessTime != null)
			theStatusItem.addItem("Last Active", Util.dateToStr(itsLastProcessTime, "dd/MM/yyyy HH:mm:ss"));

		if (itsCpuProcessStats != null)
		{
			synchronized (itsCpuProcessStats)
			{
				// Zero CPU time, as before the first cycle or on JVMs without thread CPU support,
				// leaves the CPU line out.
				if (itsCpuProcessStats.getCPUTime() > 0)
				{
					theStatusItem.addItem("CPU time", Long.toString(itsCpuProcessStats.getCPUTime()) + " " + itsCpuProcessStats.getCPUTimeValue());
				}
			}
		}
		theStatusItem.addItem("Delivery", itsDelivery);
		theStatusItem.addItem("Status", this.getIsActive() ? "ACTIVE" : "INACTIVE");	
		
		return theStatusItem;
	}
	
	@Override
	public List<AbstractMap.SimpleEntry<String, String>> reportSupplementalConfiguration()
	{
		return new ArrayList<AbstractMap.SimpleEntry<String, String>>();
	}	
	
	protected int getPollingInterval()
	{
		return itsPollingIntervalMilliSecs;
	}
	
	@Override
	public String getSchedulingMode()
	{
		return itsSchedulingMode;
	}	
	
	public boolean getScheduleModeIsEventOnly()
	{
		// Matches "EVENT" only, ignoring case; EVENT_AND_POLL is not event-only.
		return getSchedulingMode().equalsIgnoreCase("EVENT");
	}
	
	@Override
	public String getCronJobSchedule()
	{
		return itsCronJobSchedule;
	}	
	
	@Override
	public int getFailWaitInterval()
	{
		return itsFailWaitInterval;
	}
	
	/**
	 * 
	 * @return pause interval in milliseconds
	 */
	private int getPauseInterval()
	{
		return itsPauseInterval;
	}	
	
	/**
	 * 
	 * @return throttle rate in bytes per second
	 */
	private int getTrottleBytesPerSecond()
	{
		return itsTrottleBytesPerSecond;
	}	
	
	protected int getProcessLimitFiles()
	{
		return itsProcessLimitFiles;
	}
	
	protected String getProcessOrder()
	{
		return itsProcessOrder;
	}
	
	protected boolean getDirectoryRecurse()
	{
		return itsDirectoryRecurse;
	}
	
	protected String getHoldingDir()
	{
		return itsHoldingDir;
	}
	
	protected List<FileValidatorInt> getFileValidators()
	{
		return itsFileValidators;
	}
	
   public List<String> getParticipantIdList()
   {
	   return itsParticipantIdList;
   }
   
  public List<String> getBusinessFunctionList()
  {
	  return itsBusinessFunctionList;
  }
  
  public String getValidationConfigId()
  {
	  return itsValidationConfigId;
  }
  
	/**
	 * Splits the comma list of destinations and appends theSubDir to each, adding the separator
	 * unless already present; e.g. "/out,/bak" with "A" gives "/out/A" and "/bak/A". The separator
	 * comes from the end of the whole configured string, so it follows the last destination.
	 */
	protected List<String> getDestinationDir(String theSubDir)
	{
		List<String> theDestDirList = new ArrayList<String>();
		
		for (String nextDestDir : Util.getColumns(itsDestinationDir, ','))
		{
			String nextDestPath = nextDestDir;
			
			if (!Util.isBlank(theSubDir))
			{
				if (nextDestDir.endsWith(Character.toString(itsDestinationSeparator)))
					nextDestPath = nextDestDir + theSubDir;
				else
					nextDestPath = nextDestDir + itsDestinationSeparator + theSubDir;
			}
			theDestDirList.add(nextDestPath);
		}
		
		return theDestDirList;
	}
	
	public String getSourceDir()
	{
		return itsSourceDir;
	}
	
	/**
	 * Joins a sub-directory to the source directory with itsSourceSeparator unless it already ends
	 * with it; a blank sub-directory returns theSourceDir unchanged, e.g. "/in" with "x" gives
	 * "/in/x".
	 */
	protected String getSourceDir(String theSourceDir, String theSubDir)
	{
		if (Util.isBlank(theSubDir))
			return theSourceDir;
		else
		{
			if (theSourceDir.endsWith(Character.toString(itsSourceSeparator)))
				return theSourceDir + theSubDir;
			else
				return theSourceDir + itsSourceSeparator + theSubDir;
		}
	}
	
	@Override
	public boolean getDataSourceIsEventBased()
	{
		// Both EVENT and EVENT_AND_POLL count as event based, which switches run to waiting on
		// itsWaitLock instead of sleeping.
		return getSchedulingMode().equalsIgnoreCase("EVENT") || getSchedulingMode().equalsIgnoreCase("EVENT_AND_POLL");
	}
	
	@Override
	public String getEventDataSource()
	{
		return itsEventDataSource;
	}
	
	@Override
	public String getEventDataSourceBinding()
	{
		return itsEventDataSourceBinding;
	}
	
	@Override
	public String getEventConsumerId()
	{
		// Returns null for handlers that are not event based.
		if (getDataSourceIsEventBased())
			return Util.isBlank(getIdCode(), "Thread ID [" + itsId + "]");
		else
			return null;
	}
	
	@Override
	public boolean getIsShutdown()
	{
		// In-thread handlers are shut down once run has exited; externally driven ones whenever no
		// executeCycle is in progress.
		if (itsIsRunningInThread)
        	return !itsIsReady;
        else
        	return !itsIsProcessing;
	}
	
	@Override
	public void stop()
	{
		// Only clears the flag; a file already in processSingleFile finishes, and the loops stop
		// at their next running check.
		itsIsRunning = false;
	}
	
	@Override
	public boolean getIsActive()
	{
		return itsIsActive;
	}
	
	@Override
	public void setIsActive(boolean isActive)
	{
		itsIsActive = isActive;
	}
	
	/**
	 * Requires both an archive data source and the TransactionArchive flag.
	 */
	protected boolean getTransactionArchiveIsActive()
	{
		if (Util.isBlank(itsTransactionArchiveDataSource))
			return false;
		else
			return itsTransactionArchive;
	}
	
	/**
	 * Returns the first translator in list order whose file mask matches the filename and whose
	 * directory mask, when present, matches the file's directory; a null directory mask matches
	 * any directory. Null file, null list or no match gives null.
	 */
	private pdrBatcherHandlerConfigTranslator getTranslator(fsFileInfo theFile, List<pdrBatcherHandlerConfigTranslator> theTranslators)
	{
		pdrBatcherHandlerConfigTranslator theTransactionConfig = null;
		
		if (theFile != null && theTranslators != null)
		{
			for (pdrBatcherHandlerConfigTranslator theNextTrans : theTranslators)
			{
				if (Util.wildCardMatch(theNextTrans.IncludeFileMask, theFile.getFilename()))
				{
					if (theNextTrans.IncludeDirectoryMask == null)
					{
						theTransactionConfig = theNextTrans;
						break;
					}
					else
					{
						if (Util.wildCardMatch(theNextTrans.IncludeDirectoryMask, theFile.getDirectory()))
						{
							theTransactionConfig = theNextTrans;
							break;
						}
					}
				}
			}
		}
		return theTransactionConfig;
	}
	
	/**
	 * Get file translators
	 * @return
	 */
	protected List<pdrBatcherHandlerConfigTranslator> getFileTranslators()
	{
		return itsFileTranslators;
	}
	
	private pdrBatcherHandlerConfigTranslator getFileTranslator(fsFileInfo theFile)
	{
		return getTranslator(theFile, itsFileTranslators);
	}
	
	/**
	 * Get ack file translators
	 * @return
	 */
	protected List<pdrBatcherHandlerConfigTranslator> getAckTranslator()
	{
		return itsAckTranslators;
	}
	
	private pdrBatcherHandlerConfigTranslator getSourceAckTranslator(fsFileInfo theFile)
	{
		return getTranslator(theFile, itsAckTranslators);
	}
	
	/**
	 * Get status file translators
	 * @return
	 */
	protected List<pdrBatcherHandlerConfigTranslator> getFileStatusTranslator()
	{
		return itsFileStatusTranslators;
	}
	
	private pdrBatcherHandlerConfigTranslator getFileStatusTranslator(fsFileInfo theFile)
	{
		return getTranslator(theFile, itsFileStatusTranslators);
	}


	/**
	 * Downloads and validates one file into the holding directory. Parameters are merged
	 * case-insensitively with the file's own parameters applied last, so they override cycle
	 * parameters of the same name.
	 */
	private LocalFileDetails getSourceFile(fsConnectionInt sourceConnection, fsFileInfo theFile, Map<String, String> theParameterList) throws Exception
	{
		Map<String, String> theAdditionalParams = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		if (theParameterList != null)
			theAdditionalParams.putAll(theParameterList);
		theAdditionalParams.putAll(theFile.getParameterList());
		
		// Directory-get header values take precedence over the general source header values when
		// configured; both have tokens resolved against the merged parameters.
		if (!Util.isBlank(itsSourceDirGetAPIHeaderValues))
			theFile.addAPIHeaderValues(getSourceDirGetAPIHeaderValues(theAdditionalParams));
		else
			theFile.addAPIHeaderValues(getSourceAPIHeaderValues(theAdditionalParams));
		// When a directory-get URL is configured it replaces the file's directory; tokens are
		// resolved against the file in either case.
		theFile.setDirectory(ConfigTokenResolver.process(Util.isBlank(itsSourceDirGetURL) ? theFile.getDirectory() : itsSourceDirGetURL, theFile));
		theFile.addAckAPIHeaderValues(itsSourceAckAPIHeaderValues);
				
		return new pdrBatcherHandlerDownloadFile(getHoldingDir(), this.itsFileValidators).getSourceFile(sourceConnection, theFile, itsId, null, itsSourceFilenameMask, this.getValidationConfigId(), this.getValidationStatusToProcess());
	}
	
	/**
	 * Carries the outputs of one source transformation plus flags telling later steps whether
	 * payload or filename changed and, when one was taken, the pre-transform backup for the audit
	 * trail.
	 */
	class SourceTransformResult
	{
		public fsFileInfo preTransformBackup;
		public boolean changedPayload;
		public boolean changedFilename;
		public List<fsFileInfo> transformedFiles = new ArrayList<fsFileInfo>();
	}
	
	/**
	 * Applies the translator chosen for the downloaded file, producing one or more outputs that
	 * carry destination header values and the source file's event parameters.
	 */
	private SourceTransformResult transformSourceFile(fsFileInfo theSourceFile, fsFileInfo theLocalFile) throws Exception
	{	
		SourceTransformResult theResult = new SourceTransformResult();				
		
		//
		// if translation includes a method which may alter or extract the payload, then copy original file now before transformation
		//
		pdrBatcherHandlerConfigTranslator theTranslator = getFileTranslator(theLocalFile);
		theResult.changedPayload = false;
		theResult.changedFilename = false;
		if (theTranslator != null)
		{
			// A translator counts as changing payload or filename if any of its translation steps
			// does.
			for (pdrFileTranslationInt nextTranslation : theTranslator.TranslationSpec)
			{
				if (nextTranslation.getChangesPayload())
					theResult.changedPayload = true;
				if (nextTranslation.getChangesFilename())
					theResult.changedFilename = true;
			}
		}
		
		// Only when archiving is active and the payload changes under the same filename is the
		// original copied to holding/archive/<name> before transformation, so the pre-transform
		// version can be archived separately from the output.
		if (doTransactionArchive() && theResult.changedPayload && !theResult.changedFilename)
    	{
			String theCopyLocation = getHoldingDir() + "/" + "archive" + "/" + theLocalFile.getFilename();
			File theDestFile = new File(theCopyLocation);
			FileUtilities.copy(new File(theLocalFile.getPath()), theDestFile);
			theResult.preTransformBackup = new fsFileInfo(theDestFile);
    	}    			

		theResult.transformedFiles = pdrFileTranslationUtil.transformSourceFile(theLocalFile, theTranslator, itsHoldingDir, itsId, itsTranslatorDebugDir, "source");
		for (fsFileInfo theNextFile : theResult.transformedFiles)
		{
			theNextFile.addAPIHeaderValues(this.itsDestinationAPIHeaderValues);
			theNextFile.mergeEventParameters(theSourceFile, null);
		}
		
		// add any business response codes to the transformed files via the event data
		for (fsFileInfo theNextFile : theResult.transformedFiles)
		{
			// Every output gets event data, created if absent, carrying the business response code
			// list parsed in the constructor.
			fsEventData fed = theNextFile.getEventData();
			if (fed == null)
			{
				fed = new fsEventData();
				theNextFile.setEventData(fed);
			}
				
			fed.setAPIBusinessResponseCodes(itsAPIBusinessResponseCodeList);
		}
		
		return theResult;
	}

	/**
	 * Runs the ack translator on an acknowledgement; exactly one output is required, and the
	 * original's parameters are merged into it with the "source_" prefix.
	 */
	protected fsFileInfo transformAckFile(fsFileInfo theFile) throws Exception
	{
		List<fsFileInfo> theResult = pdrFileTranslationUtil.transformSourceFile(theFile, getSourceAckTranslator(theFile), itsHoldingDir, itsId, itsTranslatorDebugDir, "ack");
		if (theResult.size() != 1)
			throw new Exception("Illegal ack translator which returns multiple transformed files");
		fsFileInfo theResultFile = theResult.get(0);
		theResultFile.mergeEventParameters(theFile, "source_");
		return theResultFile;
	}
	
	/**
	 * Records the outcome on the file as process_status "true" or "false" plus a message (empty
	 * when null) so the status translator can use them; exactly one output is required.
	 */
	protected fsFileInfo processFileStatusTranslator(fsFileInfo theFile, boolean theOverallStatus, String theDataTransferStatusReason) throws Exception
	{
		theFile.addEventParameter(PARAM_PROCESS_STATUS, theOverallStatus ? "true" : "false");
		theFile.addEventParameter("process_status_message", Util.noNull(theDataTransferStatusReason));
		
		List<fsFileInfo> theResult = pdrFileTranslationUtil.transformSourceFile(theFile, getFileStatusTranslator(theFile), itsHoldingDir, itsId, itsTranslatorDebugDir, "status");
		if (theResult.size() != 1)
			throw new Exception("Illegal file status translator which returns multiple transformed files");
		fsFileInfo theResultFile = theResult.get(0);
		return theResultFile;
	}
	
	/**
	 * Sets file id and confidentiality on the file's transaction metadata, creating the metadata
	 * if absent. Names without an underscore get no values.
	 */
	private void deriveParametersFromFile(fsFileInfo theFile)
	{
		String theFileID = null;
   	    String theConfidentiality = null;
   	    
   	    fsTransactionMetaData theTransactionMetaData = theFile.getTransactionMetaData();
		if (theTransactionMetaData == null)
		{
			theTransactionMetaData = new fsTransactionMetaData();
			theFile.setTransactionMetaData(theTransactionMetaData);
		}
		
		String[] theNameParts = theFile.getName().split("_");
		
		if (theNameParts.length > 1)
   		{
   			// Example: "PUBLIC_int651_v3_1~a" matches, so file id becomes "INT651" and the last
   			// underscore part before "~" is "1", giving PUBLIC; any other value gives PRIVATE.
   			// Here the file id is set even if one already exists.
   			Matcher matcher = gasIntReportRegexPattern.matcher(theFile.getName());
			
			//if the filename matches the gas int report format, take the int report number as the file ID, filename pattern int<int number[a/b]> _v<version number>_... to differentiate different versions and allow merging of duplicates where the different version received
			if (matcher.matches())
			{
				String intReportNo = matcher.group("IntReportNo").toUpperCase();
				String classification = theNameParts[theNameParts.length-1].split("~")[0];
				theConfidentiality = classification.equalsIgnoreCase("1") ? "PUBLIC" : "PRIVATE";
				theFileID = intReportNo;
				theTransactionMetaData.setFileId(theFileID);
				theTransactionMetaData.setConfidentiality(theConfidentiality);
			}
   			else
   			{
   		   		// Otherwise the first part decides confidentiality and the file id joins the
   		   		// following parts up to the first integer part; e.g. "PUBLIC_PRICE_REPORT_123_x"
   		   		// gives PUBLIC and "PRICE_REPORT". An existing file id is kept.
   		   		StringBuilder sb = new StringBuilder();
   		   		
   		   		theConfidentiality = theNameParts[0].equalsIgnoreCase("PUBLIC") ? "PUBLIC" : "PRIVATE";
   		   		
   		   		for (int count = 1; count < theNameParts.length; count++)
   		   		{
   		   			if (!Util.isInteger(theNameParts[count]))
   		   			{
   		   				if (sb.length() > 0)
   		   					sb.append("_");
   		   				sb.append(theNameParts[count]);
   		   			}
   		   			else
   		   				break;
   		   		}
   		   		if (sb.length() > 0)
   		   			theFileID = sb.toString();
   		   		if (Util.isBlank(theTransactionMetaData.getFileId()))
   		   			theTransactionMetaData.setFileId(theFileID);
   		   		theTransactionMetaData.setConfidentiality(theConfidentiality);
   			}
   		}
	}
	
	/**
	 * Applies the source filename mask by default.
	 */
	protected fsConnectionFileFilter getFileFilter(Map<String, String> theAdditionalParams) throws Exception
	{
		return getFileFilter(theAdditionalParams, true);
	}
	
	protected fsConnectionFileFilter getFileFilter(Map<String, String> theAdditionalParams, boolean theApplySourceFileMask) throws Exception
	{
		String theDirectoryListingMask = null;
		// The server-side listing mask is used only when not recursing, so recursive listings are
		// unmasked; pollSourceAndFilter still applies the mask to files itself.
		if (!itsDirectoryRecurse && itsFileMaskSpec != null)
			theDirectoryListingMask = itsFileMaskSpec.getDirectoryListFileMask();

		fsConnectionFileFilter fdf = new fsConnectionFileFilter();
		fdf.setServerDirectoryListingFileMask(theDirectoryListingMask);
		fdf.setOutputFilenameMask(itsDestinationFilenameMask);
		
		// In EVENT mode the header template is passed unresolved; in other modes its tokens are
		// resolved against the cycle parameters.
		if (getScheduleModeIsEventOnly())
			fdf.setAPIHeaderValues(this.itsSourceAPIHeaderValues);
		else
			fdf.setAPIHeaderValues(ConfigTokenResolver.process(this.itsSourceAPIHeaderValues, theAdditionalParams));
		fdf.setAckAPIHeaderValues(this.itsSourceAckAPIHeaderValues);
		
		if (theApplySourceFileMask)
			fdf.setSourceFileMask(this.getSourceFilenameMask());
	
		return fdf;
	}
	
	/**
	 * Chooses between a real directory poll (events null) and listing from queued events. EVENT
	 * always uses events; EVENT_AND_POLL polls only once the interval has elapsed since the last
	 * poll; any other mode always polls.
	 */
	protected Map<String, fsFileInfo> pollSourceConnection(fsConnectionInt sourceConnection, String theSourceDir, Map<String, String> theParameterList) throws Exception
	{
		boolean applyPoll = true;
		
		if (getSchedulingMode().equalsIgnoreCase("EVENT"))
		{
			applyPoll = false;
		}
		else if (getSchedulingMode().equalsIgnoreCase("EVENT_AND_POLL"))
		{
			applyPoll = false;		
			
			if(itsLastPollTime != null) 
			{
				// E.g. with a 60000 ms interval and last poll at T, a poll happens on the first
				// cycle after T+60 s, and itsLastPollTime moves to that moment.
				Date nextPollTime = Util.dateOffset(itsLastPollTime, this.itsPollingIntervalMilliSecs, Calendar.MILLISECOND);
				
				applyPoll = TimeManager.getCurrDate().after(nextPollTime);
				
				if(applyPoll) {
					Util_Logger.info(logger, "Performing poll operation on event based data source [%s]", getDataSourceId());
					itsLastPollTime = TimeManager.getCurrDate();
				}
			}
		}
		
		return sourceConnection.listFiles(theSourceDir, this.getFileFilter(theParameterList), applyPoll ? null : this.itsWorkQueue.getEvents());
	}
	
	/**
	 * Keeps directories only when recursing, and keeps files only if they pass the mask, both size
	 * bounds and the JEXL filter.
	 */
	private List<fsFileInfo> pollSourceAndFilter(fsConnectionInt sourceConnection, String theSourceDir, Map<String, String> theParameterList) throws Exception
	{
		List<fsFileInfo> theSourceFileList = new ArrayList<fsFileInfo>();
		
		Map<String, fsFileInfo> tempDirectoryList = pollSourceConnection(sourceConnection, theSourceDir, theParameterList);
		if (tempDirectoryList != null)
		{
			for (fsFileInfo nextSourceFile : tempDirectoryList.values())
			{
				if (nextSourceFile.isDirectory())
				{
					if (this.itsDirectoryRecurse)
						theSourceFileList.add(nextSourceFile);
				}
				else 
				{
					boolean theFileMaskOK = itsFileMaskSpec.checkFileMask(nextSourceFile.getFilename());
					
					// check that file size is greater than minimum size
					boolean minSizeOK = false;
					// Negative minimum disables the check; otherwise size must be strictly
					// greater, so a minimum of 0 excludes empty files.
					if (itsMinFileSizeBytes < 0)
						minSizeOK = true;
					else
					{
						// Connections that report no size let the file through with a warning
						// rather than rejecting it.
						if (nextSourceFile.getSize() == null)
						{
							Util_Logger.warning(logger, "Data source [" + sourceConnection.getDataSourceId() + "] does not support file size attributes, ignoring thread minimum size threshold");
							minSizeOK = true;
						}
						else if (nextSourceFile.getSize() > itsMinFileSizeBytes)
							minSizeOK = true;
						else
							Util_Logger.debug(logger, "Skipping file " + nextSourceFile.getFilename() + ", size = " + nextSourceFile.getSize() + " bytes, minimum size > " + itsMinFileSizeBytes + " bytes");
					}
					// check that file size is less than maximum size
					boolean maxSizeOK = false;
					// Negative maximum disables the check; otherwise size must be less than or
					// equal to the maximum, e.g. maximum 1000 keeps a 1000-byte file.
					if (itsMaxFileSizeBytes < 0)
						maxSizeOK = true;
					else
					{
						if (nextSourceFile.getSize() == null)
						{
							Util_Logger.warning(logger, "Data source [" + sourceConnection.getDataSourceId() + "] does not support file size attributes, ignoring thread maximum size threshold");
							maxSizeOK = true;
						}
						else if (nextSourceFile.getSize() <= itsMaxFileSizeBytes)
							maxSizeOK = true;
						else
							Util_Logger.debug(logger, "Skipping file " + nextSourceFile.getFilename() + ", size = " + nextSourceFile.getSize() + " bytes, maximum size <= " + itsMaxFileSizeBytes + " bytes");
					}
					
					// Populates the file's variables and copies its own parameters under the
					// "source_" prefix, then the cycle parameters, so both the JEXL context and
					// later token resolution can see them.
					nextSourceFile.populateFileVariables(null);
					nextSourceFile.mergeEventParameters(nextSourceFile, "source_");
					if (theParameterList != null)
						nextSourceFile.addEventParameters(theParameterList);
					
					boolean passedJexlFilter = true;
					
					if (this.jexlExpression != null)
					{
						// Starts false so any evaluation error below leaves the file excluded.
						passedJexlFilter = false;
						
						// Each event parameter becomes a JEXL variable of the same name with a
						// string value.
						MapContext jexlContextVariables = new MapContext();
						
						fsEventData fed = nextSourceFile.getEventData();
						
						if(fed.getEventParameters() != null)
						{
							for(Map.Entry<String, String> p : fed.getEventParameters().entrySet())
							{
								jexlContextVariables.set(p.getKey(), p.getValue());
								Util_Logger.debug(logger, "Added JEXL context variable [" + p.getKey() + "] with value [" + p.getValue() + "]");
								
							}
						}
						
						try
						{
							// The expression must yield a Boolean for the cast to succeed.
							passedJexlFilter = (Boolean)jexlExpression.evaluate(jexlContextVariables);
						}
						catch (JexlException.Variable v)
						{
							Util_Logger.errorNoRaise(logger, "Undefined variable '%s' in poll source filter binding. Location: line %d, column %d",
									v.getVariable(), v.getInfo().getLine(), v.getInfo().getColumn());
						}
						catch (JexlException.Property p)
						{
							Util_Logger.errorNoRaise(logger, "Unresolvable property '%s' in poll source filter binding. Location: line %d, column %d",
									p.getProperty(), p.getInfo().getLine(), p.getInfo().getColumn());
						}
						catch (JexlException.Method m)
						{
							Util_Logger.errorNoRaise(logger, "Unresolvable method '%s' in poll source filter binding. Location: line %d, column %d",
									m.getMethod(), m.getInfo().getLine(), m.getInfo().getColumn());
						}
						catch (JexlException.Parsing p)
						{
							Util_Logger.errorNoRaise(logger, "Parsing error in poll source filter binding: %s", p.getMessage());
						}
						catch (JexlException e)
						{
							Util_Logger.errorNoRaise(logger, "JEXL evaluation error in poll source filter binding: %s", e.getMessage());
						}
					}
				
					
					// check that the filename matches the patterns before adding
					if (theFileMaskOK && minSizeOK && maxSizeOK && passedJexlFilter)
						theSourceFileList.add(nextSourceFile);
				}
			}
		}
		return theSourceFileList;
	}
	
	/**
	 * Sorts the filtered listing with the comparator for the configured process order;
	 * timestamp-based orders are applied only when the connection supports timestamps, otherwise
	 * the listing order is kept and a warning logged.
	 */
	protected List<fsFileInfo> pollSource(fsConnectionInt sourceConnection, String theSourceBaseDir, String theSourceDir, Map<String, String> theParameterList) throws Exception
	{
		List<fsFileInfo> theSourceFileList = pollSourceAndFilter(sourceConnection, theSourceDir, theParameterList);
		
		//
		// sort by the configured process order (timestamp based orders need a connection which supports timestamps)
		//
		fsFileComparatorInt theComparatorInt = fsFileComparatorManager.getInstance().getComparator(this.getProcessOrder());
		if (theComparatorInt.requiresTimestamp())
		{
			if (sourceConnection.supportsFileTimestamps())
				Collections.sort(theSourceFileList, theComparatorInt);
			else
				Util_Logger.warning(logger, "Sort order of " + this.getProcessOrder() + " not supported in source " + sourceConnection.getDataSourceId());
		}
		else
			Collections.sort(theSourceFileList, theComparatorInt);
		
		return theSourceFileList;
	}
	
	/**
	 * Marking the file completed makes a later processSingleFile call on the same object skip it.
	 * When a file event handler exists, each call starts a new thread for it, so callbacks run
	 * concurrently and their failures are only logged.
	 */
	protected void fileProcessSuccess(fsConnectionInt sourceConnection, fsFileInfo theFile)
	{
		theFile.setCompleted(true);
 
		if (this.itsActivityMonitor)
		{
			itsParent.updateLastBusyTime(this.getDataSourceId());
		}
		itsLastProcessTime = TimeManager.getCurrDate();
		
		// call pdrTransfer callback handler
		if (itsFileEventHandler != null)
		{
			// NB. This could have many sync handlers stacked up behind one another
			// If blocked then consider reimplementing using a queue to spawn the thread to service the handlers
			// in that case, would need to consider the guarantee of processing ordering in a multi thread spawning context
			Thread theThread = new Thread(() ->
          	{
          		try
          		{
          			itsFileEventHandler.fileProcess(sourceConnection.getDataSourceId(), theFile.getFilename());
	  			}
  				catch (Exception e)
  				{
					Util_Logger.errorNoRaise(logger, e, "Error calling batcher event handler: " + e.getMessage());
	  			}
    		});
			theThread.setDaemon(itsFileEventHandler.useDaemonThread());
			theThread.start();
		}
	}
	
	/**
	 * Same callback pattern as fileProcessSuccess but per destination, passing the source and
	 * destination data source ids and the destination directory.
	 */
	private void fileProcessTargetSuccess(fsConnectionInt sourceConnection, String theFilename, fsConnectionInt destConnection, String theDestDir)
	{
		// call pdrTransfer callback handler
		if (itsFileEventHandler != null)
		{
			// NB. This could have many sync handlers stacked up behind one another
			// If blocked then consider reimplementing using a queue to spawn the thread to service the handlers
			Thread theThread = new Thread(() ->
          	{
          		try
          		{
          			itsFileEventHandler.fileProcessToTarget(sourceConnection.getDataSourceId(), theFilename, destConnection.getDataSourceId(), theDestDir);
	  			}
  				catch (Exception e)
  				{
					Util_Logger.errorNoRaise(logger, e, "Error calling batcher targetted event handler: " + e.getMessage());
	  			}
    		});
			theThread.setDaemon(itsFileEventHandler.useDaemonThread());
			theThread.start();
		}
	}

	/**
	 * Recurses into a directory entry only when recursion is on, returning the files processed in
	 * that subtree and 0 otherwise. Child source paths always use "/"; destination paths get the
	 * child name only when itsSubDirListDest is set.
	 */
	private int processSingleDirectory(fsConnectionInt sourceConnection, String theSourceBaseDir, String theSourceDir, fsFileInfo theFile, List<String> theDestDirList, Map<String, String> theParameterList) throws ApplicationException
	{
		int theChildFiles = 0;
		
		if (theFile.isDirectory() && this.getDirectoryRecurse())
		{
			List<String> theChildDestDirList = new ArrayList<String>(); 
			
			String theNextSourceDir = theSourceDir + "/" + theFile.getFilename();
			for (String nextDestDir : theDestDirList)
			{
				if (this.itsSubDirListDest)
					nextDestDir = nextDestDir + "/" + theFile.getFilename();
				theChildDestDirList.add(nextDestDir);
			}
			theChildFiles = pollAndProcessDirectory(theSourceBaseDir, theNextSourceDir, theChildDestDirList, sourceConnection, theParameterList);
		}
		return theChildFiles;
	}
	
	/**
	 * Transaction archiving needs both a downloaded source file and an active archive
	 * configuration.
	 */
	private boolean doTransactionArchive()
	{
    	if (downloadSourceFile() && this.getTransactionArchiveIsActive())
    		return true;
    	else
    		return false;
	}
	
	/**
	 * Returns null unless archiving applies; otherwise resolves the configured data dir tokens
	 * against the file.
	 */
	protected String getTransactionArchiveDir(fsFileInfo theFile) throws Exception
	{
		String theArchiveDir = null;
		
		if (doTransactionArchive())
    	{    			
    		theArchiveDir = ConfigTokenResolver.process(itsTransactionArchiveDataDir, theFile);
    	}
		return theArchiveDir;
	}
	
	/**
	 * Joins the archive root with the relative archive directory through WebHelper.buildURL.
	 */
	protected String getTransactionArchiveTargetDir(String theTransactionArchiveDir) throws Exception
	{
		String theArchiveTargetDir = null;
		
		theArchiveTargetDir = WebHelper.buildURL(itsTransactionArchiveRootDir, theTransactionArchiveDir);
		return theArchiveTargetDir;
	}
	
	/**
	 * Opens a connection to the archive data source, creates the target directory and uploads the
	 * file, deleting the local copy when doDelete is true. The connection is returned to its
	 * factory in all cases once one was obtained.
	 */
	protected void sendFileForAuditTrail(fsFileInfo theFile, String theArchiveTargetDir, boolean doDelete) throws Exception
	{
		FilesystemManager theFilesystemManager = FilesystemManager.getInstance();

		fsConnectionInt sourceConnection = null;
		fsConnectionFactoryInt dataSourceFactory = null;

		try
		{
			dataSourceFactory = theFilesystemManager.getDataSourceFactoryForSource(itsTransactionArchiveDataSource);
			sourceConnection = dataSourceFactory.getConnection(itsTransactionArchiveDataSource);
			sourceConnection.makeDir(theArchiveTargetDir);
			sourceConnection.putFile(theFile, theArchiveTargetDir, doDelete, null);
		}
		catch (Exception e)
		{
			// just log message but do not stop processing 
			Util_Logger.error(logger, e, "Unable to archive transaction [%s]: %s", theFile.getFilename(), e.getMessage());
		}
		finally
		{
			if (dataSourceFactory != null)
				dataSourceFactory.freeConnection(sourceConnection);
		}
	}
	
	/**
	 * Processes one source file against every destination directory and returns true when at least
	 * one destination reported SUCCESS. TooManyRequestsException is rethrown to the caller; other
	 * failures are logged and reported through the status translator.
	 */
	@SuppressFBWarnings(value = {"VO_VOLATILE_INCREMENT", "RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE", "MT_CORRECTNESS"}, justification="this.itsTotalFilesProcessed only ever incremented by a single thread, but read by other threads")
	public boolean processSingleFile(fsConnectionInt sourceConnection, String theSourceBaseDir, String theSourceDir, fsFileInfo theFile, 
			fsConnectionInt destConnection, List<String> theDestDirList, List<Map<String, fsFileInfo>> theDestDirListing, Map<String, String> theParameterList) throws ApplicationException, TooManyRequestsException
	{
		boolean completed = false;
		boolean byPass = false;
		
		// Start and end times for the download and for each output file, used to fill the audit
		// records.
		class batcherJobTransferTimes
		{
			public String Filename;
			public Date StartDate;
			public Date EndDate;
		}
		
		batcherJobTransferTimes sourceTransferTimes = new batcherJobTransferTimes();
		Map<String, batcherJobTransferTimes> destFileTransferTimes = new HashMap<String, batcherJobTransferTimes>();
		
   		// Start of the whole per-file process, used for the thread process dates and the elapsed
   		// time in the completion log.
   		Date processStartDate = TimeManager.getCurrDate();
   		
		// only process the file if it is not already being processed by another instance of this thread
		LockManager lm = LockManager.getInstance();
		try
		{
			// addTask refuses a lock id that is already registered, so a file being handled by
			// another worker is skipped and false returned.
			if(lm.addTask(theFile.getLockId()))
			{
				try
	       		{
	       			// Files already completed or removed since the listing are skipped, though the
	       			// finally block below still runs.
	       			if (sourceConnection.exists(theFile) && !theFile.isCompleted())
	       			{
	       				// get lock on source file here before downloading!!! A file whose lock is not
	       				// taken (held by another process) is left for a later round.
	       				if (sourceConnection.lockFile(theFile).isValid() && theFile.canProcessLockCheck())
	       				{
	       					sourceTransferTimes.Filename = theFile.getFilename();
		       				sourceTransferTimes.StartDate = TimeManager.getCurrDate();
		       				// Applies the source filename mask to the file before download and
		       				// transformation.
		       				theFile.processFilenameMask(this.itsSourceFilenameMask);
		       				fsFileInfo theTransformedFile = null;
		       				ValidationModuleResult theValidationResult = null;
		       	    		SourceTransformResult theTransformResult = null;
		       	    		fsProcessStatus theActionResult = null;
		       	    		
		       	       		for (int count = 0; count < theDestDirList.size(); count++)
		       	       		{
		       	       			// First and last flags let subclasses do one-off work on the first
		       	       			// and final destination.
		       	       			boolean isFirstDestDir = (count == 0);
		       	       			boolean isLastDestDir = (count == theDestDirList.size()-1);
		       	    			
		       	       			Map<String, fsFileInfo> theDestDirEntires = null;
		       	       			String theDestDir = theDestDirList.get(count);
		       	    			
		       	       			if (requiresDestinationDirectoryListing())
		       	       				theDestDirEntires = theDestDirListing.get(count);
		       	       			
		       	       			// check that any required files in the destination directory are present for current file
		       	       			if (processFileCheck(theFile, theDestDirEntires, isFirstDestDir))
		       	       			{
		       	       				// The start process event and attempt count happen once per
		       	       				// file, on the first destination, and only if that
		       	       				// destination's check passed.
		       	       				if (isFirstDestDir)
		       	       				{
		       	       					Util_Logger.debug(logger, "Executing start process event for [%s]", theFile.getFilename());
		       	       					theFile.incrementProcessAttempts();
		       	       					sourceConnection.startProcess(theFile);
		       	       				}
		       	       				
		       	       				// only download source file once
		       	       				if (downloadSourceFile())
		       		    			{
		       	       					// theTransformedFile stays set after the first download,
		       	       					// so later destinations reuse the same local copy.
		       	       					if (theTransformedFile == null)
		       	       					{
		       	       						LocalFileDetails fileDetails = getSourceFile(sourceConnection, theFile, theParameterList);
		       	       						sourceTransferTimes.EndDate = TimeManager.getCurrDate();
		       	       						theTransformedFile = fileDetails.localFile;
		       	       						theValidationResult = fileDetails.validationStatus;
		       	       					}
		       	       				}
		       	       				else
		       	       				{
		       	       					theTransformedFile = theFile;
		       	       					theValidationResult = new ValidationModuleResult(ValidationPayload.of(theFile));
		       	       					theValidationResult.completedValidation();
		       	       				}
		       	       				
		       	    				if (theTransformedFile != null)
		       	    				{
		       	    					// Transformation runs only when the validation status is
		       	    					// accepted; otherwise the untransformed source file is the
		       	    					// sole output.
		       	    					boolean validationOk = this.getValidationStatusForTransform().isAccepted(theValidationResult.getValidationStatus());
		       	    					
		       	       					// Built once on the first destination that reaches this
		       	       					// point and reused for the rest.
		       	       					if (theTransformResult == null)
			       	    				{
			       	    					// do source transforms only once
			       	       					// NB. as we download from same source on all destinations, only do source transform on first file
			       	    					if (validationOk)
			       	       						theTransformResult = transformSourceFile(theFile, theTransformedFile);
			       	    					else
			       	    					{
			       	    						theTransformResult = new SourceTransformResult();
			       	    						theTransformResult.changedFilename = false;
			       	    						theTransformResult.changedPayload = false;
			       	    						theTransformResult.transformedFiles.add(theFile);
			       	    					}
			       	    				}
		       	       					
		       	       					boolean hasSuccess = false;
		       	       					boolean hasFailure = false;
		       	       					
		       	       					String origDestDir = theDestDir;
		       	       					
		       	       					if (theTransformResult != null)
		       		       				{
	       		       						for (fsFileInfo theNextFile : theTransformResult.transformedFiles)
		       	       						{
	       		       							// if supplied use event parameters which are custom set by the transformer
	       		       							String theDestPath = origDestDir;
	       		       							if (theNextFile.getEventData() != null && theNextFile.getEventData().getEventParameters() != null)
	       		       								theDestPath = ConfigTokenResolver.process(origDestDir, theNextFile.getEventData().getEventParameters());
	       		       							
	       		       							// Keyed by output filename: the first destination
	       		       							// records the start time and each later one
	       		       							// overwrites the end time, so the recorded span
	       		       							// covers all destinations.
	       		       							if (!destFileTransferTimes.containsKey(theNextFile.getFilename()))
	       		       							{
	       		       								// new destination file so start tracking times
	       		       								batcherJobTransferTimes destJobTransferTimes = new batcherJobTransferTimes();
	       		       								destJobTransferTimes.Filename = theNextFile.getFilename();
	       		       								destJobTransferTimes.StartDate = TimeManager.getCurrDate();
	       		       								destFileTransferTimes.put(destJobTransferTimes.Filename, destJobTransferTimes);
	       		       							}
	       		       							
		       	       							// now process destination files
		       	       							theActionResult = processSingleFileAction(sourceConnection, theFile, theNextFile, theSourceDir, destConnection, ConfigTokenResolver.process(theDestPath, theFile), 
		       	       								theDestDirEntires, isFirstDestDir, isLastDestDir, theValidationResult);
		       	       							
		       	       							// log status
		       	       							if (theActionResult.getProcessStatus() == fsProcessStatusEnum.SUCCESS)
		       	       								hasSuccess = true;
		       	       							if (theActionResult.getProcessStatus() == fsProcessStatusEnum.FAILED)
		       	       								hasFailure = true;
		       	       							if(theActionResult.getProcessStatus() == fsProcessStatusEnum.FIRE_AND_FORGET_REJECT)
	       	       									byPass = true;
		       	       							
		       	       							destFileTransferTimes.get(theNextFile.getFilename()).EndDate = TimeManager.getCurrDate();
		       	       						}
		       	       							
		       		       					// Any SUCCESS marks the file completed and fires the
		       		       					// target callback even if other outputs failed; FAILED
		       		       					// with no success throws, which the catch below turns
		       		       					// into a false status report.
		       		       					if (hasSuccess)
		       		       					{
		       		       						fileProcessTargetSuccess(sourceConnection, theTransformedFile.getFilename(), destConnection, theDestDir);
		       		       						completed = true;
		       		       					}
		       		       					else if (hasFailure)
		       		       						throw new Exception("detected error in process handler");
		       		       				}
		       	    				}
		       	       				
		       	       			}
		       	       		}
		       	       		
		       	       		// Only the last action result is examined, i.e. that of the final
		       	       		// output at the final destination reached. Its acknowledgement is
		       	       		// transformed, archived to the ack directory or deleted, and merged
		       	       		// into the file's parameters with the "ack" prefix before the status
		       	       		// translator runs.
		       	       		if (completed)
		  					{
		       	       			if (theActionResult != null)
		       	       			{
		       	       				fsFileInfo fii = theActionResult.getAcknowledgementResponse();
		       	       				if (fii != null)
		       	       				{
		       	       					boolean theAckStatus = theActionResult.getProcessStatus() == fsProcessStatusEnum.SUCCESS;
		       	       					fii.addEventParameter(PARAM_PROCESS_STATUS, Boolean.toString(theAckStatus));
		       	       					fsFileInfo theAckFile = transformAckFile(theActionResult.getAcknowledgementResponse());
		       	       				
		       		       				String theAckArchivePath = ConfigTokenResolver.process(this.itsSourceAckDir, theAckFile);		       							       					
		       							if (!Util.isBlank(theAckArchivePath))
		       							{
		       								Util_Logger.info(logger, "Archiving acknowledgement file [" + theAckFile.getFilename() + "] to " + theAckArchivePath);
		       								sourceConnection.putFile(theAckFile, theAckArchivePath, true, null); 
		       							}
		       							else
		       							{
		       								Util_Logger.info(logger, "Removing acknowledgement file [" + theAckFile.getFilename() + "] as no archive folder defined");
		       								sourceConnection.deleteFile(theAckFile);
		       							}
		       							
		       							theFile.addEventParameters(theAckFile, "ack");
		       							
		       							// execute the file status translator
		       							Util_Logger.debug(logger, "Executing status translator for [%s]", theFile.getFilename());
		       							processFileStatusTranslator(theFile, theAckStatus, null);	
		       	       				}	
		       	       			}
		       	       		}

	       	           	    Date processEndDate = TimeManager.getCurrDate();
		       	       		// Holds the elapsed milliseconds since processStartDate; it is logged
		       	       		// with an "ms" suffix in the completion message.
		       	       		long bytesPerSecond = processEndDate.getTime() - processStartDate.getTime();
					
		       	       		// Bypassed files skip statistics and audit records but are still
		       	       		// archived or deleted and logged.
		       	       		if (completed || byPass)
		       	       		{
		       	       			if (completed)
		       	       			{
		    		       		itsTotalFilesProcessed++;
		    		       		// Sizes are converted to kilobytes, with a null size counting as
		    		       		// zero; the source total counts the downloaded file and the
		    		       		// destination total sums all outputs once.
		    		       		double theKiloBytesTransferred = (theTransformedFile.getSize() == null) ? 0.0 : ((double)theTransformedFile.getSize() / 1024.0);
		    		       		itsSourceTotalKiloBytesTransferred += theKiloBytesTransferred;
		    		       		
		    		       		double theTotalDestKiloBytesTransferred = 0;
		    		       		for (fsFileInfo theNextFile : theTransformResult.transformedFiles)
		    		       			theTotalDestKiloBytesTransferred += (theNextFile.getSize() == null) ? 0.0 : ((double)theNextFile.getSize() / 1024.0);
		    		       		
		    		       		itsDestinationTotalKiloBytesTransferred += theTotalDestKiloBytesTransferred;
		    		       		
		    		       		// Receive activity counts one file, send activity counts one per
		    		       		// output file.
		    		       		FilesystemManager.getInstance().updateReceiveActivity(itsDataSourceId, 1, theKiloBytesTransferred);
		    		       		FilesystemManager.getInstance().updateSendActivity(itsDataDestinationId, theTransformResult.transformedFiles.size(), theTotalDestKiloBytesTransferred);
		    		       			
		    		       		// extract file related parameters (e.g. ID and CLASSIFICATION) here so they can be included in the transformer file and payloads section of the transaction audit message
		    		       		deriveParametersFromFile(theFile);			       		

		    		       		// if flagged for audit trail then send processed files to audit location for archiving
		    		       		String theSourceArchivePath = null;
		    		       		String theSourceTransformedArchivePath = null;
		    		       		String theDestArchivePath = null;
		    		       		String theSourceTargetArchivePath = null;
		    		       		String theDestTargetArchivePath = null;
		    		       		
		    		       		// With a pre-transform backup, source and outputs are archived
		    		       		// under separate "source" and "dest" sub-directories, e.g. "tx/a"
		    		       		// gives "tx/a/source" and "tx/a/dest"; otherwise both share the
		    		       		// same directory.
		    		       		String theTransactionArchiveDir = getTransactionArchiveDir(theFile);
		    		       		if (!Util.isBlank(theTransactionArchiveDir))
		    		       		{
		    		       			// if file was altered before any transform separate orig from transformed files
		    		       			if (theTransformResult.preTransformBackup != null)
		    		       			{
		    		       				theSourceTransformedArchivePath = theTransactionArchiveDir + "/source";
		    		       				theDestArchivePath = theTransactionArchiveDir + "/dest";	 // NB. For ONE => MANY transformations then don't bother sub-dir individual outputs	    		       				
		    		       			}
		    		       			else
		    		       			{
		    		       				// payload is unchanged so output file will have same archive path
		    		       				theSourceTransformedArchivePath = theTransactionArchiveDir;
		    		       				theDestArchivePath = theTransactionArchiveDir;
		    		       			}
		    		       			
		    		       			theSourceArchivePath = theSourceTransformedArchivePath;
		    		       			theSourceTargetArchivePath = getTransactionArchiveTargetDir(theSourceTransformedArchivePath);
		    		       			theDestTargetArchivePath = getTransactionArchiveTargetDir(theDestArchivePath);
		    		       		}

		    		       		// now register a transaction audit record for all actions at all stages of transformation and transmission
		    		       		pdrMonitorManager pm = pdrMonitorManager.getInstance();
		    		       		
		    		       		// use a GUID across all records of this transaction to group all audits related to the original transaction 
		    		       		String theGatewayTransactionId = UUID.randomUUID().toString();
		    		       	    int theGatewayTransactionLeg = 0;
		    		       	    
		    		       	    // generate an audit record for the source data source
		    		       	    // logically this record represents the Process() event and associated statistics
		    		       	    pdrPerformanceRec originFileProcess = new pdrPerformanceRec();
		    		       	    originFileProcess.setDataSource(this.getDataSourceId());
		    		       	    originFileProcess.setThreadId(Integer.toString(this.getId()));
		    		       	    originFileProcess.setStartDate(sourceTransferTimes.StartDate);
		    		       	    originFileProcess.setEndDate(sourceTransferTimes.EndDate);
		    		       	    originFileProcess.setThreadProcessStartDate(processStartDate);
		    		       	    originFileProcess.setThreadProcessEndDate(processEndDate);
		    		       	    originFileProcess.setFilename(theFile.getName());
		    		       	    originFileProcess.setFileExtension(theFile.getExtension());
		    		       	    originFileProcess.setTransactionMetaData(theFile.getTransactionMetaData());
		    		       	    originFileProcess.setJobType("DOWNLOAD");
		    		       	    originFileProcess.setJobSize((theTransformedFile.getSize() == null) ? 0 : theTransformedFile.getSize()); // Note. for audit of dowload datasources, log size of final file downloaded (after any source transforms)
		    		       	    originFileProcess.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
		    		       	    
		    		       	    // The content creation date is recorded only when the modified
		    		       	    // date is marked exact.
		    		       	    if (theFile.getModifiedDateExact())
		    		       	    	originFileProcess.setContentCreationDate(theFile.getModifiedDate());
		    		       	    originFileProcess.setEventReceivedDate(theFile.getEventReceivedDate());		    		       	    
		    		       	    
		    		       	    originFileProcess.setGatewayTransactionId(theGatewayTransactionId);
		    		       	    originFileProcess.setGatewayTransactionLeg(theGatewayTransactionLeg++);
		    		       	    
		    		       	    originFileProcess.setTransactionArchiveDir(theSourceArchivePath);
		    		       	    
		    		       	    this.updatePerformanceDataSource(theFile, originFileProcess);
		    		       	    
		    		       	    // issue audit record to collector
		    		       	    pm.addPerformanceRecord(originFileProcess);
		    		       		
		    		       	    // now send any audit entry to archive payload location
		    		       	    if (!Util.isBlank(theSourceArchivePath))
		    		       	    {
		    		       	    	// if file was altered before any transform then archive that version
		    		       	    	if (theTransformResult.preTransformBackup != null)
		    		       	    		sendFileForAuditTrail(theTransformResult.preTransformBackup, theSourceTargetArchivePath, true);
		    		       	    	// else use transformed mask as no change from source
		    		       	    	else
		    		       	    		sendFileForAuditTrail(theTransformedFile, theSourceTargetArchivePath, true);
		    		       	    }
		    		       	    
		    		       	    // now generate an audit record for each target data source, 
		    		       	    // logically this record represents a target Post() event and associated statistics
		    		       	    for (fsFileInfo theNextFile : theTransformResult.transformedFiles)
		    		       	    {
		    		       	    	// grab meta data from the file now that it's filename is to spec
		    		       	    	deriveParametersFromFile(theNextFile);			       		
		    		       	    	
		    		       	    	// Each destination record starts as a full copy of the source
		    		       	    	// record, so only the fields that differ are reset below.
		    		       	    	pdrPerformanceRec destFileUpload = ObjectUtilities.deepClone(originFileProcess);	// deep clone the source audit record to destination audit record as all properties
		    		       	    																					// should be preset already, then override as required only changed fields
		    		       	    	
		    		       	    	destFileUpload.setDataSource(this.getDataDestinationId());
		    		       	    	destFileUpload.setGatewayTransactionLeg(theGatewayTransactionLeg++);
		    		       	    	destFileUpload.setFilename(theNextFile.getName());
		    		       	    	destFileUpload.setFileExtension(theNextFile.getExtension());
		    		       	    	destFileUpload.setJobSize((theNextFile.getSize() == null) ? 0 : theNextFile.getSize());
		    		       	    	destFileUpload.setTransactionMetaData(theNextFile.getTransactionMetaData());
		    		       	    	destFileUpload.setTransactionArchiveDir(theTransactionArchiveDir);
		    		       	    	destFileUpload.setJobType("UPLOAD");
		    		       	    	
		    		       	    	batcherJobTransferTimes destJobTransferTimes = destFileTransferTimes.get(theNextFile.getFilename());
		    		       	    	destFileUpload.setStartDate(destJobTransferTimes.StartDate);
		    		       	    	destFileUpload.setEndDate(destJobTransferTimes.EndDate);
		    		       	    	
				    		       	// instrument datasource specific audit data
		    		       	    	this.updatePerformanceDataDest(theNextFile, destFileUpload);
		    		       	    	
				    		       	// issue audit record to collector
				    		       	pm.addPerformanceRecord(destFileUpload);		
				    		       	
				    		       	// now send any converted file to the audit location for archiving versions of output file
		    		       	    	if (theTransformResult.changedPayload || theTransformResult.changedFilename)
		    		       	    	{
		    		       	    		if (!Util.isBlank(theDestTargetArchivePath))
		    		       	    			sendFileForAuditTrail(theNextFile, theDestTargetArchivePath, true);
		    		       	    	}
		    		       	    }
		       	       			}
		    		       		
		       					// Archiving takes priority over deletion. process_status is added
		       					// first so archive path tokens can depend on the outcome.
		       					if (!Util.isBlank(itsSourceArchiveDir))
		       					{
		       						try
		       						{
		       							if (theActionResult != null)
		       								theFile.addEventParameter(PARAM_PROCESS_STATUS, Boolean.toString(theActionResult.getProcessStatus() == fsProcessStatusEnum.SUCCESS));
		       							
		       				            String theArchivePath = ConfigTokenResolver.process(this.itsSourceArchiveDir, theFile);
		       				            
		       				            // this is where the directory structure is preserved between source and archive
		       				            if (theSourceDir.length() > theSourceBaseDir.length())
		       				            	theArchivePath += theSourceDir.substring(theSourceBaseDir.length());		       				            
		       				            
		       				            if (this.itsDirectoryRecurse)
		       				            {
		       				            	// create any required directories required on move
		       				            	sourceConnection.makeDir(theArchivePath);
		       				            }
		       				            
		       				            // An existing archive copy with the same name is removed
		       				            // first so the move can take its place.
		       				            if (sourceConnection.exists(theArchivePath, theFile.getFilename()))
		       				            {
		       				            	// do overwrite the file now in the archive directory
		       				            	sourceConnection.deleteFile(theArchivePath, theFile.getFilename());
		       				            }
		       				            
		       				            // release lock on file before archive move/copy
		       							if (theFile.processWithLock() && theFile.hasValidLock())
		       							{
		       								theFile.releaseLock();
		       							}

		       							sourceConnection.renameFile(theSourceDir, theFile.getFilename(), theArchivePath, theFile.getFilename());
		       						}
		       		    			catch (FtpException e)
			   					    {
		       							// FTP reply 550 is treated as contention with another
		       							// consumer and logged only at debug.
		       							if (e.getReplyCode() == 550)
		       							{
		       								Util_Logger.debug(logger, "Detected FTP get file contention error: " + e.getReplyCode() + ", " + e.getMessage() + " in thread " + this.getId());
			    				        }
				       		    		else
			    					    {
		       		    					Util_Logger.warning(logger, e, "Detected problem with archive of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + e.getMessage());
			    				        }
		       						}
		       						catch (Exception e)
	       							{
		       		    				Util_Logger.warning(logger, e, "Detected problem with archive of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + e.getMessage());
	       							}
		       					}
	       						else if (this.removeSourceFileAfterProcessing())
		       					{
	       							if (sourceConnection.logOperations())
		       							Util_Logger.info(logger, "Now deleting " + theFile.getFilename() + " in thread " + this.getId());
			       		    		try
			    				    {
			    				    	sourceConnection.deleteFile(theFile);
			    				    }
			       		    		catch (FtpException e)
			   					    {
			    				    	if (e.getReplyCode() == 550)
			       		    			{
	    		       							Util_Logger.debug(logger, "Detected FTP get file contention error: " + e.getReplyCode() + ", " + e.getMessage() + " in thread " + this.getId());
			    				        }
			       		    			else
			    				       	{
			    				       		Util_Logger.warning(logger, e, "Detected problem with delete of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + e.getMessage());
			    				        }
			   					    }
				       		    	catch (Exception e)
			       		    		{
				       		    		Util_Logger.warning(logger, e, "Detected problem with delete of " + theFile.getFilename() + " in thread ID " + this.getId() + ": " + e.getMessage());
			    				    }
		       					}
		       					
	       						boolean bPayloadChange = theTransformResult.changedPayload || theTransformResult.changedFilename;
		       					if (bPayloadChange)
		       						for (fsFileInfo theNextFile : theTransformResult.transformedFiles)
		       							Util_Logger.info(logger, "Delivered transformed file [" + theNextFile.getFilename() + "] to destination in thread " + this.getId());
		       				
		       					Util_Logger.info(logger, "Completed processing of " + theFile.getFilename() + " [" + theTransformedFile.getSize() + " bytes, " + bytesPerSecond + " ms] in thread " + this.getId());
		       					
		       					// The success callback fires only for completed files, not
		       					// bypassed ones.
		       					if (completed)
		       						fileProcessSuccess(sourceConnection, theFile);
		       	       		}
	       				}
	       			}
	       		}
	       		catch (Exception e) 
	       		{
	       			// propogate this exception back to stop processing of further files until this source folder is polled again
	       			if (e instanceof TooManyRequestsException)
	       				throw e;
	       			
	       			// report error for this single batch file
	    			Util_Logger.debug(logger, "Executing status translator for [%s]", theFile.getFilename());
	    			// Reports the failure with the exception message through the status translator
	    			// before the error is logged.
	    			processFileStatusTranslator(theFile, false, e.getMessage());
	    			
	    			Util_Logger.error(logger, e, "Detected error processing file " + theFile.getFilename() + " in thread ID " + this.getId());
	       		}
	       		finally
	       		{
	       			// Cleanup runs whenever the lock task was registered: end process event, file
	       			// lock release, deletion of the holding directory copy and finally removal of
	       			// the lock task so the file can be taken again.
	       			try
	       			{
		       			Util_Logger.debug(logger, "Executing source end process event for [%s]", theFile.getFilename());
		       			sourceConnection.endProcess(theFile, true);
	       			}
	       			catch (Exception e)
	       			{
	       				Util_Logger.errorNoRaise(logger, e, "Detected error executing status translator for [%s]: %s", theFile.getFilename(), e.getMessage());
	       			}
	       
	       			// in all cases cleanup by removeing lock entry for this file
	       			sourceConnection.releaseFileLock(theFile);
	       			
	       			// delete any temporary holding directory file
	       			// NB this shouldn't be reqd if source connecton is on local system in this case connections point to holding dir
	       			// currently files are downloaded from source to temporary holding dir and back to destination
	       			FileUtilities.deleteFile(this.getHoldingDir() + "/" + theFile.getFilename());
			
	       			lm.deleteTask(theFile.getLockId());
	    		}
				
				// The pause applies only after a file that completed or was bypassed; skipped or
				// failed files move on immediately. Interruption of the sleep is ignored.
				try
				{
					if(completed || byPass)
					{
						// pause before picking up the next file
						Thread.sleep(getPauseInterval());
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			// propogate this exception back to stop processing of further files until this source folder is polled agin
			if (e instanceof TooManyRequestsException)
				throw (TooManyRequestsException)e;

		    Util_Logger.error(logger, e, "Detected problem consuming files from " + theSourceDir + " in thread ID " + this.getId() + ": " + e.getMessage());
		}	

		return completed;
	}
	
	/**
	 * For each destination, lists its contents, writes them to a local file under holding/<thread
	 * id>/ and uploads it with delete, doing nothing when no listing filename is configured.
	 * Directories are omitted, and a failure on one destination is logged without stopping the
	 * others.
	 */
	private void writeDirectoryListingFile(fsConnectionInt destConnection, List<String> theDestDirList) throws Exception
	{
		if (!Util.isBlank(itsDestinationDirListingFile))
		{
			for (String nextDestDir : theDestDirList)
			{
				Map<String, fsFileInfo> tempFileList = destConnection.listFiles(nextDestDir, null, null);
				
				File localTempDir = new File(this.getHoldingDir() + "/" + this.getId() + "/");
				if (localTempDir.mkdirs())
					Util_Logger.debug(logger, "Created folder " + localTempDir.getPath());
				
				FileWriter fw = null;
				PrintWriter pw = null;
				
				try
				{
					File localFile = new File(localTempDir, this.itsDestinationDirListingFile);
					FileUtilities.deleteFile(localFile);
					
					fw = new FileWriter(localFile);
					pw = new PrintWriter(fw);
					
					// A name ending in ".xml" produces a FILES document with a modified attribute
					// per FILE; any other name produces one filename per line.
					if (this.itsDestinationDirListingFile.toLowerCase().endsWith(".xml"))
					{
						// Timestamps use a numeric zone offset such as "+1000".
						SimpleDateFormat theSimpleTimeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					
						pw.print("<FILES modified='");
						pw.print(theSimpleTimeStamp.format(TimeManager.getCurrDate()));
						pw.println("'>");
						
						for (fsFileInfo nextFile : tempFileList.values())
						{
							if (!nextFile.isDirectory())
							{
								pw.print("<FILE name='");
								// escape the filename so it cannot break out of the attribute
								pw.print(nextFile.getFilename().replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;"));
								
								pw.print("' modified='");
								pw.print(theSimpleTimeStamp.format(nextFile.getModifiedDate()));
								pw.println("'/>");
							}
						}
						pw.println("</FILES>");
					}
					else
					{
						for (fsFileInfo nextFile : tempFileList.values())
						{
							if (!nextFile.isDirectory())
								pw.println(nextFile.getFilename());
						}
					}
					pw.flush();
					fw.flush();
					pw.close();
					fw.close();
	
					// post file to destinatation
					destConnection.putFile(new fsFileInfo(localFile), nextDestDir, true, null);
				}
				catch (Exception e)
				{
					Util_Logger.errorNoRaise(logger, e, "Detected problem writing directory listing file for " + nextDestDir + " in thread ID " + this.getId() + ": " + e.getMessage());
				}
				finally
				{
					try
					{
						pw.close();
					}
					catch (Exception e)
					{
					}
					try
					{
						fw.close();
					}
					catch (Exception e)
					{
					}
				}
			}	
		}
	}	
	
	/**
	 * Lists one source directory, checks destinations, processes each file, writes listing files,
	 * closes destinations and then recurses into sub-directories, returning the total files
	 * completed including those in sub-directories.
	 */
	private int pollAndProcessDirectory(String theSourceBaseDir, String theSourceDir, List<String> theDestinationDir, fsConnectionInt sourceConnection, Map<String, String> theParameterList) throws ApplicationException
	{
		int theTotalFiles = 0;

        try 
        {
        	Util_Logger.debug(logger, "Commencing poll cycle in thread " + this.getId());
        	
        	boolean repoll = true;
        	while (repoll && getIsRunning())
        	{
        		repoll = false;
        		
        		List<fsFileInfo> theSourceFileList = this.pollSource(sourceConnection, theSourceBaseDir, theSourceDir, theParameterList);
	            preProcessSourceDirList(theSourceDir, theSourceFileList);
	            if (theSourceFileList != null)
	            {
	            	Util_Logger.debug(logger, "Processing directory listing in thread " + this.getId());
	            	
            		// An empty listing is still processed when the subclass declares destination
            		// actions that need no source file.
            		if (theSourceFileList.size() > 0 || getHasDestinationActionsWithoutSource())
            		{
    	            	if (this.logDirectoryEntry())
    	            	{
    	            		logStart(theSourceDir, theDestinationDir, itsPollingIntervalMilliSecs > 10000 ? true : false);
    	            	}
    	            	
    	            	fsConnectionInt destConnection = null;
        			
    	            	try
    	            	{
    	            		Util_Logger.debug(logger, "Waiting for data source connection from pool in thread " +  this.getId());
    	            		// May block until the pool has a destination connection free.
    	            		destConnection = getDestinationConnection();
    	            		Util_Logger.debug(logger, "Got data connection from pool in thread " + this.getId());
    	            		
    	            		// check source directory exists
    						sourceConnection.changeDir(theSourceDir);
    					
    			        	List<String> validDestDirList = new ArrayList<String>();
    			        	if (theDestinationDir != null)
    			        	{
    			        		for (String destDir : theDestinationDir)
    			        		{
    			        			boolean addDestDir = false;
    			        			try
    			        			{
    			        				// Paths with "{" and "}" carry per-file tokens and cannot
    			        				// be checked yet, so they are accepted as they are.
    			        				if (destDir.contains("{") && destDir.contains("}"))
    			        				{
    			        					// skip changedir for destination dirs containing parameters decided by each file
    			        					Util_Logger.debug(logger, "Skipping existance check for [" + destDir + "] as it contains file based parameters");
    			        					addDestDir = true;
    			        				}
    			        				else
    			        				{
    			        					destConnection.changeDir(destDir);
    			        					addDestDir = true;
    			        				}
    			        			}
    			        			catch (Exception e)
    			        			{
    			        				// A missing destination is created when allowed, tolerated
    			        				// with a warning when recursing, and otherwise logged as
    			        				// an error; only directories that pass go into
    			        				// validDestDirList.
    			        				if (itsDirectoryCreate)
    			        				{
    			        					// create destination directory
    			    						try
    			    						{
    			    							destConnection.makeDir(destDir);
    			    							destConnection.changeDir(destDir);
    			    							addDestDir = true;
    			    						}
    			    						catch (Exception e2)
    			    						{
    			    							Util_Logger.warning(logger, e2, "Error creating destination directory: " +  e2.getMessage());
    			    						}
    			        				}
    			        				else if (this.itsDirectoryRecurse)
    			        				{
    			        					// destination subfolders may not always exist - ignore 
        			    					Util_Logger.warning(logger, "Skipping processing of directory " + theDestinationDir + " as not present in destination");
        			    				}
        			    				else
        			    				{
        			    					Util_Logger.error(logger, e, "Error destination directory " + theDestinationDir + " does not exist: " +  e.getMessage());
        			    				}
    			        			}
    			        			if (addDestDir)
        								validDestDirList.add(destDir);
    			        		}
    			        	}
					
			        	
    			        	// With no valid destination, no file in this listing is processed.
    			        	if (validDestDirList.size() > 0)
    			        	{
    			        		List<Map<String, fsFileInfo>> tempDestinationFileListList = new ArrayList<Map<String, fsFileInfo>>();
 					
    			        		// at this stage we have confirmed that all required destination directories exist & are writtable
					
    			        		// 1. call start process on all destination directories
    			        		for (String nextDestDir : validDestDirList)
    			        		{
    			        			// Listings are added in the order of validDestDirList so
    			        			// processSingleFile can pair them by index.
    			        			if (requiresDestinationDirectoryListing())
    			        				tempDestinationFileListList.add(destConnection.listFiles(nextDestDir, null, null));
    			        			startDestinationDir(destConnection, nextDestDir);
    			        		}
					
    			        		// 2. process source files
    			        		for (fsFileInfo theFile : theSourceFileList)
    			        		{
    			        			if (!getIsRunning())
    			        				break;
    			        			
    			        			if (!theFile.isDirectory())
    			        			{
    			        				boolean fileProcessed = false;
    			        				try
    			        				{
    			        					// TooManyRequestsException ends this listing; other
    			        					// exceptions are rethrown only when a ping test shows
    			        					// the source or destination connection is down,
    			        					// otherwise the loop continues with the next file.
    			        					fileProcessed = processSingleFile(sourceConnection, theSourceBaseDir, theSourceDir, theFile, destConnection, validDestDirList, tempDestinationFileListList, theParameterList);
    			        				}
    			        				catch (Exception e)
    			        				{
    			        					// propogate exception back to break out of poll cycle on to next dir
    			        					if (e instanceof TooManyRequestsException)
					        					throw e;
					        				else
					        				{
					        					// ping test connections to decide what the problem is
					        					if (!sourceConnection.pingTest())
					        						throw e;
					        					else if (!destConnection.pingTest())
					        						throw e;
					        				}
    			        				}
    			        				// E.g. with a limit of 10 the loop stops after the tenth
    			        				// completed file; files completed in sub-directories count
    			        				// toward the same limit.
    			        				if (fileProcessed)
    			        					theTotalFiles++;
    			        				
    			        				// break source file poll loop if processed files limit has been reached
    			        				if (getProcessLimitFiles() > 0 && theTotalFiles >= getProcessLimitFiles())
    			        				{
    			        					repoll = false;
    			        					break;
    			        				}
    			        			}
    			        		}
    			        		
    			        		// 3. write directory listing files
    			        		try
    							{
    								writeDirectoryListingFile(destConnection, validDestDirList);
    							}
    							catch (Exception e)
    							{
    								Util_Logger.errorNoRaise(logger, e, "Detected problem writing directory listing file in thread ID " + this.getId() + ": " + e.getMessage());
    							}
					
    							// 4. close all destination directories
    							for (String nextDestDir : validDestDirList)
    							{
    			        			completeDestinationDir(destConnection, nextDestDir);
    							}
					
    							// free the acquired data destination now (so any blocked requests can continue whilst next directory is processed)
    	    					this.freeDestinationConnection(destConnection);
    	    					destConnection = null;	
    	    					
    			    			// now process any sub-directories
    			    			for (fsFileInfo theFile : theSourceFileList)
    			    			{
    			    				if (!getIsRunning())
    			    					break;
    			    				
    			    				if (theFile.isDirectory())
    			    				{
    			    	    				// process sub-directories 
    			    	    				theTotalFiles += processSingleDirectory(sourceConnection, theSourceBaseDir, theSourceDir, theFile, validDestDirList, theParameterList);
    			    					
    			    	        			// break directory poll loop if processed files limit has been reached
    			    	        			if (getProcessLimitFiles() > 0 && theTotalFiles >= getProcessLimitFiles())
    			    	        			{
    			    	        				repoll = false;
    			    	        				break;
    			    	        			}
    			    				}
    			    			}			

    			        	}
    	    			}
	    	            catch (Exception e)
	    	            {
	    	            	// The destination connection is disconnected before being freed; an
	    	            	// interruption restores the interrupt flag and leaves the loop.
	    	            	try
	    	                {
	    	            		if (destConnection != null)
	    	            			destConnection.disconnect();
	    	                }
	    	            	catch (Exception e2)
	    	                {
	    	                }
	    	            	if (e instanceof InterruptedException)
	    	            	{
	    	    				Thread.currentThread().interrupt();
	    	    				break;
	    	    			}
		            		else
	    		            {
		            			Util_Logger.error(logger, e, "Detected problem processing files from " + theSourceDir + " in thread ID " + this.getId() + ": " + e.getMessage());
	    				    }
	    	            }
	    	            finally
	    	            {
	    	            	// free destination connection and release for others to access it
	    	    	    	this.freeDestinationConnection(destConnection);
	    	            }
            		}
        		}
		        else
		        {	
		        	// no connection to source 
		        	Util_Logger.error(logger, "Detected network problem accessing " + theSourceDir + " in thread ID " + this.getId());
		        }
	        }
        	
        	if (!repoll)
        		Util_Logger.debug(logger, "Successfully completed file process in thread ID " + this.getId());
        	else
        		Util_Logger.info(logger, "Reached file process limit of " + getProcessLimitFiles()+ " files in thread " + this.getId() + ", repolling source directory");	        		
        			
        }
        catch (Exception e)
        {	
        	// report error for this batch file set
        	Util_Logger.error(logger, e, "Detected problem processing files from " + theSourceDir + " in thread ID " + this.getId() + ": " + e.getMessage());
        }
        
        return theTotalFiles;
	}
	
	@Override
	public String getDataSourceId()
	{
		return itsDataSourceId;
	}
	
	public String getDataDestinationId()
	{
		return itsDataDestinationId;
	}
	
	/**
	 * Resolves tokens in the directory-get header values against the given parameters.
	 */
	private String getSourceDirGetAPIHeaderValues(Map<String, String> theParameterList) throws Exception
	{
		return ConfigTokenResolver.process(this.itsSourceDirGetAPIHeaderValues, theParameterList);
	}
	
	/**
	 * Resolves tokens in the source header values against the given parameters.
	 */
	private String getSourceAPIHeaderValues(Map<String, String> theParameterList) throws Exception
	{
		return ConfigTokenResolver.process(this.itsSourceAPIHeaderValues, theParameterList);
	}

	public String getSourceAckDir()
	{
		return itsSourceAckDir;
	}
	
	public String getSourceAckAPIHeaderValues()
	{
		return itsSourceAckAPIHeaderValues;
	}
	
	public String getSourceFilenameMask()
	{
		return itsSourceFilenameMask;
	}
	
	/**
	 * Takes a connection for the source id and API scope, applying throttle and transfer buffer
	 * size only when each is positive; callers return it through freeSourceConnection.
	 */
	public fsConnectionInt getSourceConnection() throws Exception
	{
		fsConnectionInt connection = itsDataSource.getConnection(itsDataSourceId, itsSourceAPIScope);
    	
		if (this.getTrottleBytesPerSecond() > 0)
			connection.setBandwidthThrottle(this.getTrottleBytesPerSecond());
		
		if (itsTransferBufferSize > 0)
			connection.setTransferBufferSize(itsTransferBufferSize);
		
		return connection;
	}
	
	public void freeSourceConnection(fsConnectionInt connection)
	{
		if (connection != null)
		{
			// free data source
			itsDataSource.freeConnection(connection);
		}
	}
	

	/**
	 * Same as getSourceConnection but for the destination id and scope; pollAndProcessDirectory
	 * returns it through freeDestinationConnection.
	 */
	public fsConnectionInt getDestinationConnection() throws Exception
	{
		fsConnectionInt connection = itsDataDestination.getConnection(itsDataDestinationId, itsDestinationAPIScope);
    	
		if (this.getTrottleBytesPerSecond() > 0)
			connection.setBandwidthThrottle(this.getTrottleBytesPerSecond());

		if (itsTransferBufferSize > 0)
			connection.setTransferBufferSize(itsTransferBufferSize);
		
		return connection;
	}
	
	public void freeDestinationConnection(fsConnectionInt connection)
	{
		if (connection != null)
		{
			// free data destination
			itsDataDestination.freeConnection(connection);
		}
	}

	/**
	 * Takes one source connection per sub-directory, appends the sub-directory to the source path
	 * and, when itsSubDirListDest is set, to every destination path. On failure the connection is
	 * disconnected, and in every case it is returned to the pool.
	 */
	private void pollAndProcessDirectory(String theSourceBaseDir, String theSourceDir, String theSubDir, Map<String, String> theParameterList) throws ApplicationException
	{
		fsConnectionInt sourceConnection = null;
		
		try 
        {
        	// try and acquire a source lock connection (may block until one is available from the pool)
			sourceConnection = this.getSourceConnection();

			// add any sub-directory to the source file
			String theFolderSourceDir = getSourceDir(theSourceDir, theSubDir);
			
			if (this.itsSubDirListDest)
			{
				List<String> theNextDestDir = getDestinationDir(theSubDir);
				pollAndProcessDirectory(theSourceBaseDir, theFolderSourceDir, theNextDestDir, sourceConnection, theParameterList);
			}
			else
			{
				List<String> theBaseDestDir = getDestinationDir(null);
				pollAndProcessDirectory(theSourceBaseDir, theFolderSourceDir, theBaseDestDir, sourceConnection, theParameterList);
			}
        }
        catch (Exception e)
        {	
        	try
            {
        		if (sourceConnection != null)
        			sourceConnection.disconnect();
            }
        	catch (Exception e2)
            {
            }
        	Util_Logger.error(logger, e, "Detected problem processing files from " + getSourceDir(theSourceDir, theSubDir) + " in thread ID " + this.getId() + ": " + e.getMessage());
        }	
        finally
        {
        	// free source connection
        	this.freeSourceConnection(sourceConnection);
        }
	}

	@Override
	public void executeCycle() throws ApplicationException
	{
		executeCycle(null);
	}
	
	/**
	 * Request parameters are applied after the thread parameters, so they win on a
	 * case-insensitive key clash. itsIsProcessing is cleared in finally even if a directory fails.
	 */
	@Override
	public void executeCycle(Map<String, String> theRequestParams) throws ApplicationException
	{
		try
		{
			if (getIsActive())
			{
				if (getIsRunning())
				{
					// Activate processing lock
					itsIsProcessing = true;
					
					final Map<String, String> theAdditionalParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                   	
                   	if (itsParameters != null)
                   		theAdditionalParams.putAll(itsParameters);
                   	
                   	if (theRequestParams != null)
                   		theAdditionalParams.putAll(theRequestParams);
                   	
                	// Each resolved directory is bracketed by startPollCycle and
                	// completePollCycle, with its own parameter set passed down to polling.
                	for (SourceDirectorySpecification rsd : resolveSourceDirectories(theAdditionalParams))
                	{
                		String theSrcDir = rsd.Directory;
                		
                		if (logDirectoryEntry() || this.getScheduleModeIsEventOnly())
 		            	{
 		            		// do nothing
 		            	}
 	            		else
		            	{
 	            			Util_Logger.info(logger, "Commencing poll cycle of " + theSrcDir + " in thread " + this.getId());
		            	}
   		            	
   		            	// iterate through subDir array. If defined (and non zero), this is a list indicating the subfolder off source dir
   		            	startPollCycle(theSrcDir);
   						// Null or empty sub-directory lists poll only the base directory; a blank
   						// entry inside the list also polls the base directory.
   						if (itsSubDirList == null)
   							pollAndProcessDirectory(theSrcDir, theSrcDir, null, rsd.Parameters);
   						else if (itsSubDirList.size() == 0)
   							pollAndProcessDirectory(theSrcDir, theSrcDir, null, rsd.Parameters);
   						else
   						{
   							for (String nextSubDir : itsSubDirList)
							{
   								if (Util.isBlank(nextSubDir))
   									pollAndProcessDirectory(theSrcDir, theSrcDir, null, rsd.Parameters);
   								else
   									pollAndProcessDirectory(theSrcDir, theSrcDir, nextSubDir, rsd.Parameters);
							}
   						}
   						completePollCycle(theSrcDir);
					
						if (logDirectoryEntry() || this.getScheduleModeIsEventOnly())
   		            	{
   		            		// do nothing
   		            	}
						else
						{
							Util_Logger.info(logger, "Completed poll cycle of " + theSrcDir + " in thread " + this.getId());
						}
                	}
            		
    				// CPU statistics are refreshed once after all resolved directories.
    				updateProcessStats();
				}
				else
				{
					Util_Logger.info(logger, "Skipping thread execution as shutdown is in progress");
				}
			}
		}
		catch (Exception e)		
		{	
			Util_Logger.error(logger, e, "Detected file download error: " + e.getMessage());
		}
		finally
		{
			// remove processing lock
			itsIsProcessing = false;
		}
	}

	/**
	 * One concrete source directory and the parameters used for it, including any ParticipantId
	 * and businessFunctionId values.
	 */
	class SourceDirectorySpecification
	{
		public String Directory;
		public Map<String, String> Parameters;
	}
	
	/**
	 * resolves config source dir to list of folders and any associated parameters to assign to each based on parameterised folder structure
	 * 
	 * @return
	 * @throws Exception
	 */
	private List<SourceDirectorySpecification> resolveSourceDirectories(Map<String, String> theAdditionalParams) throws Exception
	{	
		List<SourceDirectorySpecification> theResolvedFolderList = new ArrayList<SourceDirectorySpecification>();
		List<Map<String, String>> theDirectorySpecParams = new ArrayList<Map<String, String>>();

		// NB: supports dynamic expansion of ParticipantId & businessFunctionId if required
		if(itsParticipantIdList.isEmpty())
		{
			if(!itsBusinessFunctionList.isEmpty())
			{
				for (String nextBusinessFunctionId : itsBusinessFunctionList)
				{
					Map<String, String> theParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
					theParams .put(PARAM_BUSINESS_FUNCTION_ID, nextBusinessFunctionId);	
					theDirectorySpecParams.add(theParams);
				}
			}
			else
			{
				// no participant or functions id's so leave list unchanged
			}
		}
		else
		{
			for (String nextParticipantId : itsParticipantIdList)
			{
				if(!itsBusinessFunctionList.isEmpty())
				{
					for (String nextBusinessFunctionId : itsBusinessFunctionList)
					{
						Map<String, String> theParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
						theParams.put(PARAM_PARTICIPANT_ID, nextParticipantId);	
						theParams.put(PARAM_BUSINESS_FUNCTION_ID, nextBusinessFunctionId);
						theDirectorySpecParams.add(theParams);
					}
				}
				else
				{
					Map<String, String> theParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
					theParams.put(PARAM_PARTICIPANT_ID, nextParticipantId);
					theDirectorySpecParams.add(theParams);
				}
			}
		}
		
		for (String nextSourceDir : Util.getList(this.itsSourceDir, ','))
   		{
			if (theDirectorySpecParams.isEmpty())
	    	{
				SourceDirectorySpecification spec = new SourceDirectorySpecification();
				spec.Parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				
				if (theAdditionalParams != null)
					spec.Parameters.putAll(theAdditionalParams);

				if (getScheduleModeIsEventOnly())
				{
					spec.Directory = nextSourceDir;
				}
				else
				{
					// no participantId supplied so resolve running thru params normally
					spec.Directory = ConfigTokenResolver.process(nextSourceDir, theAdditionalParams);
				}

				theResolvedFolderList.add(spec);
				Util_Logger.debug(logger, "Added source directory [%s]", spec.Directory);
	    	}
			else
			{
				for (Map<String, String> nextDirectorySpecParams : theDirectorySpecParams)
				{
					SourceDirectorySpecification spec = new SourceDirectorySpecification();
					spec.Parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
					
					if (theAdditionalParams != null)
						spec.Parameters.putAll(theAdditionalParams);
					// Directory-specific values override cycle parameters with the same name.
					spec.Parameters.putAll(nextDirectorySpecParams);
					
					for (Map.Entry<String, String> entry : nextDirectorySpecParams.entrySet())
						Util_Logger.debug(logger, "Adding directory parameter [%s] = [%s]", entry.getKey(), entry.getValue());
					
					if (getScheduleModeIsEventOnly())
					{
						spec.Directory = nextSourceDir; // if custom directory parameters do not resolve immediately but instead on a per event basis
					}
					else
					{
						// Outside EVENT mode the directory's tokens are resolved now against the
						// combined parameters, so each participant or function can yield a
						// different path.
						spec.Directory = ConfigTokenResolver.process(nextSourceDir, spec.Parameters);
					}
	
					theResolvedFolderList.add(spec);
					Util_Logger.debug(logger, "Added source directory [%s] with %d parameters", spec.Directory, nextDirectorySpecParams.size());
				}
			}
   		}		
		return theResolvedFolderList;
	}

	/**
	 * Loop of the handler's own thread: run a cycle, then sleep or wait, until stop clears the
	 * running flag. A failing cycle cleans the lock manager queue for this thread and switches the
	 * next wait to the fail wait interval.
	 */
	@Override
	public void run()
	{
		itsIsRunningInThread = true;
		Util_Logger.info(logger, "Initiated thread " + this.getId() + " from source directory: " + itsSourceDir + " via " + itsDataSource.getName() + " to destination directory: " + itsDestinationDir + " via " + itsDataDestination.getName());
	
		while (getIsRunning())
        {
			int nextIntervalMilliSecs = getPollingInterval();
        	try 
        	{
	        	executeCycle();
	        }
	        catch (Exception e)
	        {
	        	// in the event of file contention or network problems we update lock manager queue
	        	LockManager.getInstance().cleanQueue(Thread.currentThread());
	        	nextIntervalMilliSecs = getFailWaitInterval();
	        }        	
       		
        	// driver loop passes control off depending on scheduled mode: either sleep for polling interval or wait for a timed wakeup/event wakeup  
        	// in event based mode wait for a notification of a new event
        	if (getIsRunning())
        	{
        		try
    	        {
        			if (getDataSourceIsEventBased())
        			{	
        				// enter queue wait state in event based consumer modes
        				
        				synchronized(itsWaitLock)
        				{
        					// The deadline is fixed before waiting so repeated wakeups still end
        					// at the original interval, e.g. 5000 ms from entry.
        					long timeToSleep = nextIntervalMilliSecs;
        					long expectedWakeupTime = TimeManager.getCurrDate().getTime() + timeToSleep;
        					// Without a pending notification the loop waits at least once even if
        					// events are already queued; with one, a non-empty queue lets the next
        					// cycle start at once.
        					boolean doWait = !itsEventNotified;
        					
        					// loop around the wait to handle spurious wakeups until the expected wakeup time
        					while((itsWorkQueue.isEmpty() && itsIsActive) || doWait)
        					{
        						try
        						{
        							doWait = false;
        							timeToSleep = expectedWakeupTime - TimeManager.getCurrDate().getTime();
        							
        							if(timeToSleep <= 0)
        							{
        								// timer has already passed so just break from wait loop
        								// and revert to poll state here
        								break;
        							}
        							else
        							{
        								itsWaitLock.wait(nextIntervalMilliSecs);
        							}
        						}
        						catch (InterruptedException e)
    	        				{
        							Thread.currentThread().interrupt();
        							break;
    	        				}
        					}
        					// Reset under the lock so only notifications arriving after this point
        					// skip the next wait.
        					itsEventNotified = false;
        				}
        			}
        			else
        			{
        				// sleep thread until next poll interval
    	        		Thread.sleep(nextIntervalMilliSecs);
        			}
    	        }
        		catch (Exception e)
    	        {
    	        }
        	}
        }
		
		Util_Logger.info(logger, "Batcher thread " + this.getId() + " stopped");
		
		// Cleared last, so getIsShutdown reports shutdown only after the final cycle has returned.
		this.itsIsReady = false;
	}
}
