package au.com.dorrodor.Pdr.Common.JSON;

import java.util.Map;

/**
 * Interface marketJsonListener is used to register interest in converting a market json file
 * to another format supported by PDR
 */
public interface marketJsonListener
{
	/**
	 * Called once when the "$.data.header" object has been read, with its non-blank scalar values.
	 */
	public void processHeader(final Map<String, String> theAttrs) throws Exception;
	/**
	 * Called once per report before its first data row, after the report's columns have been
	 * gathered.
	 */
	public void processInfo(final marketJsonReportRecord theReport) throws Exception;
	/**
	 * Called for each row object in a report's data array, with that row's non-blank scalar
	 * values.
	 */
	public void processData(final marketJsonReportRecord theReport, final Map<String, String> theAttrs) throws Exception;
}
