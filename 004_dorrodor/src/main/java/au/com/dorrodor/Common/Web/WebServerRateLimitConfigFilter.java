/*
 * One named rate filter and the bandwidth limits that together make its bucket.
 */
package au.com.dorrodor.Common.Web;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("Filter")
public class WebServerRateLimitConfigFilter {
	public String Name;
	public List<WebServerRateLimitConfigFilterBandwidth> Limits;
}
