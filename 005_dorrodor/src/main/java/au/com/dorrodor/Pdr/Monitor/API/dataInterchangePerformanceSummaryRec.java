package au.com.dorrodor.Pdr.Monitor.API;

import java.util.Date;

/**
 * <p>
 * This class holds one period of a PDR Monitor data interchange performance summary
 * </p>
 *
 */

public class dataInterchangePerformanceSummaryRec { 
	/**
	 * Each period is identified by its end time, with min, average and max replication across that
	 * period.
	 */
	public Date PeriodEnding;
	public double ReplicationMin;
	public double ReplicationAvg;
	public double ReplicationMax;
}
