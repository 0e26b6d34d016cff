package au.com.dorrodor.Pdr.Monitor.API;

import java.util.Date;

/**
 * The error and warning counts of one logger_summary interval, and how many of its groups are recent
 */
public class LogsDaily
{
	public Date SummaryDate;
	public int ErrorCount;
	public int WarningCount;
	/**
	 * A count of recent groups, not a flag.
	 */
	public int ErrorIsRecent;
	public int WarningIsRecent;
}
