/*
 * Purges one directory by up to three rules: an age cutoff, a maximum file count and a maximum
 * total size. runCheck purges at most once per frequency period, first fixing the cutoff that
 * doPurge reads, then scheduling the next run. The class is its own FilenameFilter, so listFiles
 * returns only regular files that match the mask, and none when every rule is off.
 */
package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 
 * Detailed purging of a single directory in a filesystem
 */

class FilePurgeThreadRec implements FilenameFilter {
	private static Logger logger = LoggerFactory.getLogger(FilePurgeThreadRec.class);

	private String itsDirectory;
	private int itsRententionMins;
	private int itsMaxNoFiles;
	private long itsMaxSizeMB;
	private int itsPurgeFrequencyMins;
	private FileMaskSpecification itsFileMaskSpec;
	
	private Date itsLastRun;
	private Date itsLastRunPurgeDate;
	private Date itsNextRun;
	
	public FilePurgeThreadRec (String theDirectory, int theRententionMins, int theMaxNoFiles, int theMaxSizeMB, int thePurgeFrequencyMins, FileMaskSpecification theFileMaskSpec) {
		itsDirectory = theDirectory;
		itsRententionMins = theRententionMins;
		itsMaxNoFiles = theMaxNoFiles; 
		itsMaxSizeMB = theMaxSizeMB;
		itsPurgeFrequencyMins = thePurgeFrequencyMins;
		itsFileMaskSpec = theFileMaskSpec;
	}
	
	public boolean accept (File dir, String name) {
		boolean canpurge = new File(dir.getPath() + File.separator + name).isFile();
		if (canpurge) {
			canpurge = ( (itsRententionMins > 0) || (itsMaxNoFiles > 0) || (itsMaxSizeMB > 0) );
		}
		
		if (canpurge) {
			canpurge = itsFileMaskSpec.checkFileMask(name);
		}
		
		return canpurge;		
	}
	
	/**
	 * Before the first run itsNextRun is null, so the first check purges at once. Later checks
	 * wait until strictly after the scheduled time.
	 */
	private boolean runAgain (Date theCurrDate) {
		if (itsNextRun == null) { 
			return true;
		} else {
			return theCurrDate.after(itsNextRun);
		}
	}
	
	private void doPurge () {
		File directory = new File(itsDirectory);	
		File[] files = directory.listFiles(this);
		if (files != null) {
			// The count and size rules keep files from the start of the array, so they depend on
			// this order.
			Arrays.sort(files, FileComparator.getComparator("NEWEST"));
	
			int purgedfiles = 0;
			long cumulsize = 0;
			
			for (int i = 0; i < files.length; i++) {
				boolean purge = false;
				
				if (itsRententionMins > 0) { 
					purge = (files[i].lastModified() < itsLastRunPurgeDate.getTime());					
				}
				// With a limit of 5, indexes 0 to 4 are kept and every later file is deleted.
				if ((itsMaxNoFiles > 0) && (i >= itsMaxNoFiles)) {
					purge = true; // Most recent files get left behind
				}
				if (itsMaxSizeMB > 0) { 
					cumulsize += files[i].length();
					// itsMaxSizeMB is a long, so the product is computed in long arithmetic; 10 MB
					// gives 10485760 bytes. The total also counts files already deleted, so once
					// it passes the limit every later file is purged too.
					if (cumulsize > itsMaxSizeMB * 1024 * 1024) { 
						purge = true;
					}
				}
				 
				if (purge) {
					if (files[i].delete()) {					
						Util_Logger.debug(logger,"Purged file " + files[i].getPath());
						purgedfiles++;
					} else {
						Util_Logger.warning(logger,"Error purging file " + files[i].getName());
					}
				}
			}

			StringBuffer criteria = new StringBuffer();
			if (itsRententionMins > 0) {
				criteria.append(" with last modified date < " + Util.dateToStr(itsLastRunPurgeDate, "dd-MM-yyyy HH:mm:ss"));			
			}
			if (itsMaxNoFiles > 0) {
				if (criteria.length() > 0) { criteria.append(" and"); }
				criteria.append(" leaving only the " + itsMaxNoFiles + " most recent files");	
			}
			if (itsMaxSizeMB > 0) {
				if (criteria.length() > 0) { criteria.append(" and"); }
				criteria.append(" removing the oldest files to limit total size to a maximum of " + itsMaxSizeMB + "MB");
			}
			Util_Logger.info(logger,"Purged " + purgedfiles + " files from directory " + itsDirectory + criteria.toString());
		}
	}


	public void runCheck () {
		Date now = new Date();
		if (runAgain(now)) {		
			// A retention of 60 minutes at 10:00 gives a cutoff of 09:00. The cutoff is computed
			// even when retention is off, but it is then never read.
			itsLastRunPurgeDate = Util.dateOffset(now, -itsRententionMins, 12); // Calendar.MINUTE
			doPurge();
			itsLastRun = new Date();
			itsNextRun = Util.dateOffset(itsLastRun, itsPurgeFrequencyMins, 12); // Calendar.MINUTE
		}
	}

}
