/*
 * Reads a comma-separated list of purge configuration names from properties and builds one
 * FilePurgeThreadRec per name. It then loops until stop is called, running each record's check and
 * sleeping two minutes between passes. Each record decides for itself whether its own frequency
 * has elapsed, so the sleep only sets how soon a due purge is noticed. A name whose settings fail
 * to parse leaves a null slot at its position, which run logs and skips on every pass.
 */
package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automated purging of directories takes place in this thread
 */
public class FilePurgeThread implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(FilePurgeThread.class);

	/**
	 * Set by the constructor and cleared by stop. The loop tests it only at the top of each pass,
	 * so it ends after the current sleep finishes or is interrupted.
	 */
	private boolean itsIsRunning;		
	private int itsDelayMins;
	private FilePurgeThreadRec[] itsPurgeRecs;

	
	/**
	 * Constructor - Sets up configuration for all purge checks
	 * 
	 * @param theProperties
	 * @throws ApplicationException
	 */
	public FilePurgeThread (Properties theProperties) throws ApplicationException {
		FilePurgeThreadRec purgerec;
		boolean oktorun = true;
		
		String configs = Util.getProperty(theProperties, "file_purge_configurations", "");
		if (!Util.isBlank(configs)) {
			String[] individualconfigs = Util.getColumns(configs, ',');
			itsPurgeRecs = new FilePurgeThreadRec[individualconfigs.length];
			for (int i = 0; i < individualconfigs.length; i++) {
				String configname = individualconfigs[i];
				try {
					Util_Logger.info(logger,"Adding automated filesystem purging configuration " + configname);
					String directory = Util.getProperty(theProperties, "file_purge_" + configname + "_directory"); 
					// A missing limit defaults to -1, which FilePurgeThreadRec treats as off
					// because it only applies limits above zero. The frequency defaults to 1440
					// minutes. A non-numeric value makes parseInt throw, and the catch below
					// handles it.
					int retentionminutes = Integer.parseInt(Util.getProperty(theProperties, "file_purge_" + configname + "_retention_time_mins", "-1"));
					int maxfiles = Integer.parseInt(Util.getProperty(theProperties, "file_purge_" + configname + "_max_no_files", "-1"));
					int maxsizemb = Integer.parseInt(Util.getProperty(theProperties, "file_purge_" + configname + "_max_size_MB", "-1"));
					int purgefreqmins = Integer.parseInt(Util.getProperty(theProperties, "file_purge_" + configname + "_purge_frequency_mins", "1440"));
					FileMaskSpecification mask = new FileMaskSpecification();
					mask.setIncludeFileMask(Util.getProperty(theProperties, "file_purge_" + configname + "_inc", null));
					mask.setExcludeFileMask(Util.getProperty(theProperties, "file_purge_" + configname + "_exc", null));
					mask.setFileMaskMode(Util.getProperty(theProperties, "file_purge_" + configname + "_mask_mode", "EXCLUSIVE"));
					purgerec = new FilePurgeThreadRec(directory, retentionminutes, 
						maxfiles, maxsizemb,
						purgefreqmins, mask);
					itsPurgeRecs[i] = purgerec;				
				} catch(Exception e) {
					// The failed entry stays null in itsPurgeRecs, and the remaining names are
					// still processed.
					Util_Logger.errorNoRaise(logger,"Detected configuration error in purge thread " + configname + ": " + e.getMessage(), e); 
					oktorun = false;
				}				
			}
		}

		if (!oktorun) { Util_Logger.warning(logger,"Detected invalid filesystem purge check configuration. Invalid checks will be skipped"); }
		
		itsIsRunning = true;
	}
	
	public boolean getHasConfiguration () {
		// True whenever the configuration list was non-blank, even if every entry failed to parse.
		return (itsPurgeRecs != null);
	}

	public void stop () {
		itsIsRunning = false;
	}
	
	public void run () {
		while (itsIsRunning) {
			try {
				if (itsPurgeRecs != null) {
					for (int i = 0; i < itsPurgeRecs.length; i++) {
						if (itsPurgeRecs[i] != null) {
							itsPurgeRecs[i].runCheck();
						} else {
							Util_Logger.warning(logger,"Skipping filesystem purge check [" + i + "] due to invalid configuration");
						}
					}
				}
			} catch(Exception e) {
				Util_Logger.errorNoRaise(logger,"Detected exception in filesystem purge thread: " + e.getMessage(), e); 
			}
			
			try {
				Util_Logger.debug(logger,"Sleeping for 2 mins in filesystem purge thread");
				Thread.sleep(120000); // Purge files no more frequently than every 2 mins
			} catch (InterruptedException e) {
				// Ignore
			}					
		}
	}
}
