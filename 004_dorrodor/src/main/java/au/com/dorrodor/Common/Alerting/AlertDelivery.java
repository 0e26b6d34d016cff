package au.com.dorrodor.Common.Alerting;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that delivers the scheduled test alert: the MESSAGE of the job data is raised as an
 * error through Util_Logger, so it reaches the error log and every registered log listener.
 */
public class AlertDelivery implements Job {

	private static Logger logger = LoggerFactory.getLogger(AlertDelivery.class);

	@Override
	public void execute(JobExecutionContext theContext) throws JobExecutionException {
		// In the merged map, trigger data overrides job data; a missing MESSAGE gives null.
		String aMessage = theContext.getMergedJobDataMap().getString("MESSAGE");
		Util_Logger.errorNoRaise(logger, aMessage);
	}
}
