/*
 * Maps data-source and event-source configurations to the connection and notification factories
 * that serve them, and drives their lifecycle. A caller builds a FilesystemManagerConfig, for
 * example with loadConfigFromProperties, and passes it to configure, which hands each config to
 * its factory, indexes it by upper-cased name and creates a status record. The caller then calls
 * start to start active factories and create event producers, registers listeners, and finally
 * calls startEventNotificationProviders. Connection lookups go from a data-source name to its
 * config, then from the config's protocol to a factory. performInactivityCheck uses the shared
 * status records to reset pools and switch failover sources through a registered listener, and
 * stop tears everything down.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.AMQP.DataSourceAMQPConfig;
import au.com.dorrodor.Common.FileSystem.AMQP.EventSourceAMQPConfig;
import au.com.dorrodor.Common.FileSystem.AMQP.fsConnectionFactoryAMQP;
import au.com.dorrodor.Common.FileSystem.AMQP.fsEventNotificationFactoryAMQP;
import au.com.dorrodor.Common.FileSystem.API.DataSourceAPIConfig;
import au.com.dorrodor.Common.FileSystem.API.fsConnectionFactoryAPI;
import au.com.dorrodor.Common.FileSystem.AWS.DataSourceAWSConfig;
import au.com.dorrodor.Common.FileSystem.AWS.fsConnectionFactoryAWS;
import au.com.dorrodor.Common.FileSystem.Azure.DataSourceAzureConfig;
import au.com.dorrodor.Common.FileSystem.Azure.fsConnectionFactoryAzure;
import au.com.dorrodor.Common.FileSystem.Database.DataSourceDatabaseConfig;
import au.com.dorrodor.Common.FileSystem.Database.fsConnectionFactoryDatabase;
import au.com.dorrodor.Common.FileSystem.EHub.DataSourceEHubConfig;
import au.com.dorrodor.Common.FileSystem.EHub.fsConnectionFactoryEHub;
import au.com.dorrodor.Common.FileSystem.FTP.DataSourceFTPConfig;
import au.com.dorrodor.Common.FileSystem.FTP.DataSourceFTPSConfig;
import au.com.dorrodor.Common.FileSystem.FTP.DataSourceSFTPConfig;
import au.com.dorrodor.Common.FileSystem.FTP.fsConnectionFactoryFTP;
import au.com.dorrodor.Common.FileSystem.FTP.fsConnectionFactoryFTPS;
import au.com.dorrodor.Common.FileSystem.FTP.fsConnectionFactorySFTP;
import au.com.dorrodor.Common.FileSystem.Google.DataSourceGoogleConfig;
import au.com.dorrodor.Common.FileSystem.Google.fsConnectionFactoryGoogle;
import au.com.dorrodor.Common.FileSystem.GraphQL.DataSourceGraphQLConfig;
import au.com.dorrodor.Common.FileSystem.GraphQL.fsConnectionFactoryGraphQL;
import au.com.dorrodor.Common.FileSystem.IDX.DataSourceIDXConfig;
import au.com.dorrodor.Common.FileSystem.IDX.EventSourceIDXConfig;
import au.com.dorrodor.Common.FileSystem.IDX.fsConnectionFactoryIDX;
import au.com.dorrodor.Common.FileSystem.IDX.fsEventNotificationFactoryIDXPoll;
import au.com.dorrodor.Common.FileSystem.Kafka.DataSourceKafkaConfig;
import au.com.dorrodor.Common.FileSystem.Kafka.fsConnectionFactoryKafka;
import au.com.dorrodor.Common.FileSystem.Local.DataSourceLocalConfig;
import au.com.dorrodor.Common.FileSystem.Local.fsConnectionFactoryLocal;
import au.com.dorrodor.Common.FileSystem.Memory.DataSourceMemoryConfig;
import au.com.dorrodor.Common.FileSystem.Memory.fsConnectionFactoryMemory;
import au.com.dorrodor.Common.FileSystem.Null.DataSourceNullConfig;
import au.com.dorrodor.Common.FileSystem.Null.fsConnectionFactoryNull;
import au.com.dorrodor.Common.FileSystem.Purging.fsPurgeConfig;
import au.com.dorrodor.Common.FileSystem.Purging.fsPurgeThread;
import au.com.dorrodor.Common.FileSystem.SignalR.EventSourceSignalRConfig;
import au.com.dorrodor.Common.FileSystem.SignalR.fsEventNotificationFactorySignalR;
import au.com.dorrodor.Common.FileSystem.Web.DataSourceWebConfig;
import au.com.dorrodor.Common.FileSystem.Web.fsConnectionFactoryWeb;
import au.com.dorrodor.Common.FileSystem.WebHook.DataSourceWebHookConfig;
import au.com.dorrodor.Common.FileSystem.WebHook.fsConnectionFactoryWebhook;
import au.com.dorrodor.Common.FileSystem.WebSocket.EventSourceWebSocketConfig;
import au.com.dorrodor.Common.FileSystem.WebSocket.fsEventNotificationFactoryWebSocket;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.XML.XmlSchemaPoolManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One process-wide instance, reached through getInstance; the maps below are plain HashMaps with
 * no locking of their own.
 */
public class FilesystemManager
{

	static private Logger logger = LoggerFactory.getLogger(FilesystemManager.class);
	
	
	// Data Source Protocols =====================
	public final static String PROTOCOL_FTP = "FTP";
	public final static String PROTOCOL_SFTP = "SFTP";
	public final static String PROTOCOL_FTPS = "FTPS";
	public final static String PROTOCOL_LOCAL = "LOCAL";
	public final static String PROTOCOL_WEB = "WEB";
	public final static String PROTOCOL_NULL = "NULL";
	public final static String PROTOCOL_AZURE = "AZURE";
	public final static String PROTOCOL_AWS = "AWS";
	public final static String PROTOCOL_API = "API";
	public final static String PROTOCOL_GOOGLE = "GOOGLE";
	public final static String PROTOCOL_GRAPHQL = "GRAPHQL";
	public final static String PROTOCOL_WEBHOOK = "WEBHOOK";
	public final static String PROTOCOL_EHUB = "EHUB";
	public final static String PROTOCOL_AMQP = "AMQP";
	public final static String PROTOCOL_DATABASE = "DATABASE";
	public final static String PROTOCOL_MEMORY = "MEMORY";
	public final static String PROTOCOL_KAFKA = "KAFKA";
	public final static String PROTOCOL_IDX = "IDX";
	// Event Source Protocols =====================
	public final static String EVENT_SIGNALR = "SIGNALR";
	/**
	 * Same text as PROTOCOL_AMQP; the two are matched in separate switches (data source mode
	 * versus event source provider), so they do not clash.
	 */
	public final static String EVENT_AMQP = "AMQP";
	public final static String EVENT_WEBSOCKET = "WEBSOCKET";
	public final static String EVENT_IDX_POLL = "IDX_POLL";

	// Internal data source ------
	public final static String SOURCE_INTERNAL = "internal";
	
	
	private String itsAppName;
	private String itsAppVersion;
	
	/**
	 * Both factory maps are keyed by factory name; registerDataSourceFactory and
	 * registerEventSourceFactory upper-case the key, and getDataSourceFactoryForProtocol
	 * upper-cases the protocol it is given.
	 */
	private Map<String, fsConnectionFactoryInt> itsDataSourceFactories;
	private Map<String, fsEventNotificationFactoryInt> itsEventSourceFactories;
	
	/**
	 * Event producers keyed by upper-cased event source name, filled by start; they are created
	 * there but only started by startEventNotificationProviders.
	 */
	private Map<String, fsEventNotificationInt> itsProducers = new HashMap<String, fsEventNotificationInt>();
	/**
	 * Maps each registered consumer id, as given, to the producer it was attached to in
	 * registerListener.
	 */
	private Map<String, fsEventNotificationInt> itsConsumers = new HashMap<String, fsEventNotificationInt>();
	
	/**
	 * Optional; while it is null, performInactivityCheck still resets pools but never activates or
	 * deactivates failover states.
	 */
	private fsInactivityEventListenerInt itsInactivityListener;
	
	private FilesystemManagerConfig itsConfig;
	/**
	 * Per data source activity and failover state, keyed by upper-cased data source name;
	 * configure creates one entry for every data source it registers, and performInactivityCheck
	 * relies on that.
	 */
	private Map<String, fsDataSourceStatus> itsDataSourceStatus;
	/**
	 * Data source configs keyed by upper-cased Name, so lookups by name are case-insensitive; a
	 * later config with the same name replaces the earlier one.
	 */
	private Map<String, DataSourceConfigBase> itsDataSources;
	
	private fsPurgeThread itsPurgeThread;
	
	/**
	 * Set when start completes; performInactivityCheck measures inactivity from this time for a
	 * data source that has had no activity yet.
	 */
	private Date itsStartTime;
	/**
	 * Volatile so a value written by start is seen by other threads calling getIsReady or stop.
	 */
	private volatile boolean isReady = false;
	
	/**
	 * One worker thread, so producer starts submitted by startEventNotificationProviders run one
	 * after another, away from the caller's thread; once stop shuts the executor down, later
	 * submissions are rejected.
	 */
	private ExecutorService itsExecutorService = Executors.newSingleThreadExecutor();
	
	
	/**
	 * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
	 * and class initialisation guarantees this runs once even under concurrent first calls.
	 */
	private static class SingletonHolder
	{
		private static FilesystemManager instance = new FilesystemManager();
	}


	/**
	 * Registers every built-in factory up front so protocol lookups work even before configure;
	 * the factories come from getInstance, so configure later adds configs to these same objects.
	 */
	private FilesystemManager()
	{

		itsDataSourceFactories = new HashMap<String, fsConnectionFactoryInt>();
		
		registerDataSourceFactory( fsConnectionFactoryFTP.getInstance());
		registerDataSourceFactory( fsConnectionFactorySFTP.getInstance());
		registerDataSourceFactory( fsConnectionFactoryFTPS.getInstance());
		registerDataSourceFactory( fsConnectionFactoryLocal.getInstance());
		registerDataSourceFactory( fsConnectionFactoryWeb.getInstance());
		registerDataSourceFactory( fsConnectionFactoryNull.getInstance());
		registerDataSourceFactory( fsConnectionFactoryAzure.getInstance());
		registerDataSourceFactory( fsConnectionFactoryAWS.getInstance());
		registerDataSourceFactory( fsConnectionFactoryAPI.getInstance());
		registerDataSourceFactory( fsConnectionFactoryGoogle.getInstance());
		registerDataSourceFactory( fsConnectionFactoryGraphQL.getInstance());
		registerDataSourceFactory( fsConnectionFactoryWebhook.getInstance());
		registerDataSourceFactory( fsConnectionFactoryEHub.getInstance());
		registerDataSourceFactory( fsConnectionFactoryAMQP.getInstance());
		registerDataSourceFactory( fsConnectionFactoryDatabase.getInstance());
		registerDataSourceFactory( fsConnectionFactoryMemory.getInstance());
		registerDataSourceFactory( fsConnectionFactoryKafka.getInstance());
		registerDataSourceFactory( fsConnectionFactoryIDX.getInstance());
		
		itsEventSourceFactories = new HashMap<String, fsEventNotificationFactoryInt>();
		
		registerEventSourceFactory( fsEventNotificationFactorySignalR.getInstance());
		registerEventSourceFactory( fsEventNotificationFactoryAMQP.getInstance());
		registerEventSourceFactory( fsEventNotificationFactoryWebSocket.getInstance());
		registerEventSourceFactory( fsEventNotificationFactoryIDXPoll.getInstance());
		
	}
	

	public static FilesystemManager getInstance()
	{
		return SingletonHolder.instance;
	}
	
	/**
	 * Replaces the manager's configuration. It resets the per-configuration maps, adds a default
	 * internal data source when none is named internal, binds each data source and event source
	 * config to its factory, and checks the inactivity failover settings. It throws on an
	 * unsupported config class, or on an XML schema name that XmlSchemaPoolManager does not know,
	 * so that pool must be configured first.
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void configure( String theAppName, String theAppVersion, FilesystemManagerConfig fcs)
		throws Exception
	{
		this.itsAppName = theAppName;
		this.itsAppVersion = theAppVersion;
		
		this.itsConfig = fcs;

		// configure can be called again: the name index starts empty, and the producer and
		// consumer maps are cleared.
		this.itsDataSources = new HashMap<String, DataSourceConfigBase>();
		this.itsDataSourceStatus = new HashMap<String, fsDataSourceStatus>();

		itsProducers.clear();
		itsConsumers.clear();
		
		this.itsInactivityListener = null;
		
		// The status map is set to null here and rebuilt by addDataSourceStatus as data sources
		// are registered below, so no status from an earlier configure call survives.
		this.itsDataSourceStatus = null;
		
		//find internal system data source, if it has not been configured then create one using current dir and local protocol
		boolean foundInternal = false;
		// The name match is case-insensitive, so a source called INTERNAL or Internal counts as
		// the internal one.
		if ( fcs.DataSources != null)
		{
			for(DataSourceConfigBase ds : fcs.DataSources )
				if ( ds.Name.equalsIgnoreCase( SOURCE_INTERNAL))
					foundInternal = true;
		}
		
		if ( !foundInternal)
		{
			if ( fcs.DataSources == null )
				fcs.DataSources = new ArrayList<DataSourceConfigBase>();
				
			DataSourceLocalConfig sds = new DataSourceLocalConfig();
			sds.Name = "internal";
			sds.Protocol = PROTOCOL_LOCAL;
			// Paths.get("").toAbsolutePath() resolves to the process working directory at the time
			// configure runs.
			sds.BaseDir = Paths.get("").toAbsolutePath().toString();
			sds.setDefaultValues();
			
			// This adds to the caller's own list, so the passed FilesystemManagerConfig, which is
			// the same object as itsConfig, now includes the internal source.
			fcs.DataSources.add( sds);
			
			Util_Logger.debug( logger, "Added default internal data source with protocol [%s] and local folder [%s]",sds.Protocol,sds.BaseDir);
		}
		
		if ( fcs.DataSources != null)
		{
			for(DataSourceConfigBase ds : fcs.DataSources )
			{
				fsConnectionFactoryInt factory = null;
				
				// A pattern switch on the config's runtime class, not on its Protocol string, so a
				// config object of any class not listed here reaches the default branch even if
				// its Protocol text names a known protocol.
				switch(ds)
				{
				case DataSourceAMQPConfig b 		-> factory = fsConnectionFactoryAMQP.getInstance();
				case DataSourceAPIConfig b 			-> factory = fsConnectionFactoryAPI.getInstance();
				case DataSourceAWSConfig b 			-> factory = fsConnectionFactoryAWS.getInstance();
				case DataSourceAzureConfig b 		-> factory = fsConnectionFactoryAzure.getInstance();
				case DataSourceDatabaseConfig b 	-> factory = fsConnectionFactoryDatabase.getInstance();
				case DataSourceEHubConfig b 		-> factory = fsConnectionFactoryEHub.getInstance();
				case DataSourceFTPConfig b 			-> factory = fsConnectionFactoryFTP.getInstance();
				case DataSourceFTPSConfig b 		-> factory = fsConnectionFactoryFTPS.getInstance();
				case DataSourceSFTPConfig b 		-> factory = fsConnectionFactorySFTP.getInstance();
				case DataSourceGoogleConfig b 		-> factory = fsConnectionFactoryGoogle.getInstance();
				case DataSourceGraphQLConfig b 		-> factory = fsConnectionFactoryGraphQL.getInstance();
				case DataSourceKafkaConfig b 		-> factory = fsConnectionFactoryKafka.getInstance();
				case DataSourceLocalConfig b 		-> factory = fsConnectionFactoryLocal.getInstance();
				case DataSourceMemoryConfig b 		-> factory = fsConnectionFactoryMemory.getInstance(); 
				case DataSourceNullConfig b 		-> factory = fsConnectionFactoryNull.getInstance();
				case DataSourceWebConfig b 			-> factory = fsConnectionFactoryWeb.getInstance();
				case DataSourceWebHookConfig b 		-> factory = fsConnectionFactoryWebhook.getInstance();
				case DataSourceIDXConfig b 			-> factory = fsConnectionFactoryIDX.getInstance();
				default -> {throw new Exception("Unsupported protocol ["+ds.Protocol+"] for data source ["+ds.Name+"] detected in configuration");}
				}
				// The protocol comes from the config class, as on the properties path (an XML config may omit it).
				ds.Protocol = ds.getProtocol();
				
				// Only checked when a schema name is set; a blank or null name skips the lookup.
				if ( !Util.isBlank(ds.XmlSchemaConfig))
				{
					if ( !XmlSchemaPoolManager.getInstance().hasConfig( ds.XmlSchemaConfig))
						throw new Exception("Undefined XML schema ["+ds.XmlSchemaConfig+"] for data source ["+ds.Name+"] detected in configuration");
				}

				// The config goes to the factory and into the name index before its status record
				// is made; getDataSourceFactoryForSource later finds a factory again through the
				// config's Protocol.
				factory.addConfig(ds );
				this.addDataSourceConfig(ds);
		
				itsDataSourceFactories.put(factory.getName(), factory );
		
				addDataSourceStatus( new fsDataSourceStatus( ds.Name, ds.Protocol));
			}

			// Nested in the data-source branch, which is always entered by now because adding the
			// internal source guarantees a non-null list.
			if ( fcs.EventSources != null)
			{
				for( EventSourceConfigBase es : fcs.EventSources)
				{
					fsEventNotificationFactoryInt factory = null;
					
					switch(es)
					{
					case EventSourceAMQPConfig b 		-> factory = fsEventNotificationFactoryAMQP.getInstance();
					case EventSourceSignalRConfig b 	-> factory = fsEventNotificationFactorySignalR.getInstance();
					case EventSourceWebSocketConfig b 	-> factory = fsEventNotificationFactoryWebSocket.getInstance();
					case EventSourceIDXConfig b 		-> factory = fsEventNotificationFactoryIDXPoll.getInstance();
					default -> {throw new Exception("Unsupported protocol ["+es.Protocol+"] for data source ["+es.Name+"] detected in configuration");}
					}
					
					factory.addConfig( es );
					
					this.itsEventSourceFactories.put( factory.getName(), factory);
				}
			}
			
			// Built from the whole config; start only hands it to the thread monitor when
			// hasConfiguration reports purge entries.
			itsPurgeThread = new fsPurgeThread( fcs);
			
			
			// check inactivity failover data sources
			boolean valid = true;
			// Each failover target must name a configured data source and must come with its
			// failover seconds; each problem is logged on its own, so all of them are reported
			// before the final error below.
			for( DataSourceConfigBase ds : itsConfig.DataSources)
			{
				if ( !Util.isBlank(ds.SendInactivityDataSource))
				{
					if ( ds.SendInactivityFailoverSecs == null)							
					{
						Util_Logger.errorNoRaise(logger, "Detected missing configuration for ["+ds.Name+"_send_inactivity_failover_secs] which has send failover data source defined");
						valid = false;
					}
					
					boolean found = false;
					// The itsDataSources keys are upper-cased, so equalsIgnoreCase lets a failover
					// name such as backup match the key BACKUP.
					for( String s : itsDataSources.keySet())
					{
						if ( ds.SendInactivityDataSource.equalsIgnoreCase( s))
							found = true;
					}
					
					if ( !found)
					{
						Util_Logger.errorNoRaise(logger, "Detected invalid send inactivity data source configuration ["+ds.SendInactivityDataSource+"] for data source ["+ds.Name+"]");
						valid = false;
					}
				}
				
				if ( !Util.isBlank(ds.ReceiveInactivityDataSource))
				{
					if ( ds.ReceiveInactivityFailoverSecs == null)							
					{
						Util_Logger.errorNoRaise(logger, "Detected missing configuration for ["+ds.Name+"_receive_inactivity_failover_secs] which has receive failover data source defined");
						valid = false;
					}
					
					boolean found = false;
					for( String s : itsDataSources.keySet())
					{
						if ( ds.ReceiveInactivityDataSource.equalsIgnoreCase( s))
							found = true;
					}
					
					if ( !found)
					{
						Util_Logger.errorNoRaise(logger, "Detected invalid receive inactivity data source configuration ["+ds.ReceiveInactivityDataSource+"] for data source ["+ds.Name+"]");
						valid = false;
					}
				}
			}
			
			if ( !valid)
				Util_Logger.error(logger, "Aborting startup due to invalid data source configuration");
			
			
			
			Util_Logger.info(logger, "Registered ["+itsDataSources.size()+"] data sources with ["+itsDataSourceFactories.size()+"] factory protocol providers");
		}
		
	}

	
	
	/**
	 * Load filesystem manager configuration from a Properties object. The method loads the general configuration of
	 * data sources specified using the theConfigPrefix parameter. This prefix must also be used when specifying the
	 * data source configurations, e.g. if prefix is xfire, then data source spec will be xfire_data_sources, and
	 * each named data source where the name is say amem would be xfire_amem_mode etc. for the configuration parameters.
	 * @param p the Properties object to load configuration from
	 * @param theConfigPrefix prefix name for data source parameters
	 * @return the loaded configuration as a FilesystemManagerConfig object
	 * @throws Exception if a data source or event source configuration is missing or unsupported
	 */
	public static FilesystemManagerConfig loadConfigFromProperties(Properties p, String theConfigPrefix)
		throws Exception
	{
		Util_Logger.info(logger, "Configuring filesystem manager with config prefix [" + theConfigPrefix + "]");
		
		FilesystemManagerConfig fcs = new FilesystemManagerConfig();
		
		// Only these keys are read: <prefix>_json_transform_config, <prefix>_data_sources and
		// <prefix>_event_sources, plus the unprefixed file_purge_configurations.
		fcs.JSONTransformConfig = ConfigurationManager.getProperty( p, theConfigPrefix+"_json_transform_config", null);
		
		String src = ConfigurationManager.getProperty( p, theConfigPrefix+"_data_sources",null);
		if ( !Util.isBlank(src))
		{
			// The list is comma separated, and any blank entry from the split, such as one between
			// two adjacent commas, is skipped below.
			String[] dsns = Util.getColumns( src, ',');
			
			for( String dsn : dsns)
			{
				if ( !Util.isBlank(dsn))
				{
					// When no <prefix>_<name>_mode key is given, the source defaults to LOCAL.
					String mode = ConfigurationManager.getProperty(p, theConfigPrefix+"_"+dsn+"_mode", PROTOCOL_LOCAL);
					if ( Util.isBlank( mode))
						throw new Exception("Configuration error in data source ["+dsn+"] has no mode defined");
					
					// Upper-cased before matching, so a mode of sftp selects the SFTP config
					// class; each branch only picks the class, and the class reads its own
					// <prefix>_<name>_* keys.
					switch( mode.toUpperCase())
					{
					case PROTOCOL_AMQP ->	{
						DataSourceAMQPConfig ds = new DataSourceAMQPConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_API ->	{
						DataSourceAPIConfig ds = new DataSourceAPIConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_AZURE ->	{
						DataSourceAzureConfig ds = new DataSourceAzureConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_AWS ->	{
						DataSourceAWSConfig ds = new DataSourceAWSConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_DATABASE -> {
						DataSourceDatabaseConfig ds = new DataSourceDatabaseConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_EHUB -> {
						DataSourceEHubConfig ds = new DataSourceEHubConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_GOOGLE -> {
						DataSourceGoogleConfig ds = new DataSourceGoogleConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_GRAPHQL -> {
						DataSourceGraphQLConfig ds = new DataSourceGraphQLConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_KAFKA -> {
						DataSourceKafkaConfig ds = new DataSourceKafkaConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_LOCAL -> {
						DataSourceLocalConfig ds = new DataSourceLocalConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_MEMORY -> {
						DataSourceMemoryConfig ds = new DataSourceMemoryConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_NULL -> {
						DataSourceNullConfig ds = new DataSourceNullConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_WEB -> {
						DataSourceWebConfig ds = new DataSourceWebConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_WEBHOOK -> {
						DataSourceWebHookConfig ds = new DataSourceWebHookConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_FTP ->	{
						DataSourceFTPConfig ds = new DataSourceFTPConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_FTPS ->	{
						DataSourceFTPSConfig ds = new DataSourceFTPSConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_SFTP ->	{
						DataSourceSFTPConfig ds = new DataSourceSFTPConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}
					case PROTOCOL_IDX -> {
						DataSourceIDXConfig ds = new DataSourceIDXConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.DataSources.add( ds);
					}

					// An unknown mode throws, so one bad entry stops the whole load and no config
					// is returned.
					default -> { throw new Exception("Unsupported protocol ["+mode+"] for data source ["+dsn+"] detected in configuration");
					}
					}
				}
			}
		}

		// Event sources follow the same key pattern but pick their class from
		// <prefix>_<name>_provider, which has no default and must be set.
		String esrces = ConfigurationManager.getProperty( p, theConfigPrefix+"_event_sources", null);
		if ( !Util.isBlank(esrces))
		{
			String[] dsns = Util.getColumns( esrces, ',');
			
			for( String dsn : dsns)
			{
				if ( !Util.isBlank(dsn))
				{
					String provider = ConfigurationManager.getProperty( p, theConfigPrefix+"_"+dsn+"_provider", null);
					if ( Util.isBlank(provider))
						throw new Exception("Missing provider configuration for event provider ["+dsn+"]");
					
					switch( provider.toUpperCase())
					{
					case EVENT_SIGNALR -> {
						EventSourceSignalRConfig ds = new EventSourceSignalRConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.EventSources.add( ds);
					}
					case EVENT_AMQP -> {
						EventSourceAMQPConfig ds = new EventSourceAMQPConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.EventSources.add( ds);
					}
					case EVENT_WEBSOCKET -> {
						EventSourceWebSocketConfig ds = new EventSourceWebSocketConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.EventSources.add( ds);
					}
					case EVENT_IDX_POLL -> {
						EventSourceIDXConfig ds = new EventSourceIDXConfig();
						ds.loadFromProperties( p, theConfigPrefix, dsn);
						fcs.EventSources.add( ds);
					}
					default -> {throw new Exception("Invalid provider ["+provider+"] detected for event source ["+dsn+"]");
					}
					}
				}
			}
		}
		
		
		// Purge settings come from an unprefixed key, so every prefix loaded from the same
		// Properties sees the same purge list; each entry names a purge config that
		// loadFromPropertiesExtension reads.
		String sPurging = ConfigurationManager.getProperty( p, "file_purge_configurations", null);
		
		if ( !Util.isBlank(sPurging))
		{
			String[] purgecfgs = Util.getColumns(sPurging, ',');
			
			for( String cfg : purgecfgs)
			{
				if ( !Util.isBlank(cfg))
				{
					fsPurgeConfig pc = new fsPurgeConfig();
					pc.loadFromPropertiesExtension( p, cfg);
						
					fcs.Purging.add( pc);
				}
			}
		}
		
		return fcs;
	}
	

	/**
	 * Starts each active data source factory, creates one producer per event source config of each
	 * active event factory without starting it, and schedules the purge thread. isReady becomes
	 * true only if every active factory reports running; otherwise the method throws at the end.
	 */
	public void start()
		throws Exception
	{
		Util_Logger.info(logger, "Starting filesystem manager");
		try
		{
			boolean running = true;
			
			// initialise any data source pools
			for( fsConnectionFactoryInt factory : itsDataSourceFactories.values() )
			{
				if ( factory.getIsActive())
				{
					Util_Logger.info(logger, "Starting " + factory.getName()+" data source factory");
					factory.start();
					// AND-ed across factories: a single active factory that fails to reach running
					// makes running false, and the final check then throws.
					running = running && factory.getIsRunning();
				}
			}
			
			// create any event notification providers, they are started later once listeners have registered
			itsProducers = new HashMap<String, fsEventNotificationInt>();
			
			// itsProducers was just replaced by a new map, so producers from an earlier start are
			// dropped, not merged.
			for( fsEventNotificationFactoryInt factory : itsEventSourceFactories.values())
			{
				if ( factory.getIsActive())
				{
					for( EventSourceConfigBase cfg : factory.getConfig())
					{
						Util_Logger.info(logger, "Starting " + factory.getName()+" event source factory");
			
						fsEventNotificationInt producer = factory.createInstance( cfg );
					
						// Keyed by upper-cased event source name; two configs whose names differ
						// only in case leave only the later producer.
						itsProducers.put( cfg.Name.toUpperCase(), producer);
					}
				}
			}

			// handle any purge config
			try
			{
				// A failure here is only logged and does not affect isReady.
				if ( itsPurgeThread != null && itsPurgeThread.hasConfiguration())
					threadMonitor.getInstance().addThreadManaged( itsPurgeThread, "filesystem_purge",true);
			}
			catch( Exception e)
			{
				Util_Logger.errorNoRaise(logger, e, "Error creating filesystem purge thread: "+e.getMessage());
			}
			
			itsStartTime = new Date();
			
			// Only set once everything above has completed, so an exception leaves isReady at
			// whatever value it had before.
			isReady = running;
			
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Error starting FilesystemManager: "+e.getMessage());
		}
		
		if ( !isReady)
		{
			throw new Exception("Error starting filesystem manager");
		}
		
	}
	
	
	/**
	 * Does nothing unless isReady is true. Stops every producer, whether or not it was ever
	 * started, then each running factory, then the purge thread, and shuts down the executor;
	 * isReady is not changed.
	 */
	public void stop()
	{
		if ( isReady)
		{
			Util_Logger.info(logger, "Stopping filesystem manager");
			
			// stop any producers
			for( Map.Entry<String, fsEventNotificationInt> producer : itsProducers.entrySet())
			{
				Util_Logger.info(logger, "Stopping " + producer.getKey()+" event notification provider");
				producer.getValue().stop();
			}

			// release any data source pools
			for( fsConnectionFactoryInt factory : itsDataSourceFactories.values())
			{
				// Checks getIsRunning, not getIsActive, so only factories that are running are
				// stopped.
				if ( factory.getIsRunning())
				{
					Util_Logger.debug(logger, "Stopping " + factory.getName()+" data source factory");
					factory.stop();
				}
			}

			// shutdown purging thread
			if ( itsPurgeThread != null)
				itsPurgeThread.stop();
			
			itsExecutorService.shutdown();
		}
		
	}
	

	

	
	public String getAppName(){ return this.itsAppName; }
	public String getAppVersion(){ return this.itsAppVersion; }
	
	
	/**
	 * Returns null when the label names no configured data source; otherwise returns whatever the
	 * config reports.
	 */
	public String getValidationConfigId( String theConfigLabel)
	{
		String vid = null;
		
		DataSourceConfigBase ds = getDataSourceConfig( theConfigLabel);
		if ( ds != null)
			vid = ds.getValidationConfigId();
		
		return vid;
	}
	
	
	
	/**
	 * A factory whose upper-cased name is already registered replaces the earlier one.
	 */
	public void registerDataSourceFactory( fsConnectionFactoryInt theFactory)
	{
		itsDataSourceFactories.put( theFactory.getName().toUpperCase(), theFactory);
	}
	
	
	public void registerEventSourceFactory( fsEventNotificationFactoryInt theFactory)
	{
		itsEventSourceFactories.put( theFactory.getName().toUpperCase(), theFactory);
	}
	
	
	public boolean getIsReady(){ return isReady; }
	
	
	/**
	 * Case-insensitive; returns null for an unknown protocol, and a null protocol fails on
	 * toUpperCase.
	 */
	public fsConnectionFactoryInt getDataSourceFactoryForProtocol( String theProtocol)
	{
		return itsDataSourceFactories.get( theProtocol.toUpperCase());
	}

	/**
	 * Goes from name to config to factory; unlike the protocol lookup, a missing config or factory
	 * becomes an exception, whose message shows NULL for the protocol when the name itself is
	 * unknown.
	 */
	public fsConnectionFactoryInt getDataSourceFactoryForSource( String theDataSource)
		throws Exception
	{
		fsConnectionFactoryInt factory = null;
		
		DataSourceConfigBase dsc = getDataSourceConfig( theDataSource);
		if ( dsc != null)
			factory = getDataSourceFactoryForProtocol(dsc.Protocol);

		if ( factory == null)
			throw new Exception("Unable to find connection factory for data source ["+theDataSource+"] protocol ["+(dsc != null ? dsc.Protocol : "NULL")+"]");
		
		return factory;
	}

	
	/**
	 * Returns null before configure has run or for an unknown name; the name is upper-cased to
	 * match the keys written by addDataSourceConfig.
	 */
	public DataSourceConfigBase getDataSourceConfig( String theName)
	{
		DataSourceConfigBase cb =null;
		
		if ( itsDataSources != null)
			cb = itsDataSources.get(theName.toUpperCase());

		return cb;
	}
	
	/**
	 * Needs configure to have created itsDataSources first; a null config is ignored.
	 */
	public void addDataSourceConfig( DataSourceConfigBase dsc)
	{
		if ( dsc != null)
			itsDataSources.put( dsc.Name.toUpperCase(), dsc);
	}

	
	/**
	 * Returns null before configure has run or for an unknown name.
	 */
	public fsDataSourceStatus getDataSourceStatus(String theName)
	{
		fsDataSourceStatus dss = null;
		
		if ( itsDataSourceStatus != null)
			dss = itsDataSourceStatus.get( theName.toUpperCase());
		
		return dss;
	}
	
	
	/**
	 * Creates the map on first use, which is what rebuilds it after configure sets it to null.
	 */
	private void addDataSourceStatus( fsDataSourceStatus ds)
	{
		if ( ds != null)
		{
			if ( itsDataSourceStatus == null)
				itsDataSourceStatus = new HashMap<String, fsDataSourceStatus>();
			itsDataSourceStatus.put( ds.getName().toUpperCase(), ds);
		}
	}

	/**
	 * A linear, case-insensitive search of the configured list in which the first match wins; it
	 * needs configure to have set itsConfig.
	 */
	public EventSourceConfigBase getEventSourceConfig( String theName)
	{
		EventSourceConfigBase cb = null;
		
		if ( itsConfig.EventSources != null)
		{
			for (EventSourceConfigBase es : itsConfig.EventSources)
			{
				if ( es.Name.equalsIgnoreCase( theName))
				{
					cb = es;
					break;
				}
			}
		}

		return cb;
	}

	

	

	
	
	/**
	 * Unknown data source names are ignored without error; the counters themselves live in
	 * fsDataSourceStatus.
	 */
	public void updateSendActivity( String theDataSource, int theNoFiles, double theFileSize)
	{
		fsDataSourceStatus status = getDataSourceStatus( theDataSource);
		if ( status != null)
			status.updateSendActivity( theNoFiles, theFileSize);
	}
	
	public void updateReceiveActivity( String theDataSource, int theNoFiles, double theFileSize)
	{
		fsDataSourceStatus status = getDataSourceStatus( theDataSource);
		if ( status != null)
			status.updateReceiveActivity( theNoFiles, theFileSize);
	}
	
	
	
	/**
	 * Replaces any earlier listener; configure clears it back to null, so a listener must be
	 * registered after configure.
	 */
	public void registerInactvityListener( fsInactivityEventListenerInt theListener)
	{
		this.itsInactivityListener = theListener;
	}
	
	/**
	 * For each data source that status.checkIsDue reports as due, works out whether send and
	 * receive have been idle longer than their timeouts. It resets the pool if either side is idle
	 * and a reset is due, clears failover states whose side is active again, then activates
	 * failover where checkSendFailoverTimeout or checkReceiveFailoverTimeout say so. A single try
	 * wraps the whole loop, so an exception on one data source ends the pass for the data sources
	 * after it.
	 */
	public void performInactivityCheck()
	{
		if ( itsDataSourceStatus != null)
		{
			try
			{
				Util_Logger.info(logger, "Performing data source inactivity check");

				Date now = new Date();
				
				for( DataSourceConfigBase ds : itsConfig.DataSources)
				{
					// Relies on configure having created a status for every configured data
					// source; getDataSourceStatus returns null for a name it has no entry for.
					fsDataSourceStatus status = getDataSourceStatus( ds.Name);
					// check if this data source is due for checking ..
					if ( status.checkIsDue( ds))
					{

						boolean sendActive = true;
						
						// check send
						if ( ds.SendInactivityTimeoutSecs != null)
						{
							// if last send activity  is not valid then use startup time
							Date lb = Util.dateOffset(now, -ds.SendInactivityTimeoutSecs, Calendar.SECOND);
							// Example: with SendInactivityTimeoutSecs 300 and now at 12:00:00, the
							// bound lb is 11:55:00. A last send at 11:54:59, or a start time that
							// early when nothing was sent, marks send inactive; 11:55:00 or later
							// does not, because before is strict.
							Date sdt = status.getLastSendActivity();
							if ( sdt == null)
								sdt = itsStartTime;
							if ( sdt.before( lb))
							{
								sendActive = false;
								Util_Logger.warning(logger, "Detected send inactivity timeout on data source ["+status.getName()+"], last activity was at "+Util.dateToStr(sdt, "dd-MM-yyyy HH:mm:ss"));
							}
						}
						
						boolean receiveActive = true;
						
						// check receive
						if ( ds.ReceiveInactivityTimeoutSecs != null)
						{
							// Same bound as for send, using the receive timeout; a data source
							// with no timeout configured counts as active on that side.
							Date lb = Util.dateOffset(now, -ds.ReceiveInactivityTimeoutSecs, Calendar.SECOND);
							Date rdt = status.getLastReceiveActivity();
							if ( rdt == null)
								rdt = itsStartTime;
							if ( rdt.before( lb))
							{
								receiveActive = false;
								Util_Logger.warning(logger, "Detected receive inactivity timeout on data source ["+status.getName()+"], last activity was at "+Util.dateToStr(rdt, "dd-MM-yyyy HH:mm:ss"));
								
							}
						}

						// if there is any inactivity detected then reset the connections
						if ( (!sendActive || !receiveActive) && status.resetIsDue( ds))
						{
							// A reset needs both detected inactivity and status.resetIsDue, so a
							// data source that stays idle is not reset on every pass; the reset is
							// skipped when no factory matches the protocol.
							fsConnectionFactoryInt factory = getDataSourceFactoryForProtocol( ds.Protocol);
							if ( factory != null)
							{
								Util_Logger.warning(logger, "Resetting connections to data source ["+ds.Name+"]");
								factory.resetPool( ds.Name);
								status.wasReset();
							}
						}

						// deactivate any failover mode
						if ( sendActive && status.getSendFailOverState() && itsInactivityListener != null)
						{
							// Deactivation is checked first, so a side cleared here is tested
							// again by the activation check below in the same pass.
							itsInactivityListener.deactivateBackupDataSource( ds.SendInactivityDataSource);
							status.setSendFailOverState( false);
						}
						
						if ( receiveActive && status.getReceiveFailOverState() && itsInactivityListener != null)
						{
							itsInactivityListener.deactivateBackupDataSource( ds.ReceiveInactivityDataSource);
							status.setReceiveFailOverState( false);
						}
						
						// check if we have to activate the failover states ...
						// check for send failover activation
						if ( !status.getSendFailOverState() && status.checkSendFailoverTimeout( ds))
						{
							// Send Failover
							if ( itsInactivityListener != null)
							{
								// The failover state is only recorded when a listener exists to
								// act on it, so it stays false when there is no listener.
								itsInactivityListener.activateBackupDataSource( ds.SendInactivityDataSource );
								status.setSendFailOverState( true);
							}
						}
						
						// check for receive failover activation
						if ( !status.getReceiveFailOverState() && status.checkReceiveFailoverTimeout( ds))
						{
							// Receive Failover
							if ( itsInactivityListener != null)
							{
								itsInactivityListener.activateBackupDataSource( ds.ReceiveInactivityDataSource );
								status.setReceiveFailOverState( true);
							}
							
						}
						
						// Records the check that checkIsDue uses next time; data sources skipped
						// as not due are not marked.
						status.wasChecked();
					}
				}
			}
			catch( Exception e)
			{
				Util_Logger.errorNoRaise( logger, e, "Error performing data source inactivity checks: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Names exactly as configured, in list order, including the internal source that configure may
	 * have added.
	 */
	public List<String> getDataSources()
	{
		List<String> sources = new ArrayList<String>();
		
		for( DataSourceConfigBase ds : itsConfig.DataSources)
		{
			sources.add( ds.Name);
		}
		
		return sources;
	}
	
	

	/**
	 * Resets the pools of every registered factory, whether or not it is active or has data
	 * sources.
	 */
	public void resetPool()
	{
		for( fsConnectionFactoryInt factory : itsDataSourceFactories.values())
			factory.resetPool();
	}
	
	
	
	/**
	 * Falls back to LOCAL when there is no status for the internal source, as before configure has
	 * run.
	 */
	public String getInternalProtocol()
	{
		fsDataSourceStatus status = null;
		if ( itsDataSourceStatus != null)
			status = itsDataSourceStatus.get( SOURCE_INTERNAL.toUpperCase());
		if ( status != null)
			return status.getProtocol();
		
		return PROTOCOL_LOCAL;
	}

	
	/**
	 * A connection from here must go back through freeInternalConnection, which finds the same
	 * factory from the same protocol.
	 */
	public fsConnectionInt getInternalConnection()
		throws Exception
	{
		return getDataSourceFactoryForProtocol( getInternalProtocol()).getConnection( SOURCE_INTERNAL);
	}


	public void freeInternalConnection( fsConnectionInt c)
		throws Exception
	{
		getDataSourceFactoryForProtocol( getInternalProtocol()).freeConnection(c);
	}

	
	/**
	 * True only once start has created a producer for an event source named internal, in any case.
	 */
	public boolean hasInternalEventSource()
	{
		return itsProducers.containsKey( SOURCE_INTERNAL.toUpperCase());
	}
	
	
	/**
	 * Starts only producers that already have listeners, so it belongs after registerListener;
	 * each start is queued on the single executor thread, and the method returns without waiting
	 * for it. synchronized keeps two callers from interleaving their submissions.
	 */
	public synchronized void startEventNotificationProviders()
		throws ApplicationException
	{
		// run producer start on the executor to avoid blocking
		for( Map.Entry<String, fsEventNotificationInt> producer : itsProducers.entrySet())
		{
			if ( producer.getValue().getListenerCount() > 0)
			{
				Util_Logger.info(logger, "Starting ["+producer.getKey()+"] event notification provider with ["+producer.getValue().getListenerCount()+"] listeners");
				
				itsExecutorService.submit( () -> {	producer.getValue().start();});
			}
			else
				Util_Logger.info(logger, "Not starting ["+producer.getKey()+"] event notification provider as there are no registered listeners");
		}
	}

	
	/**
	 * Only event-based consumers are attached, and others are ignored. The producer is looked up
	 * by the upper-cased event data source name, so start must have created it first; any error is
	 * passed to Util_Logger.error with the consumer id.
	 */
	public void registerListener( fsEventListenerInt theConsumer)
		throws ApplicationException
	{
		try
		{
			if ( theConsumer.getDataSourceIsEventBased())
			{
				if ( Util.isBlank( theConsumer.getEventDataSource()))
					throw new Exception("Missing event data source for consumer ["+theConsumer.getEventConsumerId()+"]");

				fsEventNotificationInt producer = itsProducers.get( theConsumer.getEventDataSource().toUpperCase());
				if ( producer != null)
				{
					producer.registerListener( theConsumer);
					// The consumer id is stored as given, not upper-cased; a repeated id replaces
					// the earlier mapping.
					itsConsumers.put( theConsumer.getEventConsumerId(), producer);
				}
				else
					throw new Exception("Invalid event data source ["+theConsumer.getEventDataSource()+"] detected");
			}
		} 
		catch( Exception e)
		{
			Util_Logger.error( logger, e, "Error registering consumer ["+theConsumer.getEventConsumerId()+"] to event producer");
		}
	}


	/**
	 * Ping-tests data sources by name: all configured ones when paramDataSources is null,
	 * otherwise only the named ones. Any unknown name fails the check before a connection is
	 * tried. Returns false if any ping fails or throws.
	 */
	public boolean checkDataSourceConnections( String theConfigFile, String theConfigPrefix, List<String> paramDataSources)
	{
		boolean success = true;
		
		List<String> dataSources = getDataSources();
		List<String> targetDataSources = new ArrayList<String>();
				
		if ( paramDataSources != null)
		{
			for( String ds : paramDataSources)
			{
				// List.contains is case-sensitive, so a name must match the configured Name
				// exactly, even though the lookups that follow are not case-sensitive.
				if ( dataSources.contains(ds))
					targetDataSources.add( ds);
				else
				{
					Util_Logger.errorNoRaise(logger, "Invalid data source data source ["+ds+"] specified for connectivity test");
					success = false;
				}
			}
		}
		else
		{
			targetDataSources = dataSources;
		}
		
		if ( success)
		{
			for( String ds : targetDataSources)
			{
				try
				{
					DataSourceConfigBase dcb = getDataSourceConfig(ds);
					
					Util_Logger.info(logger, "Now validating connectivity to data source ["+ds+"] via protocol ["+dcb.Protocol+"]");
					
					fsConnectionFactoryInt factory = getDataSourceFactoryForProtocol(dcb.Protocol);
					
					fsConnectionInt c = null;
					try 
					{
						// Gets the connection with the data source's OAuthScope; a false pingTest
						// fails the result without logging here.
						c = factory.getConnection( ds, dcb.OAuthScope);	
								
						if ( c.pingTest())
							Util_Logger.info(logger, "Successfully connected to data source ["+ds+"] using credentials in "+theConfigFile );
						else
							success = false;
					}
					finally
					{
						// Runs even when getConnection throws, in which case c is still null when
						// it is passed to freeConnection.
						factory.freeConnection(c);
					}						
				}
				catch( Exception e)
				{
					// Errors are logged for each data source and the loop goes on, so every target
					// is tried.
					success = false;
					Util_Logger.errorNoRaise(logger, e, "Error connecting to data source ["+ds+"]: "+e.getMessage());
				}
				
			}	
		}
		
		return success;
	}


}
