/*
 * Holds the web server settings read through XStream under the "WebServer" alias, as public
 * fields. The constructor and readResolve both call setDefaultValues, so defaults apply whether
 * the object is built in code or deserialized. getHttpProtocol chooses between plain HTTP and
 * HTTPS from the HTTPS store settings.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("WebServer")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class WebServerConfig
{
	public int Port;
	public String API_KEY;
	public Integer TimeDriftToleranceSeconds;
	public String WWW_Root;
	public String WWW_Index;
	public Boolean WebDocumentEnableCache; 
	public Boolean WebDocumentEnableSSI;
	public Boolean WebServiceCatalogEnable; 
	public Integer NoThreads; 
	public String ResponseHeaders;
	public CertificateStoreConfig HTTPS;
	public List<WebServerConfigIPAddress> Hosts = new ArrayList<WebServerConfigIPAddress>(); 

	public WebServerConfig()
	{
		setDefaultValues();
	}
	
	/**
	 * Only null fields are set, so values already read from the configuration are kept. Port is a
	 * primitive int with no default, so it stays 0 unless configured.
	 */
	private void setDefaultValues()
	{
		if (WebDocumentEnableCache == null) { WebDocumentEnableCache = true; }
		if (WebDocumentEnableSSI == null) { WebDocumentEnableSSI = true; }
		if (NoThreads == null) { NoThreads = 5; }
		if (WebServiceCatalogEnable == null) { WebServiceCatalogEnable = true; }
		if (TimeDriftToleranceSeconds == null) { TimeDriftToleranceSeconds = 60; }
		if (Hosts == null) { Hosts = new ArrayList<WebServerConfigIPAddress>(); }
	}
	
	/**
	 * Returns true for plain HTTP. It returns false only when an HTTPS section exists and its
	 * KeyStoreFile is not blank.
	 */
	public boolean getHttpProtocol()
	{
		if(HTTPS == null)
			return true;
		
		if(Util.isBlank(HTTPS.KeyStoreFile))
			return true;
		
		return false;
	}	
	
	/**
	 * XStream calls readResolve after unmarshalling, and may fill fields without running the
	 * constructor, so defaults are applied again here.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
		setDefaultValues();
		return this;
	}	
}
