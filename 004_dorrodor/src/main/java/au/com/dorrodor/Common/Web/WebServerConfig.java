package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * WebServer configuration file.
 * 
 *
 */
@XStreamAlias("WebServer")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class WebServerConfig {

	
	/**
	 * Default values for configuration file.
	 */
	private void setDefaultValues() {
		// Only null fields are filled, so values from the XML file are kept;
		// MaxRequestPayloadBytes and MaxResponsePayloadBytes stay null unless set.
		if (WebDocumentEnableCache == null) WebDocumentEnableCache = true;
		if (WebDocumentEnableSSI == null) WebDocumentEnableSSI = true;
		if (NoThreads == null) NoThreads = 10;
		if (WebServiceCatalogEnable == null) WebServiceCatalogEnable = true;
		if (TimeDriftToleranceSeconds == null) TimeDriftToleranceSeconds = 60;
		if (EnableAuthentication == null) EnableAuthentication = true;
	}

	/**
	 * The port to listen on.
	 */
	public int Port;

	/**
	 * Enables or disables authentication globally.
	 */
	public Boolean EnableAuthentication;

	/**
	 * The API key.
	 */
	public String API_KEY;

	/**
	 * Last modification date of the key file.
	 */
	public Date keyFileLastModifiedDate;

	/**
	 * Maximum timedrift to allow for authentication to work, in seconds.
	 */
	public Integer TimeDriftToleranceSeconds;

	/**
	 * The maxmimum request payload sze in bytes.
	 */
	public Integer MaxRequestPayloadBytes;


	/**
	 * The maxmimum response payload sze in bytes.
	 */
	public Integer MaxResponsePayloadBytes;

	/**
	 * A list of IP Addresses that you want to allow or deny access from.
	 */
	public List<WebServerConfigIPAddress> Hosts = new ArrayList<WebServerConfigIPAddress>();

	/**
	 * The document root folder
	 */
	public String WWW_Root;

	/**
	 * The index filename relative to the doc root
	 */
	public String WWW_Index;

	/**
	 * Flag indicating server should cache content
	 */
	public Boolean WebDocumentEnableCache;

	/**
	 * Flag indicating server should resolve SSI
	 */
	public Boolean WebDocumentEnableSSI;

	/**
	 * Enables the catalog of registered services plugins.
	 */
	public Boolean WebServiceCatalogEnable;

	/**
	 * The number of threads to use
	 */
	public Integer NoThreads;

	/**
	 * Additional response headers as JSON string {"header1":"value1", "header2":"value2"}
	 */
	public String ResponseHeaders;

	/**
	 * Https configuration
	 */
	public CertificateStoreConfig HTTPS;

	/**
	 * The web server provider/implementation
	 */
	public String Provider;

	/**
	 * Whether to use http or https for the server
	 * 
	 * @return			boolean (true = http)
	 */
	public boolean getHttpProtocol() {
		// Check for HTTPS Config
		if (HTTPS == null) {
			return true;
		} else {
			// Check for keystore file
			if (Util.isBlank(HTTPS.KeyStoreFile)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Default constructor.
	 */
	public WebServerConfig() {
		setDefaultValues();
	}

	/**
	 * This method is called after deserialisation while using XStream.
	 * 
	 * Note that if using this method, it must be:
	 * 
	 * protected or public
	 * no arguements
	 * return Object
	 * Declare ThrowsObjectStreamException
	 * 
	 * @return
	 * @throws ObjectStreamException
	 */
	protected Object readResolve() throws ObjectStreamException {
		// XStream bypasses the constructor, so defaults must be applied again here.
		setDefaultValues();
		return this;
	}
}
