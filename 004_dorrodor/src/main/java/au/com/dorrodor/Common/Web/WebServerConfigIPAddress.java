package au.com.dorrodor.Common.Web;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A host entry of the web server: an IP address, network or wildcard pattern and its access.
 */
@XStreamAlias("Host")
public class WebServerConfigIPAddress {
	public String Address;
	public WebAccessEnum Access;
}
