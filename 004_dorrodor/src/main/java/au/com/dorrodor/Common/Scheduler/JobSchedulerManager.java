/*
 * Keeps one process-wide Quartz scheduler, created lazily on first use. scheduleJob turns a name,
 * group and cron expression into a trigger and job detail that share the same identity and
 * registers them. start only starts a scheduler that already exists, so at least one job must be
 * scheduled before start has any effect. stop shuts the scheduler down if it is running.
 */
package au.com.dorrodor.Common.Scheduler;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobSchedulerManager {
	
	private static Logger logger = LoggerFactory.getLogger(JobSchedulerManager.class);

	private Scheduler itsJobScheduler = null;

	private JobSchedulerManager() {
	}
	
	private static class SingletonHolder {
		private static JobSchedulerManager instance = new JobSchedulerManager();
	}

	public static JobSchedulerManager getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * Synchronized so that concurrent first calls create just one scheduler.
	 */
	private synchronized Scheduler getScheduler() throws SchedulerException {
		if (itsJobScheduler == null) {
			StdSchedulerFactory factory = new StdSchedulerFactory();
			itsJobScheduler = factory.getScheduler();			
		}
		return itsJobScheduler;
	}
	
	public void scheduleJob(String quartzGroup, String theName, String cronSchedule, Job theJob, Map<String, String> theParams) throws ApplicationException {
		
		try {
			
			// CronScheduleBuilder rejects a malformed cron expression here, before anything is
			// registered.
			Trigger t = TriggerBuilder.newTrigger()
				  .withIdentity(theName, quartzGroup)
				  .withSchedule(CronScheduleBuilder.cronSchedule(cronSchedule))
				  .build();
			
			// Only the class of theJob is used; Quartz creates its own instance of that class for
			// each run, so values must travel through the job data map rather than through fields
			// of theJob.
			JobBuilder jobblder = org.quartz.JobBuilder.newJob(theJob.getClass());
			
			JobDataMap m = new JobDataMap();
			// NAME is written first, so a parameter named NAME overrides it; a null theParams
			// fails on the loop below and is reported as an ApplicationException.
			m.put("NAME", theName);
			
			for (Map.Entry<String, String> e : theParams.entrySet()) {
				m.put(e.getKey(), e.getValue());
			}
			
			JobDetail j = jobblder
					.usingJobData(m)  
			        .withIdentity(theName, quartzGroup) 
			       .build();
			
			// Registering a second job with the same name and group makes Quartz throw, and that
			// error is rethrown as ApplicationException.
			getScheduler().scheduleJob(j, t);
					
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error scheduling job " + theName + " on CRON schedule " + cronSchedule + ": " + e.getMessage());
		}
	}

	public synchronized void start() throws ApplicationException {
		try {
			// Reads the field directly rather than calling getScheduler, so starting never creates
			// a scheduler.
			if (itsJobScheduler != null) {
				if (!itsJobScheduler.isStarted()) {
					itsJobScheduler.start();
					Util_Logger.info(logger, "Started job scheduling system");
				}
			}
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error starting job scheduler: " + e.getMessage());
		}
	}
	
	public synchronized void stop() {
		try {
			if (itsJobScheduler != null && itsJobScheduler.isStarted()) {
				itsJobScheduler.shutdown();
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Error stopping job scheduler: " + e.getMessage());
		}
	}

}
