package au.com.dorrodor.Common.Files;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Date;

/**
 * One monitored path with its used-space thresholds in percent; a null threshold disables that
 * level of alert.
 */
@XStreamAlias("Filesystem")
public class FilesystemMonitorAlert
{
	public static final int DEFAULT_CHECK_INTERVAL_MINUTES = 60;

	public String Path;
	/**
	 * Percent, e.g. 80 alerts at 80% used; FilesystemStatus.getPercentFull gives 0.8 for that.
	 */
	public Integer WarningPct;
	public Integer AlertPct;
	public int CheckIntervalMinutes = DEFAULT_CHECK_INTERVAL_MINUTES;

	/**
	 * Time of the last successful check, null until the first one.
	 */
	@XStreamOmitField
	public Date LastChecked;
}
