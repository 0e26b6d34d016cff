/*
 * Schedules a recurring alert test message. loadConfigFromProperties reads the cron schedule and
 * message text into an AlertConfig. configureAlert then takes the config's Alert section and
 * registers an AlertDelivery job with the JobSchedulerManager singleton, passing the message in
 * the job data, and starts the scheduler.
 */
package au.com.dorrodor.Common.Alerting;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alerting manager.
 *
 */
public class AlertManager{
	private static Logger logger = LoggerFactory.getLogger(AlertManager.class);

	public static AlertConfig loadConfigFromProperties(Properties theProperties){
        AlertConfig aAlertConfig = new AlertConfig();
        // Both properties default to null when absent, and a null schedule later disables the test
        // message entirely.
        aAlertConfig.CronJobSchedule = ConfigurationManager.getProperty(theProperties, "alert_test_message_cron_job_schedule", null);
        aAlertConfig.TestMessageText = ConfigurationManager.getProperty(theProperties, "alert_test_message_text", null);
        return aAlertConfig;
	}
	
    public static void configureAlert(AppConfiguration theConfig) {
        try {
            AlertConfig aAlertConfig = theConfig.Alert;
            // A null Alert section or a blank cron schedule skips scheduling, so no job is
            // registered and the scheduler is not started here.
            if (aAlertConfig!=null && !Util.isBlank(aAlertConfig.CronJobSchedule)){
                JobSchedulerManager aJobSchedulerManager = JobSchedulerManager.getInstance();
                
                // Configure message and data
                if (Util.isBlank(aAlertConfig.TestMessageText))
                	aAlertConfig.TestMessageText = "Alert Test Message: " + theConfig.AppName + " v" + theConfig.AppVersion + " on " + System.getProperty("hostname");
                // The name and group are fixed, so every call registers under the same job
                // identity.
                String aJobName = "AlertTestMessage" ;                 
                String aJobGroup = "AlertTestMessage" ;   
                Map<String, String> aJobDataMap = new HashMap<String, String>();
                // AlertDelivery receives the text under the key MESSAGE. Either the configured
                // text or the generated default built from app name, version and the hostname
                // system property is used.
                aJobDataMap.put("MESSAGE", aAlertConfig.TestMessageText);

                aJobSchedulerManager.scheduleJob(aJobName, aJobGroup, aAlertConfig.CronJobSchedule , new AlertDelivery(), aJobDataMap);                        
                // The scheduler is started only after the job is registered.
                aJobSchedulerManager.start(); 
            }
        } catch (Exception ex) {
            // Failures are logged without being rethrown, so a bad schedule does not stop
            // application startup.
            Util_Logger.errorNoRaise(logger, ex, "Error configuring alert monitor: " + ex.getMessage());
        }
    }
}
