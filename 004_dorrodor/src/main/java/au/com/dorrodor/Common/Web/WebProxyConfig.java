package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ConfigurationManager;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("Proxy")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class WebProxyConfig {

	public String WebProxyHost;
	public String WebProxyPort;


	public WebProxyConfig() {
		setDefaultValues();
	}
	
	public static WebProxyConfig loadConfigFromProperties(Properties theProperties) {
		WebProxyConfig cfg = new WebProxyConfig();
		// Missing properties leave the fields null, meaning no proxy is configured.
		cfg.WebProxyHost = ConfigurationManager.getProperty(theProperties, "web_proxy_host", null);
		cfg.WebProxyPort = ConfigurationManager.getProperty(theProperties, "web_proxy_port", null);
		return cfg;
	}
	
	/**
	 * Empty for now; it is called from both the constructor and readResolve, so defaults added
	 * here apply on both paths.
	 */
	private void setDefaultValues() {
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
		// XStream skips the constructor, so defaults are applied again after deserialisation.
		setDefaultValues();
		return this;
	}

}
