/*
 * Background loop that builds one fsPurgeOperation per configured purge rule and, until stop is
 * called, gives each rule a runCheck every two minutes. Because of this polling, actual purge
 * times are rounded up to the two-minute interval. An exception from one rule is logged and does
 * not stop the other rules from running.
 */
package au.com.dorrodor.Common.FileSystem.Purging;

import au.com.dorrodor.Common.FileSystem.FilesystemManagerConfig;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsPurgeThread implements Runnable {
	private static Logger logger = LoggerFactory.getLogger(fsPurgeThread.class);
	
	/**
	 * volatile so that a stop call from another thread is seen by the loop. The loop exits only
	 * after it finishes its current pass and sleep.
	 */
	private volatile boolean itsIsRunning;
	private List<fsPurgeOperation> purgeJobs;

	public fsPurgeThread(FilesystemManagerConfig fsc) {
		purgeJobs = new ArrayList<fsPurgeOperation>();
		purgeJobs.clear();
		
		if (fsc.Purging != null) {
			Iterator<fsPurgeConfig> pos = fsc.Purging.iterator();
			while (pos.hasNext()) {
				fsPurgeConfig config = pos.next();
				
				fsPurgeOperation job = new fsPurgeOperation(config);
				purgeJobs.add(job);
			}
		}
		
		itsIsRunning = true;
	}

	public boolean hasConfiguration() {
		return purgeJobs.size() > 0;
	}
	
	public void stop() {
		itsIsRunning = false;
	}
	
	public void run() {
		while (itsIsRunning) {
			Iterator<fsPurgeOperation> pos = purgeJobs.iterator();
			while (pos.hasNext()) {
				fsPurgeOperation job = pos.next();

				try {
						job.runCheck();
				} catch (Exception ex) {
					Util_Logger.errorNoRaise(logger, ex, "Error performing purge operation for configuration [" + job.getId() + "] :" + ex.getMessage());
				}
			}
			
			try {
				Util_Logger.debug(logger, "Sleeping for 2 mins in filesystem purge thread");
				// Two minutes. An interrupt cuts the sleep short, and the loop continues while
				// itsIsRunning is true.
				Thread.sleep(1000 * 60 * 2);
			} catch (InterruptedException iex) {
			}
		}
	}
}
