package au.com.dorrodor.Pdr.Monitor.API;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>
 * This class holds a PDR Monitor data interchange performance summary over a date range
 * </p>
 *
 */

class dataInterchangePerformanceSummary { 
	/**
	 * Date range the summary covers; each Data entry holds one period within it.
	 */
	public Date StartDate;
	public Date EndDate;
	public List<dataInterchangePerformanceSummaryRec> Data = new ArrayList<dataInterchangePerformanceSummaryRec>();
}
