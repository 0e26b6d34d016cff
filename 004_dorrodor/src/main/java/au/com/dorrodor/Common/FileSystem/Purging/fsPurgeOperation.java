/*
 * Applies one purge rule. runCheck uses the stored next-run time to decide whether a pass is due,
 * sets the age cutoff and calls doPurge. doPurge lists the directory through the configured data
 * source, using this object as the file filter, then sorts the results and deletes each file that
 * breaks any limit. accept admits only non-directory files that match the masks, and only when at
 * least one limit is set. Each delete is guarded by a LockManager task named after the file. The
 * run dates are instance state kept between calls.
 */
package au.com.dorrodor.Common.FileSystem.Purging;

import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsPurgeOperation implements fsConnectionFileFilterInt {
	private static Logger logger = LoggerFactory.getLogger(fsPurgeOperation.class);
	
	private fsPurgeConfig 	itsConfig;
	
	private Date		itsLastRun;
	private Date		itsLastRunPurgeDate;
	private Date		itsNextRun;
	
	public fsPurgeOperation(fsPurgeConfig theConfig) {
		itsConfig = theConfig;
	}

	public String getId() {
		return itsConfig.Name;
	}
	
	
	/**
	 * Passed to listFiles as the filter. With no limit above zero nothing is accepted, so the pass
	 * finds no files.
	 */
	public boolean accept(fsFileInfo file) {
		boolean rv = !file.isDirectory();

		if (rv) {
			//Has retention been specified?
			rv = 	(itsConfig.RententionMins > 0 
					|| itsConfig.MaxNoFiles > 0 
					|| itsConfig.MaxSizeMB > 0);
		}
		
		if (rv) {
			rv = itsConfig.FileMaskSpec.checkFileMask(file.getFilename());
		}

		return rv;
	}

	public String getOutputFilenameMask() {
		return null;
	}

	public String getAPIHeaderValues() {
		return null;
	}

	public String getDirListAPIHeaderValues() {
		return null;
	}

	public String getAckAPIHeaderValues() {
		return null;
	}

	/**
	 * True on the first call, when no next run is known. After that it is true only once the
	 * current time is strictly past itsNextRun.
	 */
	private boolean runAgain(Date theCurrDate) {
		boolean rv = (itsNextRun == null);
		if (!rv) {
			rv = theCurrDate.after(itsNextRun);
		}
		
		return rv;
	}
	
	public String getServerDirectoryListingFileMask() {
		return null;
	}

	private void doPurge() throws Exception {
		fsConnectionFactoryInt ds = FilesystemManager.getInstance().getDataSourceFactoryForSource(itsConfig.DataSource);
		fsConnectionInt conn = null;
		try {
			conn = ds.getConnection(itsConfig.DataSource, itsConfig.DataSourceScope);
			
			// Passing this makes accept filter the listing before any purge decision is made.
			Map<String, fsFileInfo> fileList = conn.listFiles(itsConfig.Directory, this, null);
			List<fsFileInfo> sourceFiles = new ArrayList<fsFileInfo>(fileList.values());

			if (sourceFiles != null) {
				// Sorting puts files in "NEWEST" comparator order, so the index and running size
				// decide which older files exceed the count and size limits.
				Collections.sort(sourceFiles, fsFileComparatorManager.getInstance().getComparator("NEWEST"));
				
				int filesPurged = 0;
				long totalSize = 0;
				for (int i = 0;i < sourceFiles.size();i++) {
					boolean bPurge = false;
					fsFileInfo sourceFile = sourceFiles.get(i);
					
					//Are there retention checks to perform?
					if (itsConfig.RententionMins > 0) {
						// For example, with RententionMins 60 and a check at 10:00, the cutoff is
						// 09:00 and any file modified before then is purged.
						bPurge = sourceFile.getModifiedDate().getTime() < itsLastRunPurgeDate.getTime(); 
					}
					if (itsConfig.MaxNoFiles > 0) {
						// For example, with MaxNoFiles 10, the files at indexes 10 and above (the
						// oldest) are purged.
						if (i >= itsConfig.MaxNoFiles) {
							bPurge = true;
						}					
					}
					
					if (itsConfig.MaxSizeMB > 0) {
						totalSize += sourceFile.getSize();
						// MaxSizeMB is a Long, so the limit is computed in long arithmetic: 5 MB
						// gives 5242880 bytes. The running total includes the current file, so the
						// file that first pushes it over the limit is purged as well.
						if (totalSize > (itsConfig.MaxSizeMB * 1024 * 1024)) {
							bPurge = true;
						}
					}
					
					LockManager lockManager = LockManager.getInstance();							
					if (bPurge) {
						String taskId = sourceFile.getFilename();
						// If another task already holds this filename, the file is skipped in this
						// pass. The finally block releases the task only when it was added here.
						if (lockManager.addTask(taskId)) {
							try {
								conn.deleteFile(sourceFile);
									
								Util_Logger.debug(logger, "Purged file " + sourceFile.getPath());
								filesPurged++;
							} catch (Exception ex) {
								// A failed delete is logged and the loop goes on to the next file,
								// so one bad file does not stop the pass.
								Util_Logger.errorNoRaise(logger, ex, "Error purging file [" + sourceFile.getFilename() + "]: " + ex.getMessage());
							} finally {
								lockManager.deleteTask(taskId);
							}
						}
					}
				}
			
				StringBuffer sb = new StringBuffer();
				if (itsConfig.RententionMins > 0) {
					sb.append(" with last modified date < " + Util.dateToStr(itsLastRunPurgeDate, "dd-MM-yyyy HH:mm:ss"));
				}
				if (itsConfig.MaxNoFiles > 0) {
					if (sb.length() > 0) {
						sb.append(" and");
					}
					sb.append(" leaving only the " + itsConfig.MaxNoFiles + " most recent files");
				}
				if (itsConfig.MaxSizeMB > 0) {
					if (sb.length() > 0) {
						sb.append(" and");
					}
					sb.append(" removing the oldest files to limit total size to a maximum of " + itsConfig.MaxSizeMB + "MB");
				}
			
				Util_Logger.info(logger, "Purged " + filesPurged + " files from directory " + itsConfig.Directory + sb.toString());
			}
		} finally {
			// Runs even when listing or deleting throws. conn is still null here if getConnection
			// threw.
			ds.freeConnection(conn);
		}
	}

	public void runCheck() throws Exception {
		Date now = new Date();
		
		if (runAgain(now)) {
			// The cutoff is computed before the purge runs; when no retention is set the value
			// goes unused.
			itsLastRunPurgeDate = Util.dateOffset(now, -itsConfig.RententionMins, Calendar.MINUTE);
			doPurge();
			itsLastRun = new Date();
			// itsNextRun is advanced only after doPurge returns, so a failed pass is retried at
			// the next check. With the default 1440 minutes, a pass finishing at 10:00 is next due
			// after 10:00 the following day.
			itsNextRun = Util.dateOffset(itsLastRun, itsConfig.PurgeFrequencyMins, Calendar.MINUTE);
		}
	}
}
