/*
 * Describes one monitored application endpoint: its host, port, identity, API key and activity
 * settings. It builds that endpoint's base URL from the HTTPS flag, host and port.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

import au.com.dorrodor.Common.JSON.JsonExclude;
import au.com.dorrodor.Common.Java.Util;

import java.util.Date;

public class pdrMonitorSource {
    public Integer pdr_monitor_id;

    public String Hostname;

    public String System_Id;

    public String Instance_Id;

    public String App_Name;

    public String App_Version;
    
    public String App_Label;
    
    public int Port;

    @JsonExclude
    public String API_Key;

    public int IsActive;    

    public Date LastActive;

    public int InactivityTimeoutSecs;

    public int IsHttps; // will be 1 if this monitor runs on HTTPS and 0 if it runs only on HTTP

	public int IsAutoActive;
	
	public Boolean IsRunning;

    /**
     * With IsHttps 1 and Port 8443, the result is https, then "://" and the hostname, then
     * ":8443"; any IsHttps that intToBoolean reads as false gives http. A null Hostname is
     * concatenated as the text null.
     */
    public String getBaseURL() {
		return (Util.intToBoolean(IsHttps) ? "https" : "http") + "://" + Hostname + ":" + Port; 	
	}


}
