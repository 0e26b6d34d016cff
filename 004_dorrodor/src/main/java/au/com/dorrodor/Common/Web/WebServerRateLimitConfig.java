/*
 * Root of the rate limit settings: the list of named request filters.
 */
package au.com.dorrodor.Common.Web;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("WebRequestLimits")
public class WebServerRateLimitConfig {
	public List<WebServerRateLimitConfigFilter> Filters;	
}
