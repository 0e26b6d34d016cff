package au.com.dorrodor.Pdr.Monitor.API;

import java.util.Date;
import java.util.List;

/**
 * The logger_summary report: the reporting window and the error and warning counts per interval
 */
public class LogSummary
{
	public Date StartDate;
	public Date EndDate;
	public List<LogsDaily> Data;
}
