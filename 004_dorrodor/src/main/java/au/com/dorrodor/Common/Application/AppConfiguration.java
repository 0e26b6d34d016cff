/*
 * Root application configuration, unmarshalled by XStream from a Config element, holding one
 * section object per subsystem plus thread-status timing values. After unmarshalling, readResolve
 * replaces zero intervals with the defaults and then calls setDefaultValues. That method asks the
 * HTTPS section to fill its own defaults and creates an empty CryptographyConfig when none was
 * given. loadConfigFromProperties is a separate path that sets only the two interval fields from
 * prefixed properties.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Alerting.AlertConfig;
import au.com.dorrodor.Common.Authentication.AuthenticationConfig;
import au.com.dorrodor.Common.Authentication.OAuthConfig;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Cryptography.CryptographyConfig;
import au.com.dorrodor.Common.DataVault.DataVaultConfig;
import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.FileSystem.FilesystemManagerConfig;
import au.com.dorrodor.Common.Files.FilesystemMonitorConfig;
import au.com.dorrodor.Common.JSON.JsonSchemaManagerConfig;
import au.com.dorrodor.Common.JSON.JsonTransformConfigFile;
import au.com.dorrodor.Common.Jobs.LockManagerConfig;
import au.com.dorrodor.Common.Network.DistributedMessagingConfig;
import au.com.dorrodor.Common.ValidationModule.ValidationModulesConfig;
import au.com.dorrodor.Common.Web.WebProxyConfig;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerRateLimitConfig;
import au.com.dorrodor.Common.XML.XmlSchemaPoolConfig;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Properties;

/**
 * Application configuration
 *
 */
@XStreamAlias("Config")
public class AppConfiguration {

	/**
	 * Both constants are in seconds. The reporting default is 60 * 60 = 3600 seconds.
	 */
	public static final int THREAD_STATUS_CHECK_INTERVAL = 5;  // Default check interval is 5 seconds
	public static final int THREAD_STATUS_REPORTING_INTERVAL = 60 * 60;  // Default minimum reporting interval is 1 hour

	public String AppName;
	public String AppVersion;	// Application version
	public Class<?> AppClass;	// Core application class
	/**
	 * These initialisers apply when the object is built with new; readResolve restores the same
	 * defaults after unmarshalling.
	 */
	public int ThreadStatusCheckInterval = THREAD_STATUS_CHECK_INTERVAL;
	public int ThreadStatusReportingInterval = THREAD_STATUS_REPORTING_INTERVAL;

	public AlertConfig Alert;
	public DatabaseConfig Database;	// Non CLM specific database configuration
    public WebServerConfig WebServer;
    public AuthenticationConfig Authentication;
    public String AppExtensionClass;
    public FilesystemMonitorConfig FilesystemMonitor;
    public DataVaultConfig DataVaults;
    public DistributedMessagingConfig DistributedMessaging;
    public Properties FilesystemManager;
    public WebProxyConfig WebProxy;
    public LockManagerConfig LockManager;
    public CertificateStoreConfig CertificateStore;
    public OAuthConfig OAuth;

    // General rate limits
    public WebServerRateLimitConfig RequestLimits;
	public FilesystemManagerConfig DataSources;
	
	public XmlSchemaPoolConfig XmlSchemas;
    public JsonSchemaManagerConfig JsonSchemas;
    public JsonTransformConfigFile JsonTransforms;
    
    public CryptographyConfig Cryptography;    
    
    public ValidationModulesConfig ValidationModules;

	/**
	 * Callers after this point can rely on Cryptography being non-null. Other sections may still
	 * be null.
	 */
	public void setDefaultValues() throws Exception {     
        // HTTPS defaults are applied only when both the WebServer section and its HTTPS subsection
        // exist.
        if (this.WebServer !=null && this.WebServer.HTTPS != null)
        	this.WebServer.HTTPS.setDefaultValues();
        
        // Create default configs for all optional sub-configs 
        if (this.Cryptography==null)
        	this.Cryptography = new CryptographyConfig();
	}

	/**
	 * Keys are built from the prefix, so a prefix of "app" reads "app_thread_check_interval" and
	 * "app_thread_report_interval". Values come through the ConfigurationManager singleton, with
	 * the constants as fallbacks.
	 */
	public void loadConfigFromProperties(Properties theProperties, String theConfigPrefix){		
		ConfigurationManager aConfigManager = ConfigurationManager.getInstance();
		this.ThreadStatusCheckInterval = aConfigManager.getPropertyInt(theConfigPrefix + "_thread_check_interval", THREAD_STATUS_CHECK_INTERVAL);
		this.ThreadStatusReportingInterval = aConfigManager.getPropertyInt(theConfigPrefix + "_thread_report_interval", THREAD_STATUS_REPORTING_INTERVAL);
    }

    /**
     * XStream calls this on unmarshalling.
     *
     * @return this configuration with default values applied
     */
    protected Object readResolve() throws Exception {
        // Zero counts as unset and becomes the default, for example 0 becomes 5 seconds. An
        // explicit 0 in the file is therefore also replaced.
        if (this.ThreadStatusCheckInterval == 0)
            this.ThreadStatusCheckInterval = THREAD_STATUS_CHECK_INTERVAL;
        if (this.ThreadStatusReportingInterval == 0)
            this.ThreadStatusReportingInterval = THREAD_STATUS_REPORTING_INTERVAL;
        // Runs after the interval checks so that every unmarshalled configuration also gets the
        // HTTPS and Cryptography defaults. An exception from it propagates out of unmarshalling.
        setDefaultValues();
        // XStream uses the object returned here in place of the one it built, so returning this
        // keeps the adjusted instance.
        return this;
    }	
}
