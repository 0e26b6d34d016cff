/*
 * Base class for the loader's file-based data sources. `configure` reads and checks the folder
 * settings, builds the report file-mask filter, reads the accepted data source list and looks up
 * the payload validation id. Each poll calls the subclass's `pollForNewReportsDir` for every
 * reports folder. Files found are moved or fetched into the queue folder, wrapped in a
 * `pdrLoaderTask`, set up from their report type config and offered to every loader thread. Tasks
 * that fail are archived to the error folder. The class also delivers request and batch dump
 * files, lists failed loads and moves error files back for reprocessing, always through pooled
 * internal connections that are freed in `finally` blocks.
 */
package au.com.dorrodor.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.Local.fsConnectionLocal;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleFactory;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationPayload;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderFileFactory;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderFileInt;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThread;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements base functionality for data IO source access for the PDR Loader,
 * for implementations of this interface using file based data sources.
 */

abstract public class pdrLoaderDataIOBase implements pdrLoaderDataIOInt {

	private static Logger	logger	= LoggerFactory.getLogger(pdrLoaderDataIOBase.class);

	private Properties	itsConfig;
	/**
	 * Set true at the start of `configure` and cleared by any failed folder check; a false value
	 * is only logged, not thrown.
	 */
	private boolean		itsConfigValid;
	private String		itsProtocol;
	/**
	 * Stays true only until the first poll that runs while the loader is active, so the queue
	 * folder is drained once, on that poll.
	 */
	private boolean		itsRequeueFromLocalDir;
	private String		itsRequestDir;
	private String		itsErrorDir;
	private String		itsLogDir;
	private String		itsTempDir;
	private String		itsQueuedDir;
	/**
	 * May hold several folders from one comma-separated setting, each polled in turn.
	 */
	private List<String>	itsReportsDir;
	private String			itsReportsTrickleDir;
	/**
	 * Key passed to `fsFileComparatorManager` to choose the order in which listed files are
	 * queued; defaults to OLDEST.
	 */
	private String			itsProcessOrder;
	/**
	 * When true, a task that no loader thread accepts or rejects is archived instead of just
	 * logged with a warning.
	 */
	private boolean			itsNoMaskArchive;
	private fsConnectionFileFilter	itsFileFilter;
	/**
	 * Null leaves every data source accepted; see `validateDataSource`.
	 */
	private String[]				itsAcceptedDataSources;
	/**
	 * A blank id turns off payload validation in `getRemoteFile`.
	 */
	private String					itsValidationConfigId;

	public pdrLoaderDataIOBase(String theProtocol, boolean requeueFromQueueOnFirstPoll) {
		itsProtocol = theProtocol;
		itsRequeueFromLocalDir = requeueFromQueueOnFirstPoll;
	}

	@Override
	public void configure(Properties theConfig) throws ApplicationException {
		itsConfig = theConfig;
		itsConfigValid = true;

		// Only the text "true", in any case, turns the option on; any other value or a missing
		// setting leaves it off.
		if (ConfigurationManager.getProperty(theConfig,"file_load_nomask_archive","false").equalsIgnoreCase("true")) {
			itsNoMaskArchive = true;
		} else {
			itsNoMaskArchive = false;
		}
		// Flags are (mandatory, internal): temp and queue folders are checked on the local disk,
		// the others through the internal connection.
		itsTempDir = getFolderConfig("file_temp_dir",true,false);
		itsRequestDir = getFolderConfig("file_request_dir",true,true);
		itsLogDir = getFolderConfig("file_log_dir",true,true);
		itsReportsDir = getFolderListConfig("file_reports_dir",true,true);
		itsReportsTrickleDir = getFolderConfig("file_trickle_reports_dir",false,true);
		itsQueuedDir = getFolderConfig("file_queue_dir",true,false);
		itsErrorDir = getFolderConfig("file_error_dir",true,true);
		// Only validated here; `getArchiveDir` re-reads the raw setting per task because it may
		// hold tokens.
		getFolderConfig("file_archive_dir", false,true);
		itsProcessOrder = ConfigurationManager.getProperty(theConfig,"file_process_order","OLDEST");
		// Checked after every folder setting has been read, so each bad setting gets its own error
		// line before this summary.
		if(!itsConfigValid) {
			Util_Logger.error(logger, "Detected invalid folder configuration, aborting start up");
		}
		try {
			final FileMaskSpecification fms = new FileMaskSpecification();
			fms.setIncludeFileMask(ConfigurationManager.getProperty(theConfig,"file_reports_mask_inc",null));
			fms.setExcludeFileMask(ConfigurationManager.getProperty(theConfig,"file_reports_mask_exc",null));
			fms.setFileMaskMode(ConfigurationManager.getProperty(theConfig,"file_reports_mask_mode","EXCLUSIVE"));
			// Applies the include/exclude masks to the file name only. If building the masks
			// fails, the error is logged and the filter is left unset.
			itsFileFilter = new fsConnectionFileFilter() {
				@Override
				public boolean accept(fsFileInfo f) {
					return(fms.checkFileMask(f.getFilename()));
				}
			};
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error initiating loader file mask: "+e.getMessage());
		}
		itsAcceptedDataSources = Util.getColumns(ConfigurationManager.getProperty(theConfig,"instance_data_sources",null),',');
		// The id comes from the "internal" data source config, not from this instance's
		// properties.
		itsValidationConfigId = FilesystemManager.getInstance().getDataSourceConfig("internal").getValidationConfigId();
	}

	/**
	 * Blank folders are skipped. A missing folder or a failed check clears `itsConfigValid` and
	 * logs the problem, but nothing is thrown.
	 */
	private void checkFolderExists(String theFolder, boolean isInternal) {
		if(Util.isBlank(theFolder)) {
			return;
		}
		fsConnectionInt fci = null;
		try {
			boolean flg;
			if(isInternal) {
				// Internal folders are checked through a pooled connection, with an empty second
				// argument to `exists`; `freeConnection` below ignores a null connection.
				fci = getConnection();
				flg = fci.exists(theFolder,"");
			} else {
				Path p = Path.of(theFolder);
				flg = Files.exists(p);
			}
			if(!flg) {
				Util_Logger.errorNoRaise(logger, "Detected missing folder ["+theFolder+"]");
				itsConfigValid = false;
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Unable to check for existance of folder ["+theFolder+"]: "+e.getMessage());
			itsConfigValid = false;
		} finally {
			freeConnection(fci);
		}
	}

	/**
	 * Splits a comma-separated setting into folders. A mandatory setting is read without a
	 * default, so a missing one reaches the catch and marks the config invalid.
	 */
	private List<String> getFolderListConfig(String thePropertyName, boolean isMandatory, boolean isInternal) {
		List<String> retList = new ArrayList<String>();
		List<String> propValues = null;
		try {
			if(isMandatory) {
				propValues = Util.getList(ConfigurationManager.getProperty(itsConfig, thePropertyName),',');
			} else {
				propValues = Util.getList(ConfigurationManager.getProperty(itsConfig, thePropertyName,null),',');
			}
			for(String folder : propValues) {
				if(Util.isBlank(folder)) {
					continue;
				}
				// Path segments that start with "{" are token placeholders and are dropped, so
				// only the fixed part is checked: "reports/{market}/in" becomes "reports/in".
				if(folder.contains("{")) {
					StringBuilder sb = new StringBuilder();
					for(String s : Util.getList(folder, '/')) {
						if(s.startsWith("{")) {
							continue;
						}
						if(sb.length()>0) {
							sb.append("/");
						}
						sb.append(s);
					}
					folder = sb.toString();
				}
				retList.add(folder);
			}
			if(isMandatory && retList.size() == 0) {
				Util_Logger.errorNoRaise(logger, "Detected invalid configuration ["+thePropertyName+"]");
				itsConfigValid = false;
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Detected missing configuration ["+thePropertyName+"]: "+e.getMessage());
			itsConfigValid = false;
		}
		// Existence checks still run on whatever folders were collected before an exception.
		for(String s : retList) {
			checkFolderExists(s, isInternal);
		}
		return(retList);
	}

	/**
	 * Reduces the list to one folder. A mandatory setting must give exactly one: "a,b" marks the
	 * config invalid and returns null. An optional setting returns its first folder, or null when
	 * empty.
	 */
	private String getFolderConfig(String thePropertyName, boolean isMandatory, boolean isInternal) {
		String retval = null;
		List<String> vals = getFolderListConfig(thePropertyName, isMandatory, isInternal);
		if(isMandatory && vals.isEmpty()) {
			Util_Logger.errorNoRaise(logger, "Detected invalid configuration ["+thePropertyName+"], mandatory configuration is missing");
			itsConfigValid = false;
		} else if(isMandatory && vals.size() != 1) {
			Util_Logger.errorNoRaise(logger, "Detected invalid configuration ["+thePropertyName+"], only a single folder is permitted");
			itsConfigValid = false;
		} else if(!vals.isEmpty()) {
			retval = vals.get(0);
		}
		return(retval);
	}
	@Override
	public String getProtocol() {
		return(itsProtocol);
	}
	protected List<String> getReportsDir() {
		return(itsReportsDir);
	}
	protected String getQueuedDir() {
		return(itsQueuedDir);
	}
	protected String getErrorDir() {
		return(itsErrorDir);
	}
	@Override
	public String getRequestDir() {
		return(itsRequestDir);
	}
	@Override
	public String getTempDir() {
		return(itsTempDir);
	}
	/**
	 * Returns the archive directory to be used by the specified task
	 * @param theTask the PDR Loader task being processed
	 * @return the target directory for this task
	 * @throws Exception thrown if there is an error determining the archive directory
	 */
	protected String getArchiveDir(pdrLoaderTask theTask) throws Exception {
		// Returns null when no archive folder is configured. Otherwise the template's tokens are
		// resolved from the local file's parameters plus confidentiality and file_id when they are
		// not blank.
		String retval = null;
		String archiveDir = ConfigurationManager.getProperty(itsConfig, "file_archive_dir", "");
		if(!Util.isBlank(archiveDir)) {
			Map<String, String> params = theTask.getLocalFile().getParameterList();
			if(!Util.isBlank(theTask.getConfidentiality())) {
				params.put("confidentiality", theTask.getConfidentiality());
			}
			if(!Util.isBlank(theTask.getFileId())) {
				params.put("file_id", theTask.getFileId());
			}
			retval = ConfigTokenResolver.process(archiveDir,params);
		}
		return(retval);
	}
	protected String getProcessOrder() {
		return(itsProcessOrder);
	}
	protected fsConnectionFileFilter getFileFilter() {
		return(itsFileFilter);
	}

	/**
	 * A blank source, or no configured list, is always accepted. Otherwise the match ignores case
	 * and surrounding spaces: list "A, B" accepts source " b".
	 */
	protected boolean validateDataSource(String theReportSource) {
		boolean retval = true;
		if(Util.isBlank(theReportSource) || itsAcceptedDataSources == null) {
			return(retval);
		}
		retval = false;
		for(int i = 0; i < itsAcceptedDataSources.length; i++) {
			if(theReportSource.trim().equalsIgnoreCase(itsAcceptedDataSources[i].trim())) {
				retval = true;
				break;
			}
		}
		return(retval);
	}

	/**
	 * Converts a java file object into the local file object
	 * @param theQFile the java file object to be converted
	 * @return a local file object equivalent to the specified file
	 * @throws ApplicationException thrown if there is an error converting the file
	 */
	@SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoid holding object reference")
	protected fsFileInfo convertLocalFile(File theQFile) throws ApplicationException {
		// Builds the loader's file descriptor from `java.io.File` metadata; the modified date
		// comes from the file's last-modified milliseconds.
		fsFileInfo f = new fsFileInfo();
		f.setDirectory(new String(theQFile.getParent()));
		f.setFilename(new String(theQFile.getName()));
		f.setSize(theQFile.length());
		f.setModifiedDate(new Date(theQFile.lastModified()),true);
		if(theQFile.isDirectory()) {
			f.setFileType(fsFileTypeEnum.DIRECTORY);
		} else {
			f.setFileType(fsFileTypeEnum.FILE);
		}
		return(f);
	}

	/**
	 * Iterate through the fsConnectionInt to look for any new reports for this specific data source
	 */
	@Override
	public void pollForNewReports() {
		// When inactive the requeue flag is left unchanged, so the queue folder is still drained
		// on the first active poll.
		if(pdrConfigManager.getInstance().getLoaderIsActive()) {
			if(itsRequeueFromLocalDir) {
				// On the first poll, files left in the queue folder are queued again before the
				// reports folders are polled; the trickle folder is skipped on that cycle.
				pollForNewReportsLocalDir(itsQueuedDir, false, false);
				for(String dir : getReportsDir()) {
					pollForNewReportsDir(dir,false);
				}
			} else {
				for(String dir : getReportsDir()) {
					pollForNewReportsDir(dir,false);
				}
				if(!Util.isBlank(itsReportsTrickleDir)) {
					pollForNewReportsDir(itsReportsTrickleDir,true);
				}
			}
			itsRequeueFromLocalDir = false;
		} else {
			Util_Logger.info(logger, "Skipping polling cycle as loader is INACTIVE");
		}
	}

	public abstract void pollForNewReportsDir(String thePollingDir, boolean isTrickle);

	/**
	 * Uses its own local connection outside the internal pool. An exception stops the rest of the
	 * listing and is only logged.
	 */
	public void pollForNewReportsLocalDir(String thePollingDir, boolean isTrickle,boolean updateActivityTimestamp) {
		try {
			fsConnectionInt fci = new fsConnectionLocal("local",false,null,null);
			Map<String,fsFileInfo> fiMap = fci.listFiles(thePollingDir, getFileFilter(), null);
			if(fiMap != null) {
				List<fsFileInfo> flist = new ArrayList<fsFileInfo>(fiMap.values());
				// Files are sorted by the comparator for `itsProcessOrder`, so queuing follows
				// that order.
				Collections.sort(flist,fsFileComparatorManager.getInstance().getComparator(itsProcessOrder));

				for(fsFileInfo f : flist) {
					//queue the file listed
					if(fci.exists(f)) {
						if(!f.isDirectory()) {
							if(FileUtilities.checkFileIsNotLocked(f.getPath())) {
								File theQFile = new File(f.getPath());
								// Queued as non-trickle or as given, always with archive on. When
								// polling the queue folder itself, the rename targets the same
								// folder.
								queueLocalFile(null,theQFile,isTrickle,true);
								if(updateActivityTimestamp) {
									// Bytes become kilobytes for the activity counter, e.g. 2048
									// bytes gives 2.0.
									double fileSizeKb = ((double)f.getSize().longValue())/1024.0;
									FilesystemManager.getInstance().updateReceiveActivity("internal",1,fileSizeKb);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Error polling for new content from " + thePollingDir + ": " + e.getMessage());
		}
	}
	/**
	 * Downloads the source file into the local folder and builds its descriptor from the source's
	 * name, size and date rather than from the downloaded copy.
	 */
	protected fsFileInfo getRemoteFile(fsConnectionInt fs, fsFileInfo theSourceFile, String theLocalFolder) throws ApplicationException {
		fsFileInfo retval = new fsFileInfo();
		try {
			//Retrieve the remote file
			fs.getFile(theSourceFile, theLocalFolder);
			retval.setDirectory(theLocalFolder);
			retval.setFilename(theSourceFile.getFilename());
			retval.setSize(theSourceFile.getSize());
			retval.setModifiedDate(theSourceFile.getModifiedDate(),true);
			retval.setFileType(fsFileTypeEnum.FILE);
			//Now verify the payload - if configured to do so
			if(!Util.isBlank(itsValidationConfigId)) {
				// The payload is validated only when a validation id is configured; an invalid
				// result is turned into an exception with the result summary.
				ValidationModuleResult result = ValidationModuleFactory.getInstance().getValidationProvider(itsValidationConfigId, ValidationPayload.of(retval)).validatePayload(ValidationPayload.of(retval));
				if(!result.isValid()) {
					throw new Exception("Invalid payload: "+result.getSummary());
				}
			}
			// Receive activity is counted only after the fetch and any validation have succeeded.
			double fileSizeKb = ((double)theSourceFile.getSize().longValue())/1024.0;

			FilesystemManager.getInstance().updateReceiveActivity("internal",1,fileSizeKb);

		} catch (Exception e) {
			// On failure the error goes to `Util_Logger.error` and the descriptor built so far is
			// returned.
			Util_Logger.error(logger, e, "Error fetching remote file "+theSourceFile.getFilename()+": "+e.getMessage());
		}
		return(retval);
	}
	@Override
	public void queueLocalFile(fsFileInfo theRemoteFile, File theInFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException {
		// A null file is ignored. Otherwise the file is renamed into the queue folder under its
		// own name.
		if(theInFile != null) {
			String theFileUrl = Util.getFileUrl(itsQueuedDir + File.separator + theInFile.getName());
			File theQFile = new File(theFileUrl);
			try {
				//move file to queue directory
				FileUtilities.renameFile(theInFile.getPath(), theFileUrl);
			} catch (Exception e) {
				// A failed move is logged and queuing still goes ahead with a descriptor built
				// from the queue-folder path.
				Util_Logger.error(logger, e, "Error moving file "+theInFile.getPath()+" to queue directory: "+e.getMessage());
			}
			queueReportEvent(theRemoteFile,convertLocalFile(theQFile),isATrickleFile,saveToArchive);
		}
	}
	@Override
	public void queueLocalFile(String theFile) throws ApplicationException {
		File inFile = new File(theFile);
		queueLocalFile(null, inFile, false, true);
	}
	/**
	 * Synchronized, so tasks from concurrent polls are set up and offered to the loader threads
	 * one at a time.
	 */
	public synchronized void queueReportEvent(fsFileInfo theRemoteFile, fsFileInfo theQFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException {
		Util_Logger.debug(logger, "Queuing report event " + theQFile.getFilename());
		pdrLoaderTask lTask = new pdrLoaderTask(theRemoteFile,theQFile, isATrickleFile, saveToArchive);

		// The handler is chosen from the queued file, and decides whether report type config
		// applies.
		pdrLoaderFileInt processor = pdrLoaderFileFactory.getInstance().getHandler(theQFile);

		try {
			lTask.setProcessor(processor);

			// Handlers that load data must have an accepted data source. They take active state,
			// sequencing, override and priority from the report type; trickle files use the
			// archive priority.
			if(processor.loadsData()) {
				if(!validateDataSource(lTask.getDataSource())) {
					throw new Exception("Unaccepted data source ["+lTask.getDataSource()+"]");
				}
				pdrReportTypeConfig rt = pdrConfigManager.getInstance().getReportTypeConfig(lTask.getReportType());
				lTask.setTransactionTypeOverride(rt.getTransactionTypeOverride());
				lTask.setIsActive(rt.getIsActive());
				lTask.setSequentialProcess(rt.getSequentialProcess());
				//Set the locking entity if market is SYSTEM
				if(Util.noNull(rt.getMarket()).equalsIgnoreCase("SYSTEM")) {
					lTask.setLockEntity("SYSTEM");
				}
				if(isATrickleFile) {
					lTask.setPriority(rt.getArchivePriority());
				} else {
					lTask.setPriority(rt.getProcessPriority());
				}
			} else {
				//Resetting defaults for config management as these are normally managed by the report type config
				lTask.setTransactionTypeOverride(null);
				lTask.setIsActive(true);
				lTask.setSequentialProcess(false);
				lTask.setPriority(pdrReportTypeConfig.DEFAULT_PRIORITY);
			}

			//always process configuration sequentially
			if(lTask.getReportType().equalsIgnoreCase("PDR_CONFIG")) {
				lTask.setSequentialProcess(true);
				lTask.setIsActive(true);
			}
			Util_Logger.debug(logger, "Adding load file task " + theQFile.getPath());
			boolean accepted = false;
			boolean rejectedReport = false;
			int resp;
			// Every thread is asked, without stopping at the first acceptance: a reply of 0 marks
			// the task as accepted and 2 as rejected.
			for (pdrLoaderThread t : pdrLoaderThreadManager.getInstance().getHandlers()) {
				resp = t.accept(lTask);
				if(resp == 0) {
					accepted = true;
				} else if(resp == 2) {
					rejectedReport = true;
				}
			}
			// A task that no thread accepted or rejected is either archived or only warned about,
			// depending on `file_load_nomask_archive`.
			if(!accepted && !rejectedReport) {
				if(itsNoMaskArchive) {
					archiveReport(lTask);
					Util_Logger.info(logger, lTask.getFilename()+" archived as no matching file masks");
				} else {
						Util_Logger.warning(logger, lTask.getFilename()+" has no matching file mask in loader threads");
				}
			}
		} catch (Exception e) {
			// Any failure while setting up or offering the task sends it to the error archive.
			Util_Logger.errorNoRaise(logger, e, "Error queuing file ["+lTask.getFilename()+"] : "+e.getMessage());
			archiveReportToError(lTask);
		}
	}
	/**
	 * The file may have gone since it was listed, so it is checked before being fetched into the
	 * queue folder and queued with the remote descriptor.
	 */
	public void queueRemoteEvent(fsConnectionInt fs, fsFileInfo theInFile, boolean isATrickleFile, boolean saveToArchive) throws Exception {
        if(theInFile != null) {
        	if(fs.exists(theInFile)) {
		        fsFileInfo theQFile = getRemoteFile(fs, theInFile, itsQueuedDir);
		        //queue the file
		        queueReportEvent(theInFile, theQFile, isATrickleFile, saveToArchive);
        	} else {
        		Util_Logger.debug(logger, "Skipping file " + theInFile.getName() + " as it no longer exists");
        	}
        }
	}
	/**
	 * For files already in place locally; no remote descriptor is passed.
	 */
	public void queueLocalEvent(fsFileInfo theInFile, boolean isATrickleFile, boolean saveToArchive) throws ApplicationException {
		queueReportEvent(null, theInFile, isATrickleFile, saveToArchive);
	}
	/**
	 * Uploads through a pooled internal connection and counts the upload as send activity in
	 * kilobytes; the connection is freed even when `putFile` throws.
	 */
	private void deliverLocalFile(File theTempFile, String theFilename, String theTargetFolder) throws Exception{
		fsConnectionInt fc = null;
		try {
			// Get the protocol connection and deliver the file
			fc = getConnection();
			fsFileInfo fi = new fsFileInfo(theTempFile);
			fc.putFile(fi, theTargetFolder, true, null);
			double fileSizeKb = ((double)fi.getSize().longValue())/1024.0;

			FilesystemManager.getInstance().updateSendActivity("internal",1,fileSizeKb);

		} finally {
			freeConnection(fc);
		}
	}
	@Override
	public void deliverRequest(File theBatchDataDumpFile, String theFilename) throws ApplicationException {
		// Send the request file to the request directory
		try {
			// Request files go to the request folder; failures are handed to `Util_Logger.error`
			// with the file name.
			deliverLocalFile(theBatchDataDumpFile, theFilename, itsRequestDir);
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error delivering request "+theFilename+": "+e.getMessage());
		}
	}
	@Override
	public void deleteRequest(String theFilename) throws Exception {
		fsConnectionInt fc = null;
		try {
			// Get the protocol connection and remove the file
			fc = getConnection();
			fc.deleteFile(itsRequestDir, theFilename);
		} finally {
			freeConnection(fc);
		}
	}
	@Override
	public void deliverBatchDataDump(File theBatchDataDumpFile, String theFilename) throws ApplicationException {
		// Send the batch data dump file to the log directory
		try {
			// Batch data dumps go to the log folder.
			deliverLocalFile(theBatchDataDumpFile, theFilename, itsLogDir);
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error delivering request "+theFilename+": "+e.getMessage());
		}
	}
	/**
	 * On failure the error goes to `Util_Logger.error`, and if that returns, null is returned;
	 * callers pass the result to `freeConnection`, which ignores null.
	 */
	protected fsConnectionInt getConnection() throws ApplicationException {
		fsConnectionInt fc = null;
		try {
			fc = FilesystemManager.getInstance().getInternalConnection();
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error getting "+itsProtocol+" connection: "+e.getMessage());
		}
		return(fc);
	}
	/**
	 * Returns the connection to the internal pool; errors while freeing are logged, not thrown.
	 */
	protected void freeConnection(fsConnectionInt fc) {
		try {
			if(fc != null) {
				FilesystemManager.getInstance().freeInternalConnection(fc);
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Error freeing "+itsProtocol+" connection: "+e.getMessage());
		}
	}
	@Override
	public Map<String, fsFileInfo> checkForFailedFileLoads(fsConnectionFileFilterInt theFilter) {
		// Lists the error folder through the filter; on any failure the empty map made here is
		// returned.
		Map<String, fsFileInfo> retval = new HashMap<String, fsFileInfo>();
		fsConnectionInt fc = null;
		try {
			//get a connection and retrieve the list of failed file loads
			fc = getConnection();
			retval = fc.listFiles(itsErrorDir, theFilter, null);
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Error checking for failed file loads: "+e.getMessage());
		} finally {
			freeConnection(fc);
		}
		return(retval);
	}
	@Override
	public void reprocessErrorFile(fsFileInfo theFile) throws Exception {
		fsConnectionInt fc = null;
		try {
			//get a connection, download the file and re-try the file load
			fc = getConnection();
			// Downloads to the temp folder, uploads to the trickle folder, then deletes the error
			// copy, so the error copy is removed only after the upload has succeeded.
			fsFileInfo f = fc.getFile(theFile, itsTempDir);
			fc.putFile(f,itsReportsTrickleDir, true, null);
			fc.deleteFile(theFile);
			Util_Logger.info(logger,"Moved file " + theFile.getFilename() + " from Error to ReportsTrickle for reprocessing");

		} finally {
			freeConnection(fc);
		}
	}
	@Override
	public void stop() {
	}
}
