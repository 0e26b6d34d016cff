package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@XStreamAlias("AMQP")
public class DataSourceAMQPConfig extends DataSourceConfigBase
{
	// Configuration properties
	public String URI;							// URI for connection amqp://{amqp-user}:{amqp-password}@{amqp-host}:{amqp-port}/{virtual-host-name}
	/**
	 * Set only when non-blank, and the URI applied afterwards can override it.
	 */
	public String VirtualHost;					// (optional) Virtual host name
	public Integer PrefetchCount;				// (optional) Number of messages to prefetch for the channel
	
	/**
	 * Pool size, so at most this many channels share the single connection.
	 */
	public Integer MaxConnections;				// (optional) Default 10 
	public Integer EvictionCycle;				// (optional) Default 120s. How frequently idle connections are closed
	public Integer EvictionTimeout;				// (optional) Default 1800s. How long a connection can be idle before it may be closed
	public Integer MaxWait;						// (optional) Default 30s. Max getting a connection from the pool before returning error if no connections
	public Integer PoolTimeout;					// (optional) Default 10 mins. Timeout to force complete pool refresh
	
	public Boolean UseSSL;						// (optional) Whether you use ssl for AMQP messaging or not (default is true)
	public Boolean UseDefaultSSLContext;		// (optional) default SSL context used (true) or use the certificate manager (false). Default false
	public Boolean EnableSSLHostVerification;	// (optional) Does host name verification for SSL (default true)
	public List<AMQPExchangeConfig> Exchanges;	// (optional) List of exchanges.
	public List<AMQPQueueConfig> Queues;		// (optional) List of queues
	public String ConnectionName;				// (optional) name of connection displayed in Rabbit
	
	@Override
	public String getProtocol()
	{
		return "AMQP";
	}

	@Override
	public String getTestDir() throws Exception
	{
		return null;
	}

	@Override
	public String getBaseDir() throws Exception
	{
		return null;
	}

	/**
	 * Load AMQP configuration from properties file
	 * @param p
	 * @param theConfigPrefix
	 * @param theId
	 */
	@Override
	public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
	{
		// Required key; the other keys pass null as their default.
		URI = getConfig(p, theConfigPrefix, theId+"_amqp_uri");
		VirtualHost = getConfig(p, theConfigPrefix, theId+"_amqp_virtual_host", null);
		PrefetchCount = getConfigInteger(p, theConfigPrefix, theId+"_amqp_prefetch_count", null);
		
		MaxConnections = getConfigInteger(p, theConfigPrefix, theId+"_amqp_max_connections", null);
		EvictionCycle = getConfigInteger(p, theConfigPrefix, theId+"_amqp_eviction_cycle", null);
		EvictionTimeout = getConfigInteger(p, theConfigPrefix, theId+"_amqp_eviction_timeout", null);
		MaxWait = getConfigInteger(p, theConfigPrefix, theId+"_amqp_max_wait", null);
		
		PoolTimeout = getConfigInteger(p, theConfigPrefix, theId+"_amqp_pool_timeout", null);

		UseSSL = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_ssl", null);
		
		UseDefaultSSLContext = getConfigBoolean(p, theConfigPrefix, theId+"_default_ssl_context", null);
		
		EnableSSLHostVerification = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_ssl_enable_hostname_verification", null);

		// set connection name 
		ConnectionName = getConfig(p, theConfigPrefix, theId+"_amqp_connection_name", null);
		
		// Load exchnage configurations, first get all exchange names
		Exchanges = new ArrayList<AMQPExchangeConfig>();					
		String names = getConfig(p, theConfigPrefix, theId+"_amqp_exchanges", null);
		
		if (!Util.isBlank(names))
		{
			// Each name becomes part of later property keys, such as
			// "<id>_amqp_exchange_<name>_type".
			List<String> exchnages = Util.getList(names, ',');
			for (String exchange : exchnages)
			{
				// Create the Exchnage configuration and load from the propertires file
				AMQPExchangeConfig exchangeCfg = new AMQPExchangeConfig();
				exchangeCfg.Name = exchange;
				exchangeCfg.Type = getConfig(p, theConfigPrefix, theId+"_amqp_exchange_"+exchangeCfg.Name+"_type", null);
				exchangeCfg.Create = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_exchange_"+exchangeCfg.Name+"_create", null);
				exchangeCfg.Durable = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_exchange_"+exchangeCfg.Name+"_durable", null);
				exchangeCfg.AutoDelete = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_exchange_"+exchangeCfg.Name+"_auto_delete", null);				
				// The property key is spelt "arguements", and configuration files must use that
				// spelling.
				exchangeCfg.Arguments = getConfig(p, theConfigPrefix, theId+"_amqp_exchange_"+exchangeCfg.Name+"_arguements", null);
				
				Exchanges.add(exchangeCfg);
			}
		}
		
		// Load queue configurations, first get all queue names
		Queues = new ArrayList<AMQPQueueConfig>();					
		names = getConfig(p, theConfigPrefix, theId+"_amqp_queues", null);
		
		if (!Util.isBlank(names))
		{
			List<String> queues = Util.getList(names, ',');
			for (String queue : queues)
			{
				// Create the Queue configuration and load from the propertires file
				AMQPQueueConfig queueCfg = new AMQPQueueConfig();
				queueCfg.Name = queue;
				
				queueCfg.Create = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_create", null);
				queueCfg.Exclusive = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_exclusive", null);
				queueCfg.Durable = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_durable", null);
				queueCfg.AutoDelete = getConfigBoolean(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_auto_delete", null);
			
				queueCfg.Arguments = getConfig(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_arguements", null);
				
				queueCfg.BindExchange = getConfig(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_bind_exchange", null);
				// The empty-string default allows binding without a routing key, which fits fanout
				// exchanges.
				queueCfg.BindRoutingKey = getConfig(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_bind_routing_key", "");
				queueCfg.BindArguments = getConfig(p, theConfigPrefix, theId+"_amqp_queue_"+queueCfg.Name+"_bind_arguements", null);
				
				Queues.add(queueCfg);
			}
		}
		
		// Defaults
		setDefaultValues();
	}

	/**
	 * Set default values
	 */
	@Override
	public void setDefaultValues()
	{
		if (MaxConnections == null) MaxConnections = 10;
		if (EvictionCycle == null) EvictionCycle = 120;
		if (EvictionTimeout == null) EvictionTimeout = 1800;
		if (MaxWait == null) MaxWait = 30;
		if (PoolTimeout == null) PoolTimeout = 10;		// 10 minute timeout before clearing cache

		// SSL is on by default, so plain connections need "_amqp_ssl" set to false.
		if (UseSSL == null) UseSSL = true;	
		if (UseDefaultSSLContext == null) UseDefaultSSLContext = false;
		if (EnableSSLHostVerification == null) EnableSSLHostVerification = true;
		
		if (Exchanges != null)
		{
			for (AMQPExchangeConfig exchange : Exchanges)
			{
				// Default fanout ignores routing keys.
				if (exchange.Type == null) exchange.Type = "fanout";
				
				if (exchange.Create == null) exchange.Create = true;
				if (exchange.Durable == null) exchange.Durable = true;
				if (exchange.AutoDelete == null) exchange.AutoDelete = false;
			}
		}
		
		if (Queues != null)
		{
			for (AMQPQueueConfig queue : Queues)
			{
				if (queue.Create == null) queue.Create = true;
				if (queue.Exclusive == null) queue.Exclusive = false;
				if (queue.Durable == null) queue.Durable = true;
				if (queue.AutoDelete == null) queue.AutoDelete = false;
			}
		}
	}

	/** 
	 * Serialisable support
	 * @throws ObjectStreamException */
	protected Object readResolve() throws ObjectStreamException 
	{    
		// Establish uninitialised properties and defaults
		setDefaultValues();
	    return this;
	}		
}
