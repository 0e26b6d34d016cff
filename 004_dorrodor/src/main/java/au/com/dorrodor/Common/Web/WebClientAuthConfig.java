package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigTokenResolverParams;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

/**
 * Configuration settings to support Web REST API handling
 *
 */
public class WebClientAuthConfig {

	/** Proxy server host name */
	public String				ProxyHost;

	/** Proxy server port */
	public String 			    ProxyPort;
	
	/** Type of authentication supported on the web service */
	public String				AuthProviderId;

	/** Authentication id */
	protected String				AuthId;

	/** Username */
	private String				AuthUsername;

	/** Password */
	private String				AuthPassword;

	/** Optional name to be used with an API key */
	private String				AuthAPIKeyName;

	/** Optional value to be used with an API key */
	private String				AuthAPIKeyValue;

	/** True if the API key is in the URL, otherwise in the header */
	public boolean				AuthAPIKeyInURL;
	
	/** OAuth configuration id */
	public String				OAuthConfig;
	
	/** OAuth scope for the access token */
	public String				OAuthScope;
	
	/** Region for use with AWS services */
	public String				Region;
	
	/** Access key for use with AWS services */
	private String				APIAccessKey;
	
	/** Secret key for use with AWS services */
	private String				APISecretKey;

	/** Service role for use with AWS services */
	public String				ServiceRole;
	
	/**
	 * Retrieve specified config property
	 * 
	 * @param p						properties
	 * @param theConfigPrefix		prefix component before substitution
	 * @param theConfigLabel		label component after substitution
	 * 
	 * @return		property value
	 */
	public String getConfig(Properties p, String theConfigPrefix, String theConfigLabel) throws ApplicationException {
		// The key is prefix, underscore, label: prefix "src" with label "x_region" reads
		// "src_x_region".
		return ConfigurationManager.getProperty(p, theConfigPrefix + "_" + theConfigLabel);
	} // getConfig
	
	/**
	 * Retrieve specified config property, or default
	 * 
	 * @param p						properties
	 * @param theConfigPrefix		prefix component before substitution
	 * @param theConfigLabel		label component after substitution
	 * @param theDefaultValue		default value if not set
	 * 
	 * @return		property value
	 */
	public String getConfig(Properties p, String theConfigPrefix, String theConfigLabel, String theDefaultValue) {
		return ConfigurationManager.getProperty(p, theConfigPrefix + "_" + theConfigLabel, theDefaultValue);
	} // getConfig
	
	/**
	 * Retrieve specified config property, or default
	 * 
	 * @param p						properties
	 * @param theConfigPrefix		prefix component before substitution
	 * @param theConfigLabel		label component after substitution
	 * @param theDefaultValue		default value if not set
	 * 
	 * @return		property value
	 */
	public Boolean getConfigBoolean(Properties p, String theConfigPrefix, String theConfigLabel, Boolean theDefaultValue) {
		return ConfigurationManager.getPropertyBoolean(p, theConfigPrefix + "_" + theConfigLabel, theDefaultValue);
	} // getConfigBoolean
	
	
	/**
	 * Retrieve the web service authentication properties
	 * 
	 * @param p						properties
	 * @param theConfigPrefix		config prefix
	 * @param theId					prefix for config id
	 */
	public void getWebAuthProperties(Properties p, String theConfigPrefix, String theId) throws Exception {
		// The value is upper-cased, so "basic" matches "BASIC". A missing value means NONE.
		this.AuthProviderId = getConfig(p, theConfigPrefix, theId + "_auth_provider", "NONE").toUpperCase();

		switch(this.AuthProviderId) {
		case "NONE":
			break;
		case "BASIC":
			// Username and password are read without defaults.
			this.AuthUsername = getConfig(p, theConfigPrefix, theId + "_basic_auth_username");
			this.AuthPassword = getConfig(p, theConfigPrefix, theId + "_basic_auth_password");
			break;
		case "APIKEY":
			this.AuthAPIKeyName = getConfig(p, theConfigPrefix, theId + "_api_key_name");
			this.AuthAPIKeyValue = getConfig(p, theConfigPrefix, theId + "_api_key_value");
			// The API key goes in the URL unless this is configured false.
			this.AuthAPIKeyInURL = getConfigBoolean(p, theConfigPrefix, theId + "_api_key_url", true);
			break;
		case "OAUTH2":
			this.OAuthConfig = getConfig(p, theConfigPrefix, theId + "_oauth_config");
			// The scope is optional and stays null when absent.
			this.OAuthScope = getConfig(p, theConfigPrefix, theId + "_oauth_scope", null);
			break;
		case "AWS":
			// Either a service role or both keys must be set. When a role is given, the keys are
			// not checked. WebClientAuthAWS still uses the keys whenever the access key is
			// non-blank.
			this.ServiceRole = getConfig(p, theConfigPrefix, theId + "_service_role", null);
			this.Region = getConfig(p, theConfigPrefix, theId + "_region", "");
			this.APIAccessKey = getConfig(p, theConfigPrefix, theId + "_API_access_key", "");
			this.APISecretKey = getConfig(p, theConfigPrefix, theId + "_API_secret_key", "");
			if(Util.isBlank(this.ServiceRole)) {
				if(Util.isBlank(this.APIAccessKey)) {
		    		throw new Exception("Missing access_key or service_role (IAM) for auth provider [" + AuthProviderId + "] for data source " + theId);
				}
				if(Util.isBlank(this.APISecretKey)) {
		    		throw new Exception("Missing secret_key for auth provider [" + AuthProviderId + "] for data source " + theId);
				}
			}
			break;
		default:
			// Unknown providers fail at load time, naming the data source.
			throw new Exception("Unsupported auth provider [" + AuthProviderId + "] for data source " + theId);
		}
	} // getWebAuthProperties
	
	/**
	 * Determine the proxy to use at runtime
	 * 
	 * @return			The proxy to use at runtime
	 */
	public Proxy getProxy() {
		Proxy ret = null;
		// A proxy is only built when both host and port are set; null means a direct connection. A
		// non-numeric port throws NumberFormatException.
		if(!Util.isBlank(this.ProxyHost) && !Util.isBlank(this.ProxyPort)) {
			InetSocketAddress addr = new InetSocketAddress(this.ProxyHost, Integer.parseInt(this.ProxyPort));
			ret = new Proxy(Proxy.Type.HTTP, addr); 	// Hard code to type HTTP
		}
		return ret;
	} // getProxy
	
	/**
	 * Retrieve the web service properties
	 * 
	 * @param p						properties
	 * @param theConfigPrefix		config prefix
	 * @param theId					prefix for config id
	 */
	public void loadFromProperties(Properties p, String theConfigPrefix, String theId) throws Exception {
		String ProxyAttr   = this.getConfig(p, theConfigPrefix, theId + "_proxy_address", "");
		// proxy_host falls back to proxy_address, then to an empty string, which gives no proxy.
		this.ProxyHost     = this.getConfig(p, theConfigPrefix, theId + "_proxy_host", ProxyAttr);
		this.ProxyPort     = this.getConfig(p, theConfigPrefix, theId + "_proxy_port",	"");
	} // loadFromProperties
	
	/**
	 * @return the AuthUsername
	 */
	public String getAuthUsername() throws Exception {
		// Each getter resolves the stored raw value through ConfigTokenResolver on every call.
		// Nothing is cached, and resolution is logged at trace level.
		return ConfigTokenResolver.process(
				new ConfigTokenResolverParams(AuthUsername)
				.setLogAtTrace());
	}
	
	/**
	 * @return the AuthPassword
	 */
	public String getAuthPassword() throws Exception {
		return ConfigTokenResolver.process(
				new ConfigTokenResolverParams(AuthPassword)
				.setLogAtTrace());
	}
	
	/**
	 * @return the AuthAPIKeyName
	 */
	public String getAuthAPIKeyName() throws Exception {
		return ConfigTokenResolver.process(
				new ConfigTokenResolverParams(AuthAPIKeyName)
				.setLogAtTrace());
	}
	
	/**
	 * @return the AuthAPIKeyValue
	 */
	public String getAuthAPIKeyValue() throws Exception {
		return ConfigTokenResolver.process(
				new ConfigTokenResolverParams(AuthAPIKeyValue)
				.setLogAtTrace());
	}
	
	/**
	 * @return the APIAccessKey
	 */
	public String getAPIAccessKey() throws Exception {
		return ConfigTokenResolver.process(
				new ConfigTokenResolverParams(APIAccessKey)
				.setLogAtTrace());
	}
	
	/**
	 * @return the APISecretKey
	 */
	public String getAPISecretKey() throws Exception {
		return ConfigTokenResolver.process(
				new ConfigTokenResolverParams(APISecretKey)
				.setLogAtTrace());
	}
} // WebClientAuthConfig
