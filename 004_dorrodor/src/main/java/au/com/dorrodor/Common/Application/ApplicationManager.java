/*
 * Bootstraps an application process as a single shared instance. It sets process-wide defaults,
 * builds an AppConfiguration from either a properties file or an XML file bound through XStream,
 * and then configures and starts the shared managers that the startup options ask for. Both init
 * paths run initPreConfig before reading configuration and initPostConfig after it, so subsystems
 * come up in the same order whichever format is used. After init, register starts the extensions
 * and the web server; registerWithShutdown also binds a JVM hook or OS signals; shutdown tears
 * everything down in a fixed order using the name and extension list that init stored.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.API.WebAPIAppAbout;
import au.com.dorrodor.Common.API.WebAPIAppConfiguration;
import au.com.dorrodor.Common.API.WebAPIAppStatus;
import au.com.dorrodor.Common.API.WebAPIAuthentication;
import au.com.dorrodor.Common.API.WebAPIAuthenticationRoles;
import au.com.dorrodor.Common.API.WebAPIAuthenticationUsers;
import au.com.dorrodor.Common.API.WebAPIAuthorisation;
import au.com.dorrodor.Common.API.WebAPIDatabaseStatus;
import au.com.dorrodor.Common.API.WebAPIFileSystemStatus;
import au.com.dorrodor.Common.API.WebAPIPasswordUpdate;
import au.com.dorrodor.Common.API.WebAPIServerStatus;
import au.com.dorrodor.Common.API.WebAPIServicesCatalog;
import au.com.dorrodor.Common.API.WebAPIWebCertificateManagement;
import au.com.dorrodor.Common.API.WebAPIWebHMACKeyManagement;
import au.com.dorrodor.Common.Alerting.AlertConfig;
import au.com.dorrodor.Common.Alerting.AlertManager;
import au.com.dorrodor.Common.Authentication.AuthenticationConfig;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Authentication.OAuthConfig;
import au.com.dorrodor.Common.Authentication.OAuthProviderConfig;
import au.com.dorrodor.Common.Authentication.OAuthTokenManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Cryptography.CryptProviderFactory;
import au.com.dorrodor.Common.Cryptography.CryptographyConfig;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.DataVault.DataVault;
import au.com.dorrodor.Common.DataVault.DataVaultConfig;
import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.API.DataSourceAPIConfig;
import au.com.dorrodor.Common.FileSystem.AWS.DataSourceAWSConfig;
import au.com.dorrodor.Common.FileSystem.Azure.DataSourceAzureConfig;
import au.com.dorrodor.Common.FileSystem.Database.DataSourceDatabaseConfig;
import au.com.dorrodor.Common.FileSystem.EHub.DataSourceEHubConfig;
import au.com.dorrodor.Common.FileSystem.FTP.DataSourceFTPConfig;
import au.com.dorrodor.Common.FileSystem.FTP.DataSourceFTPSConfig;
import au.com.dorrodor.Common.FileSystem.FTP.DataSourceSFTPConfig;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManagerConfig;
import au.com.dorrodor.Common.FileSystem.Google.DataSourceGoogleConfig;
import au.com.dorrodor.Common.FileSystem.GraphQL.DataSourceGraphQLConfig;
import au.com.dorrodor.Common.FileSystem.Kafka.DataSourceKafkaConfig;
import au.com.dorrodor.Common.FileSystem.Local.DataSourceLocalConfig;
import au.com.dorrodor.Common.FileSystem.Memory.DataSourceMemoryConfig;
import au.com.dorrodor.Common.FileSystem.Null.DataSourceNullConfig;
import au.com.dorrodor.Common.FileSystem.Web.DataSourceWebConfig;
import au.com.dorrodor.Common.FileSystem.WebHook.DataSourceWebHookConfig;
import au.com.dorrodor.Common.Files.FilesystemMonitor;
import au.com.dorrodor.Common.Files.FilesystemMonitorAlert;
import au.com.dorrodor.Common.Files.FilesystemMonitorConfig;
import au.com.dorrodor.Common.JSON.JsonSchemaConfig;
import au.com.dorrodor.Common.JSON.JsonSchemaManager;
import au.com.dorrodor.Common.JSON.JsonSchemaManagerConfig;
import au.com.dorrodor.Common.JSON.JsonTransformConfigFile;
import au.com.dorrodor.Common.JSON.JsonTransformManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Network.DistributedMessagingConfig;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.ValidationModule.ValidationLibraryConfig;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleFactory;
import au.com.dorrodor.Common.ValidationModule.ValidationModulesConfig;
import au.com.dorrodor.Common.Web.WebAccessEnum;
import au.com.dorrodor.Common.Web.WebProxyConfig;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerConfigIPAddress;
import au.com.dorrodor.Common.Web.WebServerManager;
import au.com.dorrodor.Common.Web.WebServerRateLimitConfig;
import au.com.dorrodor.Common.Web.WebServerRateLimitManager;
import au.com.dorrodor.Common.XML.XmlSchemaConfig;
import au.com.dorrodor.Common.XML.XmlSchemaPoolConfig;
import au.com.dorrodor.Common.XML.XmlSchemaPoolManager;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import sun.misc.Signal;

/**
 * The getters hand back the internal start Date and the live extension list, not copies, which is
 * what this suppressed warning covers.
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Application configuration is consumed by trusted code")
public class ApplicationManager {

	private static Logger           logger              = LoggerFactory.getLogger(ApplicationManager.class);
	
	/**
	 * Null until register is called; the no-argument shutdown passes this value on, so before
	 * register it passes null.
	 */
	private ApplicationInt          itsApplication;
	/**
	 * Filled by initPostConfig from application_extension_class. This one list, in insertion
	 * order, drives every initialise, start and stop callback, and calling init twice appends to
	 * it again.
	 */
	private List<ApplicationExtensionInt> itsExtensions;
	
	/**
	 * Captured when the singleton is constructed on the first getInstance call, not when init
	 * runs.
	 */
	private Date                    itsStartDate = new Date();
	private String                  itsAppName;
	/**
	 * Stays null until one of the init overloads assigns it.
	 */
	private String                  itsAppVersion = null;
	/**
	 * Random per process and fixed for the lifetime of the singleton.
	 */
	private UUID                    itsUUID = UUID.randomUUID();
	
	private ApplicationManager() {
		
		itsExtensions = new ArrayList<ApplicationExtensionInt>();
	}

	/**
	 * Holder idiom: the JVM initialises this nested class on the first getInstance call, so the
	 * instance is created lazily and exactly once without explicit locking.
	 */
	private static class SingletonHolder {
		private static ApplicationManager instance = new ApplicationManager();
	}
	
	public static ApplicationManager getInstance() {
		
		return SingletonHolder.instance;
	}
	
	/**
	 * Returns a fresh options object on each call; callers chain its start methods to pick which
	 * subsystems init will read and start.
	 */
	public ApplicationManagerStartupOptions buildStartOptions() {
		
		return(new ApplicationManagerStartupOptions());
	}
	
	public String getAppName() {
		
		return(itsAppName);
	}

	public String getAppVersion() {
		
		return(itsAppVersion);
	}

	public Date getStartDate() {
		
		return(itsStartDate);
	}
	
	public UUID getUUID() {
		
		return(itsUUID);
	}

	/**
	 * Returns the live list, so changes made by a caller are seen by the later start and stop
	 * loops.
	 */
	public List<ApplicationExtensionInt> getExtensions() {
		
		return(itsExtensions);
	}
	
	/**
	 * Convenience entry that enables the database, web server, distributed messaging, filesystem
	 * monitor and filesystem manager. It leaves authentication and client certificate store
	 * creation at the options' defaults and discards the returned configuration. Only this
	 * overload is synchronized; the overload it delegates to takes no lock.
	 */
	public synchronized void init(String theApplicationPropertiesFile, String theAppName, String theAppVersion, String theConfigPrefix, Class<?> theAppClass) throws Exception {
		
		init(theApplicationPropertiesFile, theAppName, theAppVersion, theConfigPrefix, theAppClass, buildStartOptions().startDatabase().startWebServer().startDistributedMessaging().startFileSystemMonitor().startFileSystemManager());
	}
	
	/**
	 * Properties-file path. initPreConfig runs before the file name is checked, so hostname,
	 * timezone, locale and thread name are already changed even when the name is rejected. The
	 * suffix check ignores case: "App.PROPERTIES" passes, while null or "app.xml" throws.
	 */
	public AppConfiguration init(String theApplicationPropertiesFile, String theAppName, String theAppVersion, String theConfigPrefix, Class<?> theAppClass, ApplicationManagerStartupOptions startOptions) throws Exception {
		
		initPreConfig(theAppName);
		
		if (theApplicationPropertiesFile == null)
			throw new Exception("Missing configuration file");
	
		if (!theApplicationPropertiesFile.toLowerCase().endsWith(".properties"))
			throw new Exception("Invalid configuration file [" + theApplicationPropertiesFile + "], expecting properties file");
		
		Util_Logger.info(LogMarker.APP_STATE, logger, "Starting " + theAppName + " v" + theAppVersion + " with configuration file " + theApplicationPropertiesFile);
							
		itsAppName = theAppName;
		itsAppVersion = theAppVersion;

		// Configure Key Manager
		KeyManager.getInstance().loadKeyConfiguration();

		// Load Properties configuration and store for use
		ConfigurationManager configManager = ConfigurationManager.getInstance();
		// Every section below is read from the Properties this call loads into the shared
		// ConfigurationManager.
		configManager.configure(theApplicationPropertiesFile);
		
		Properties applicationProps = configManager.getProperties();
				
		AppConfiguration appConfiguration = new AppConfiguration();
		// The prefix is passed to this loader and, further down, to the data source, JSON
		// transform and validation module loaders.
		appConfiguration.loadConfigFromProperties(applicationProps, theConfigPrefix);

		// Cryptography is configured as soon as its settings are read, before the certificate
		// store, vault and OAuth sections; the XML path likewise configures it before resolving
		// values.
		appConfiguration.Cryptography = CryptProviderFactory.loadConfigFromProperties(applicationProps);
		CryptProviderFactory.getInstance().configure(appConfiguration.Cryptography);
		
		// Load Certificate Store and Credentials
		appConfiguration.CertificateStore = CertificateManager.loadConfigFromProperties(applicationProps, "client");
		// A client store exists only when the properties define one. The startup option then sets
		// AllowToCreate, replacing any value read from the file, before defaults are filled in.
		if (appConfiguration.CertificateStore != null) {
			
			appConfiguration.CertificateStore.AllowToCreate = startOptions.getCreateClientCertificateStore();

			appConfiguration.CertificateStore.setDefaultValues();
			
			CertificateManager.getInstance().setCertStoreConfig(appConfiguration.CertificateStore);
		}
		
		// Load Data Vault
		appConfiguration.DataVaults = ApplicationDataVaultManager.loadConfigFromProperties(applicationProps);
		// The vault manager is configured with whatever the loader returned, with no null check,
		// unlike the OAuth call below.
		ApplicationDataVaultManager.getInstance().configure(appConfiguration.DataVaults);
		
		appConfiguration.OAuth = OAuthTokenManager.loadFromProperties(applicationProps);
		if (appConfiguration.OAuth != null) {
			
			OAuthTokenManager.getInstance().configure(appConfiguration.OAuth);
		}
		
		// Name, version and class come from the caller, not from the file.
		appConfiguration.AppName = theAppName;
		appConfiguration.AppVersion = theAppVersion;
		appConfiguration.AppClass = theAppClass;
		
		appConfiguration.Alert = AlertManager.loadConfigFromProperties(applicationProps);

		// The web server, database and authentication sections are read only when their start
		// option is set. Otherwise the field stays null, and initPostConfig's null checks skip
		// that subsystem; the other sections are read regardless.
		if (startOptions.getStartWebServer()) {
			appConfiguration.WebServer = WebServerManager.loadConfigFromProperties(applicationProps);
		}
		
		if (startOptions.getStartDatabase()) {
			appConfiguration.Database = DbManager.loadConfigFromProperties(applicationProps);
		}
		
		if (startOptions.getStartAuthenticationManager()) {
			appConfiguration.Authentication = AuthenticationManager.loadConfigFromProperties(applicationProps);
		}
		
		appConfiguration.FilesystemMonitor = FilesystemMonitor.loadConfigFromProperties(applicationProps);

		appConfiguration.DistributedMessaging = DistributedMessagingManager.loadConfigFromProperties(applicationProps);
		
		// Comma-separated class names, or null when the key is absent; initPostConfig instantiates
		// each one.
		appConfiguration.AppExtensionClass = configManager.getProperty("application_extension_class", null);
		
		// Store raw properties collection
		appConfiguration.FilesystemManager = applicationProps;
		
		// Other configuration
		appConfiguration.WebProxy = WebProxyConfig.loadConfigFromProperties(applicationProps);
		// Lock manager and rate limit settings are always read; initPostConfig configures them
		// only when their loader returned non-null.
		appConfiguration.LockManager = LockManager.loadConfigFromProperties(applicationProps);
		
		// Data sources are loaded only when the filesystem manager will be started, so DataSources
		// is otherwise null.
		if (startOptions.getStartFileSystemManager()) {
			appConfiguration.DataSources = FilesystemManager.loadConfigFromProperties(applicationProps, theConfigPrefix);
		}
		
		appConfiguration.RequestLimits = WebServerRateLimitManager.loadConfigFromProperties(applicationProps);
		
		appConfiguration.XmlSchemas = XmlSchemaPoolManager.loadConfigFromProperties(applicationProps);
		appConfiguration.JsonSchemas = JsonSchemaManager.loadConfigFromProperties(applicationProps);
		appConfiguration.JsonTransforms = JsonTransformManager.loadConfigFromProperties(applicationProps, theConfigPrefix);
				
		appConfiguration.ValidationModules = ValidationModuleFactory.loadConfigFromProperties(applicationProps, theConfigPrefix);
				
		// Everything up to here only builds configuration, apart from the crypto, certificate,
		// vault and OAuth managers; subsystems are started from here.
		initPostConfig(appConfiguration, startOptions);
		
		return(appConfiguration);
	}

	/**
	 * Creates the configuration object through configurationClass's no-argument constructor, so it
	 * must be AppConfiguration or a subclass. The same parsed DOM is unmarshalled into that one
	 * object up to three times: first with raw text, then with each value passed through
	 * ConfigurationValueResolver with false, then again with true only when a data vault is
	 * enabled. Each later pass overwrites what the earlier one set.
	 */
	private AppConfiguration loadConfig(Class<?> mainClass, String theConfigurationFile, Class<?> configurationClass, List<Class<?>> otherClasses, ApplicationManagerStartupOptions startOptions) throws Exception {
		
	 	AppConfiguration conf = (AppConfiguration)configurationClass.getDeclaredConstructor().newInstance();
	 	
	    // The name is looked up on the system class loader's classpath, not as a filesystem path.
	    // A missing resource gives a null stream, which the parse call cannot read.
	    InputStream xmlInputStream = ClassLoader.getSystemResourceAsStream(theConfigurationFile);
    	Document confDoc = XmlUtilities.getDocumentBuilderFactory().newDocumentBuilder().parse(xmlInputStream);
	    
	    XStream xs = XmlUtilities.getConverter();
	    // Every bound type must be registered here so XStream applies its annotation aliases. A
	    // config class left out of this list or out of otherClasses would not map to its element
	    // names.
	    xs.processAnnotations(AppConfiguration.class);
	    xs.processAnnotations(WebServerConfig.class);
	    xs.processAnnotations(WebProxyConfig.class);
	    xs.processAnnotations(WebServerConfigIPAddress.class);
	    xs.processAnnotations(WebAccessEnum.class);
	    xs.processAnnotations(AlertConfig.class);
	    xs.processAnnotations(DatabaseConfig.class);
	    xs.processAnnotations(AuthenticationConfig.class);
	    xs.processAnnotations(FilesystemMonitorConfig.class);
	    xs.processAnnotations(FilesystemMonitorAlert.class);
	    xs.processAnnotations(DataVaultConfig.class);
	    xs.processAnnotations(DataVault.class);
	    xs.processAnnotations(DistributedMessagingConfig.class);
		xs.processAnnotations(CertificateStoreConfig.class);
		xs.processAnnotations(OAuthConfig.class);
		xs.processAnnotations(OAuthProviderConfig.class);
	    // Data Sources
	    xs.processAnnotations(FilesystemManagerConfig.class);
	    xs.processAnnotations(DataSourceAPIConfig.class);
	    xs.processAnnotations(DataSourceAzureConfig.class);
	    xs.processAnnotations(DataSourceAWSConfig.class);
	    xs.processAnnotations(DataSourceDatabaseConfig.class);
	    xs.processAnnotations(DataSourceEHubConfig.class);
	    xs.processAnnotations(DataSourceFTPConfig.class);
	    xs.processAnnotations(DataSourceFTPSConfig.class);
	    xs.processAnnotations(DataSourceSFTPConfig.class);
	    xs.processAnnotations(DataSourceGoogleConfig.class);
	    xs.processAnnotations(DataSourceGraphQLConfig.class);
	    xs.processAnnotations(DataSourceKafkaConfig.class);
	    xs.processAnnotations(DataSourceLocalConfig.class);
	    xs.processAnnotations(DataSourceMemoryConfig.class);
	    xs.processAnnotations(DataSourceNullConfig.class);
	    xs.processAnnotations(DataSourceWebConfig.class);
	    xs.processAnnotations(DataSourceWebHookConfig.class);
	    
	    xs.processAnnotations(WebServerRateLimitConfig.class);
	    
	    xs.processAnnotations(XmlSchemaPoolConfig.class);
	    xs.processAnnotations(XmlSchemaConfig.class);
	    xs.processAnnotations(JsonSchemaManagerConfig.class);
	    xs.processAnnotations(JsonSchemaConfig.class);
	    xs.processAnnotations(JsonTransformConfigFile.class);
	    
	    xs.processAnnotations(CryptographyConfig.class);

	    xs.processAnnotations(ValidationModulesConfig.class);
	    xs.processAnnotations(ValidationLibraryConfig.class);
	    
	    // Lets the caller register extra annotated types, such as classes used by a
	    // configurationClass subclass.
	    if (otherClasses != null) {
	    	for (Class c : otherClasses) {
	    		xs.processAnnotations(c);
	    	}
	    }
	    		        
	    // First pass with unresolved text; it exists so conf.Cryptography is populated before any
	    // value is resolved.
	    xs.unmarshal(new DomReader(confDoc), conf);

	    CryptProviderFactory.getInstance().configure(conf.Cryptography);

	    // One resolver instance serves both resolving passes below.
	    ConfigurationValueResolver cvr = new ConfigurationValueResolver();
	    
	    // Second pass: the anonymous DomReader overrides getValue so every element value is run
	    // through resolveValue with false before XStream assigns it.
	    xs.unmarshal(new DomReader(confDoc) {
	    	public String getValue() {
	    		String value = super.getValue();
	    		value = cvr.resolveValue(value, false);
	    		return value;
	    	}
	    }, conf);
	    
	    // Defaults are applied first and AllowToCreate is set afterwards, so the startup option
	    // overrides the value from the XML.
	    if (conf.CertificateStore != null) {
	    	
	    	conf.CertificateStore.setDefaultValues();
			conf.CertificateStore.AllowToCreate = startOptions.getCreateClientCertificateStore();
	    	CertificateManager.getInstance().setCertStoreConfig(conf.CertificateStore);
	    }
	    
		// The vault manager is configured from the values produced by the second pass.
		ApplicationDataVaultManager vaultManager = ApplicationDataVaultManager.getInstance();
		vaultManager.configure(conf.DataVaults);
		
		// The third pass, which calls resolveValue with true, runs only when the vault manager
		// reports itself enabled after that configuration.
		if (vaultManager.isEnabled()) {
			
			xs.unmarshal(new DomReader(confDoc) {
				public String getValue() {
					String value = super.getValue();
					value = cvr.resolveValue(value, true);
					return value;
				}
			}, conf);
		}
				
		// OAuth is configured from the fully resolved configuration, with no null check on
		// conf.OAuth.
		OAuthTokenManager.getInstance().configure(conf.OAuth);

		return(conf);
	}
	
	/**
	 * XML path, otherwise the same as the properties overload. The suffix check ignores case, and
	 * the name, version and main class are assigned after loading, overriding any values the XML
	 * held for those fields.
	 */
	public AppConfiguration init(String theAppName, String theAppVersion, Class<?> mainClass, String theXMLConfiguration, Class<?> configurationClass, List<Class<?>> otherClasses, ApplicationManagerStartupOptions startOptions) throws Exception {
		
		initPreConfig(theAppName);
		
		if (theXMLConfiguration == null) {
			
			throw new Exception("Missing configuration file");
		
		} else {
			
			if (!theXMLConfiguration.toLowerCase().endsWith(".xml"))
				throw new Exception("Invalid configuration file [" + theXMLConfiguration + "], expecting xml file");
			
			Util_Logger.info(LogMarker.APP_STATE, logger, "Starting " + theAppName + " v" + theAppVersion + " with configuration file " + theXMLConfiguration);
		}
		
		itsAppName = theAppName;
		itsAppVersion = theAppVersion;

		// Configure Key Manager
		KeyManager.getInstance().loadKeyConfiguration();

		AppConfiguration appConfiguration = loadConfig(mainClass, theXMLConfiguration, configurationClass, otherClasses, startOptions);		
			
		appConfiguration.AppName = theAppName;
		appConfiguration.AppVersion = theAppVersion;
		appConfiguration.AppClass = mainClass;
		
		initPostConfig(appConfiguration, startOptions);

		return(appConfiguration);
	}
		
	/**
	 * Has process-wide effects: it sets the hostname and app_name system properties, the default
	 * timezone and locale, and renames the calling thread. A failure of getLocalHost propagates
	 * and aborts init.
	 */
	private static void initPreConfig(String theAppName) throws Exception {
		
		InetAddress localMachine = InetAddress.getLocalHost();
		System.setProperty("hostname", localMachine.getHostName());
		System.setProperty("app_name", theAppName);

		// Default timezone is Australia/Brisbane unless overridden by the timezone system property
		String defaultTimeZone = System.getProperty("timezone", "Australia/Brisbane");
		// TimeZone.getTimeZone returns GMT for an unrecognised id, so a misspelt -Dtimezone value
		// silently yields GMT rather than an error.
		TimeZone.setDefault(TimeZone.getTimeZone(defaultTimeZone));

		// Set region to English
		Locale.setDefault(Locale.ENGLISH);
		
		// For example, an app named "Orders" renames the calling thread to "Orders-Main".
		Thread.currentThread().setName(theAppName + "-" + "Main");
		
		JsonUtilities.init();
	}
	
	/**
	 * Configures subsystems in a fixed order: proxy, extensions, database pool, thread monitor,
	 * alerts, authentication, schemas, transforms, filesystem monitor, messaging, locks, rate
	 * limits, web server, data sources and validation. Extension initialise runs next and
	 * validation last. The web server is only configured here; register starts it.
	 */
	private void initPostConfig(AppConfiguration c, ApplicationManagerStartupOptions startOptions) throws Exception {
		
		// The proxy is applied to both http and https only when the host is non-blank and the port
		// is non-null. An empty port string still passes this check.
		if ((c.WebProxy != null) && !Util.isBlank(c.WebProxy.WebProxyHost) && c.WebProxy.WebProxyPort != null) {
			
			System.setProperty("http.proxyHost", c.WebProxy.WebProxyHost);
			System.setProperty("http.proxyPort", c.WebProxy.WebProxyPort);
			System.setProperty("https.proxyHost", c.WebProxy.WebProxyHost);
			System.setProperty("https.proxyPort", c.WebProxy.WebProxyPort);			
		}
		
		if (!Util.isBlank(c.AppExtensionClass)) {
			
			// For example, "a.B,,c.D" yields two extensions, because blank entries are skipped. A
			// listed name that cannot be loaded or cast throws and aborts init, unlike initialise
			// failures later, which are only logged. A name listed twice creates two instances.
			String[] classes = Util.getColumns(c.AppExtensionClass, ',');
			for (String name : classes) {
				
				if (!Util.isBlank(name)) {
					
					ApplicationExtensionInt aei = (ApplicationExtensionInt)(Class.forName(name).getDeclaredConstructor().newInstance());
					itsExtensions.add(aei);
					Util_Logger.info(logger, "Added extension library " + aei.name() + " " + aei.version());
				}
			}
		}

		// The pool is created only when the database option is on; the database status handler
		// below uses the same test.
		if (startOptions.getStartDatabase()) {
			DbManager.initDbPool(c);
		}

		threadMonitor.getInstance().setAppDetails(c);
		
		AlertManager.configureAlert(c);
		
		// Needs both the option and a loaded Authentication section.
		if (startOptions.getStartAuthenticationManager() && (c.Authentication != null)) {
			
			AuthenticationManager.getInstance().configure(c.Authentication);
		}
		
		if (c.XmlSchemas != null) {
			
			XmlSchemaPoolManager.getInstance().configureSchemas(c.XmlSchemas);
		}
		
		if (c.JsonSchemas != null) {
			
			JsonSchemaManager.getInstance().configureSchemas(c.JsonSchemas);
		}

		if (c.JsonTransforms != null) {
			
			JsonTransformManager.getInstance().configure(c.JsonTransforms);
		}

		if (startOptions.getStartFileSystemMonitor() && (c.FilesystemMonitor != null)) {
			
			FilesystemMonitor.getInstance().configure(c.FilesystemMonitor);
		}

		// Messaging is initialised and started here, earlier than the web server and data sources.
		if (startOptions.getStartDistributedMessaging() && (c.DistributedMessaging != null)) {
			
			DistributedMessagingManager dm = DistributedMessagingManager.getInstance();
			dm.init(c.DistributedMessaging);
			dm.start();
		}

		if (c.LockManager != null) {
			
			LockManager.getInstance().configure(c.LockManager);
		}

		if (c.RequestLimits != null) {
			
			WebServerRateLimitManager.getInstance().init(c.RequestLimits);
		}
				
		// Handlers are added between init and configure; the server itself is only started later,
		// from register.
		if (startOptions.getStartWebServer() && (c.WebServer != null)) {
			
			WebServerManager wm = WebServerManager.getInstance();
			wm.init(c.WebServer);
		
			wm.addHandler(WebAPIServerStatus.class);

			// The service catalog endpoint is exposed only when the web server config enables it.
			if (c.WebServer.WebServiceCatalogEnable)
				wm.addHandler(WebAPIServicesCatalog.class);

			// The database status endpoint is added only when the pool was started above.
			if (startOptions.getStartDatabase())
				wm.addHandler(WebAPIDatabaseStatus.class);
			
			wm.addHandler(WebAPIAppStatus.class);
			wm.addHandler(WebAPIAppConfiguration.class);
			wm.addHandler(WebAPIAppAbout.class);
			wm.addHandler(WebAPIFileSystemStatus.class);
			
			// These endpoints depend only on an Authentication section being present, not on the
			// authentication start option.
			if (c.Authentication != null) {
				
				wm.addHandler(WebAPIAuthentication.class);
				wm.addHandler(WebAPIAuthorisation.class);
				wm.addHandler(WebAPIAuthenticationRoles.class);
				wm.addHandler(WebAPIAuthenticationUsers.class);
				wm.addHandler(WebAPIPasswordUpdate.class);
			}
			
			// Certificate management is added when either an HTTPS section or a client certificate
			// store is configured.
			if ((c.WebServer.HTTPS != null) || (c.CertificateStore != null)) {
				
				wm.addHandler(WebAPIWebCertificateManagement.class);
			}
			
			// The HMAC key endpoint is registered on every web server start.
			wm.addHandler(WebAPIWebHMACKeyManagement.class);

			wm.configure();
		}
		
		// Uses itsAppName and itsAppVersion, which init assigned before reaching this method.
		if (startOptions.getStartFileSystemManager() && (c.DataSources != null)) {
			
			FilesystemManager fm = FilesystemManager.getInstance();
			fm.configure(itsAppName, itsAppVersion, c.DataSources);
			fm.start();
		}
						
		if (c.ValidationModules != null) {
			
			ValidationModuleFactory.getInstance().configure(c.ValidationModules);
		}
		
		// Each extension's initialise runs after all subsystems are configured. A failure is
		// logged and the loop moves on, so one broken extension does not stop the others or init.
		if (itsExtensions != null) {
			
			for (ApplicationExtensionInt aei : itsExtensions) {
				
				try {
					aei.initialise();
					
				} catch (Exception e) {
					
					Util_Logger.errorNoRaise(logger, e, "Error initialising application extension " + aei.name() + ": " + e.getMessage());
				}
			}
		}

		// Validation runs after the extensions have initialised.
		if (c.ValidationModules != null) {
			
			ValidationModuleFactory.getInstance().validate(); 
		}
	}
	
	/**
	 * Intended to be called after init. It stores the application, starts each extension (logging
	 * failures and continuing), and finally starts the web server if the manager reports itself
	 * enabled.
	 */
	public void register(ApplicationInt theApplication) {
		
		itsApplication = theApplication;
		
		if (itsExtensions != null) {
			
			for (ApplicationExtensionInt aei : itsExtensions) {
				
				try {
					aei.start();
					
				} catch (Exception e) {
					
					Util_Logger.errorNoRaise(logger, e, "Error starting application extension " + aei.name() + ": " + e.getMessage());
				}
			}
		}

		WebServerManager wm = WebServerManager.getInstance();
		if (wm.getIsEnabled())
			wm.start();
	}
	
	/**
	 * With no shutdownSignal property, a JVM shutdown hook is added. Otherwise the value is split
	 * on commas, for example "TERM,INT", and each name is bound to one shared SignalHandlerImpl. A
	 * name the JVM does not recognise makes the Signal constructor throw.
	 */
	public void registerWithShutdown(ApplicationInt theApplication) {
	
		register(theApplication);
		
		String sig = System.getProperty("shutdownSignal");
		
		if (Util.isBlank(sig)) {
			
			Util_Logger.debug(logger, "Adding runtime shutdown hook");
			Runtime.getRuntime().addShutdownHook(new ApplicationShutdown());
			
		} else {
				
			SignalHandlerImpl signalHandler = new SignalHandlerImpl();
			
			String[] signals = Util.getColumns(sig, ',');
			for (String signal : signals) {
				
				Util_Logger.debug(logger, "Adding shutdown handler for signal [" + signal + "]");
				Signal.handle(new Signal(signal), signalHandler);
			}
		}
	}
	
	public ApplicationInt getApplication() {
		
		return(itsApplication);
	}
	
	/**
	 * Stops extensions first, then the thread monitor and web server so no new work is scheduled,
	 * then the job scheduler and the application. Waiting threads are woken only after the
	 * application's stop, and the data sources and messaging are closed last. A null application
	 * skips both application callbacks.
	 */
	public void shutdown(ApplicationInt theApplication) {

		Util_Logger.info(LogMarker.APP_STATE, logger, "Shutting down " + itsAppName + " service");

		if (itsExtensions != null) {
			
			for (ApplicationExtensionInt aei : itsExtensions) {
				
				try {
					aei.stop();
					
				} catch (Exception e) {
					
					Util_Logger.errorNoRaise(logger, e, "Error stopping application extension " + aei.name() + ": " + e.getMessage());
				}
			}
		}

		// Stop anything further from being scheduled to run
		threadMonitor.getInstance().stop();
		
		WebServerManager.getInstance().stop();
		
		JobSchedulerManager.getInstance().stop();

		// Null when shutdown runs before register has stored an application.
		if (theApplication != null)
			theApplication.stop();
		
		// Now send wake up call to all local passive threads so they can terminate as well
		threadMonitor.getInstance().wakeUpThreads();
		
		// Called only after the threads have been woken, so it runs once passive threads can
		// finish.
		if (theApplication != null)
			theApplication.finaliseShutdown();
				
		// Finish using local filesystem resources
		FilesystemManager.getInstance().stop();
		
		// Close and clean up remote messaging
		DistributedMessagingManager.getInstance().stop();
		
		Util_Logger.info(logger, itsAppName + " stopped");
	}
	
	/**
	 * Uses the application stored by register, which is null if register was never called.
	 */
	public void shutdown() {
		
		shutdown(itsApplication);
	}
}
