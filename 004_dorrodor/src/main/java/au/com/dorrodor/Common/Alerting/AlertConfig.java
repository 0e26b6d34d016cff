package au.com.dorrodor.Common.Alerting;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Test alert settings: a Quartz cron schedule and the message sent on it.
 */
@XStreamAlias("Alert")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class AlertConfig {

	/**
	 * Read by Quartz as a cron expression, whose first field is seconds.
	 */
	public String CronJobSchedule;
	public String TestMessageText;
}
