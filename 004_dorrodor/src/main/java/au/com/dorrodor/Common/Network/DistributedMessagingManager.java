/*
 * Holds one process-wide Hazelcast member whose settings come from properties.
 * loadConfigFromProperties builds the settings, init stores them and enables the feature only when
 * a cluster name is present, and start then creates the member, which getAgent exposes to other
 * code. init must therefore run before start; otherwise start does nothing and getAgent returns
 * null. stop shuts the member down and reports failures without throwing.
 */
package au.com.dorrodor.Common.Network;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.config.YamlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spi.properties.ClusterProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message queuing manager for the application. Uses the Hazelcast open source project for in memory distributed queues, maps and locking
 * 
 *
 */

public class DistributedMessagingManager {

	private static Logger logger = LoggerFactory.getLogger(DistributedMessagingManager.class);

	private HazelcastInstance itsAgent;
	private DistributedMessagingConfig itsConfig;
	/**
	 * Set only by init; remains false until a non-blank cluster name is supplied.
	 */
	private boolean itsIsEnabled = false;

	private DistributedMessagingManager() {
	}
	
	private static class SingletonHolder {
		private static DistributedMessagingManager instance = new DistributedMessagingManager();
	}

	public static DistributedMessagingManager getInstance() {
		return SingletonHolder.instance;
	}

	public static DistributedMessagingConfig loadConfigFromProperties(Properties p) {
		DistributedMessagingConfig config = new DistributedMessagingConfig();

		// Both settings are read with null as the default, so a missing cluster name leaves the
		// feature disabled after init.
		config.ClusterName = ConfigurationManager.getProperty(p, "distributed_messaging_cluster_name", null);
		config.ConfigFile = ConfigurationManager.getProperty(p, "distributed_messaging_config_file", null);

		return config;
	}
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	public void init(DistributedMessagingConfig theConfig) {
		// A null config is ignored, leaving any earlier settings and enabled state in place.
		if (theConfig != null) {
			itsConfig = theConfig;	
			itsIsEnabled = !Util.isBlank(theConfig.ClusterName);
		}
	}
	
	public boolean isEnabled() {
		return itsIsEnabled;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification="Required by distributed lock manager")
	public HazelcastInstance getAgent() {
		return itsAgent;
	}
	
	public void start() throws ApplicationException {
		
		try {
			if (itsIsEnabled) {
				Util_Logger.info(logger, "Starting distributed messaging");
				
		        Config  config = new Config();


		        // The file type is picked from the case-insensitive suffix: "cluster.XML" loads as
		        // XML, while "cluster.yml" fails because it does not end in "yaml"; with no file,
		        // Hazelcast defaults are used.
		        if (!Util.isBlank(itsConfig.ConfigFile)) {
		        	if (itsConfig.ConfigFile.toLowerCase().endsWith("xml")) {
		        		config = new XmlConfigBuilder(itsConfig.ConfigFile).build();
		        	} else if (itsConfig.ConfigFile.toLowerCase().endsWith("yaml")) {
		        		config = new YamlConfigBuilder(itsConfig.ConfigFile).build();		        		
		        	} else {
		        		throw new Exception("Unsupported configuration file type: " + itsConfig.ConfigFile);
		        	}
		        } 

		        // A cluster name from properties replaces any name set in the configuration file.
		        if (!Util.isBlank(itsConfig.ClusterName)) {
		        	config.setClusterName(itsConfig.ClusterName);
		        }
	            // Turning off Hazelcast's own shutdown hook leaves shutdown to stop(), and
	            // Hazelcast logging is routed through SLF4J.
	            config.setProperty( ClusterProperty.SHUTDOWNHOOK_ENABLED.getName(), "false" );
	            config.setProperty( ClusterProperty.LOGGING_TYPE.getName(), "slf4j");
	            
	        	itsAgent =  Hazelcast.newHazelcastInstance(config);
	        	
	        }
	        
		} catch (Exception e) {
			// Util_Logger.error always throws, so any startup failure, including an unsupported
			// file type, reaches the caller as an ApplicationException.
			Util_Logger.error(logger, e, "Error starting distributed messaging: " + e.getMessage());
		}

	}
	
	public void stop() {
		try {
			if (itsAgent != null) {
				itsAgent.shutdown();
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Error stopping distributed messaging: " + e.getMessage());
		}
	}

}
