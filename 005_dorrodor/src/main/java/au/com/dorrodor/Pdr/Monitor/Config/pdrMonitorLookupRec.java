/*
 * One row of PDR_MONITOR_LOOKUPS; the lookup manager loads only rows with IS_ACTIVE = 1 and saves
 * every row with 1.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

public class pdrMonitorLookupRec {
	  public int PDR_MONITOR_ID;
	  public String DATA_SOURCE;
	  public String LOOKUP_ID;
	  public String LOOKUP_VALUE;	  
	  public int IS_ACTIVE;		
}
