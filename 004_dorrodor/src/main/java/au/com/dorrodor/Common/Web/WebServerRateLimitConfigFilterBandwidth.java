/*
 * One bandwidth limit: Capacity tokens refilled over Period, either greedily or at intervals.
 */
package au.com.dorrodor.Common.Web;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Limit")
public class WebServerRateLimitConfigFilterBandwidth {
	public String Name;
	public int Capacity;
	public String Period;
	public String Refill;	// "greedy" or "intervally"
}
