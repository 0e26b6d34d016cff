package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracted factory for managing AMQP channels
 */
public final class AMQPChannelFactory implements PooledObjectFactory<Channel>
{
	/**
	 * Milliseconds; sleep between failed recovery attempts, so one failing broker is retried every
	 * 10 seconds.
	 */
	private final static int WAIT_DELAY_AFTER_ERROR = 10000;			// Wait time after connection recovery error 
	/**
	 * Attempt numbers start at 1 and the factory is rebuilt from attempt 3 onward, so attempts 3,
	 * 4, 5 and so on each start from a new factory.
	 */
	private static final int RESET_FACTORY_ATTEMPT_COUNT = 3;			// If recreate factory after this attempt count
	
	private static Logger logger = LoggerFactory.getLogger(AMQPChannelFactory.class);
	private DataSourceAMQPConfig itsConfig;
	private ConnectionFactory factory;
	private Connection connection;
	private Integer itsPrefetchCount;
	/**
	 * Volatile because the connection shutdown listener reads it on another thread while
	 * shutdown() clears it.
	 */
	private volatile boolean itsIsRunning;
	
	/**
	 * Create the AMQP channel factory to manage the connections
	 * @param theConfig - data source configuration
	 * @throws AMQPChannelException - factory cannot be established
	 */
	public AMQPChannelFactory(DataSourceAMQPConfig theConfig)
	{
		// Any failure in connecting or declaring topology is rethrown as AMQPChannelException, so
		// a half-built factory is never returned.
		try								
		{
			itsIsRunning = true;
			
			itsConfig = theConfig;
			itsPrefetchCount = theConfig.PrefetchCount;
			
			// Must run before establishBindings, which opens its channel on this connection.
			createConnection(1);						// Establish connection
			establishBindings(theConfig);				// Establish topology
		}
		catch (Exception e)
		{
			throw new AMQPChannelException("Unable to establish AMQP connection factory: " + e.getMessage(), e);
		}		
	}
	
	/**
	 * Create the AMPQ connection factory
	 * @throws Exception - problem creating the factory
	 */
	private synchronized void createFactory() throws Exception
	{
		factory = new ConnectionFactory();

		// Set client properties - automatic re-connect is disabled, connection recovery is handled by this factory
		if (!Util.isBlank(itsConfig.VirtualHost))
		{
			factory.setVirtualHost(itsConfig.VirtualHost);			// Set virtual host name
		}
		
		// Library auto-recovery is off so it cannot race recoverConnection, which this class
		// drives from the shutdown listener.
		factory.setAutomaticRecoveryEnabled(false);
		factory.setTopologyRecoveryEnabled(true);	
		factory.setChannelRpcTimeout(30000);						// Set channel timeout to  30 seconds
		
		// Set user details
		if(!Util.isBlank(itsConfig.getAuthUsername())) factory.setUsername(itsConfig.getAuthUsername());
		if(!Util.isBlank(itsConfig.getAuthPassword())) factory.setPassword(itsConfig.getAuthPassword());
		
		// If want to connect with SSL option
		if(itsConfig.UseSSL==true)
		{
			SSLContext context = null;
			
			// Use default SSL context 
			if (itsConfig.UseDefaultSSLContext == true)
			{
				// getDefault throws when no default context can be built, which aborts factory
				// creation.
				context = SSLContext.getDefault();			// Get SSL context it if fails will throw an error
			}
			else
			{
				// Use the certificate manager
				context  = CertificateManager.getInstance().getSslContext();				// Get the SSL context from certificate manager
			}
			
			// No username is supplied, use certificate based authentication
			if(Util.isBlank(itsConfig.getAuthUsername()))
			{
				// EXTERNAL makes the broker take the identity from the client certificate, so this
				// applies only when SSL is on.
				factory.setSaslConfig(DefaultSaslConfig.EXTERNAL);
			}
			
			// Set the SSL Context and Protocol 
			factory.useSslProtocol(context);															// Set as default SSL context				
			
			if (itsConfig.EnableSSLHostVerification)
				factory.enableHostnameVerification();														// Enable host name verification for SSL				
		}
		
		// Runs last, so any user, password or virtual host carried in the URI overrides the values
		// set above.
		factory.setUri(itsConfig.URI);						// Set connection parameters from configurarion data source
	}
	
	
	/**
	 * Create a new AMQP connection for a channel
	 * @param attemptNo - attempt number
	 * @throws Exception - unable to create a a connection
	 */
	private synchronized void createConnection(int attemptNo) throws Exception
	{				
		// Synchronized and guarded, so concurrent callers that find the connection already
		// reopened do nothing.
		if (!connectionOK())
		{
			// Create the factory the first time around or when enough attempts have failed to recover the connection
			if (factory == null || attemptNo >= RESET_FACTORY_ATTEMPT_COUNT)
			{
				createFactory();								// recreate the factory
			}
			
	        // Create the connection (only one per factory)
	        String connName = ApplicationManager.getInstance().getAppName() 
	        						+ " [" + Util.isBlank(itsConfig.ConnectionName, itsConfig.Name) + "]"
	        						+ " - " + ApplicationManager.getInstance().getAppVersion();
	       				
			// Replaces the reference without closing the old one; callers reach this only when the
			// old connection is null or not open.
			connection = factory.newConnection(connName);   //use appName + child name + appVersion to concatenate for connection name			
			
			// Add listener to handle connection shutdown messages
			connection.addShutdownListener(new ShutdownListener()
			{   
		        public void shutdownCompleted(ShutdownSignalException cause)
		        {   
		        	connectionShutdownHandler(cause);
		        } 				
			});
						
			Util_Logger.info(logger, "Established AMQP connection for data source [%s]", itsConfig.Name);
		}
	}
	
	/**
	 * Test if the connection is open or not
	 */
	private boolean connectionOK()
	{
		boolean isOK = false;
		
		if (connection != null)							// new connection or one that hasn't been set up successfully will be null
		{
			isOK = connection.isOpen();
		}
		
		return isOK;
	}
	
	/*
	 * Handle a connection shutdown - will be called be a separate thread
	 * to the consuming thread
	 */
	private void connectionShutdownHandler(ShutdownSignalException cause)
	{
		// Note only attempt to recover if application is still running so that no errors are logged after
		// the application has stopped listening for messages
		if (itsIsRunning)
		{
			// Runs on the client library's shutdown thread, and recovery loops here until a
			// connection opens or shutdown() is called.
			Util_Logger.warning(logger, "Detected shutdown on AMQP connection for data source [%s]: %s", itsConfig.Name, cause.getReason());
			recoverConnection();							// recover the connection, if possible			 
		}		
	}
	
	/**
	 * Recover/re-establish a connection
	 */
	private void recoverConnection()
	{
		// Note only attempt to recover if application is still running so that no errors are logged after
		// the application has stopped listening for messages
		if (itsIsRunning)
		{
			// Counter is local, so each recovery run starts again at attempt 1 and rebuilds the
			// factory only from attempt 3.
			int attemptNo = 0;

			do
			{		
				try
				{	
					attemptNo++;							// increase by one
					// Create the new connection
					createConnection(attemptNo);
				}
				catch (Exception e)
				{
					Util_Logger.errorNoRaise(logger, e, "Unable to recover AMQP connection: %s", e.getMessage());
					
					// Wait before the next recovery attempt
					try
					{
						// Interruption is swallowed, so the loop keeps going until it connects or
						// itsIsRunning becomes false.
						Thread.sleep(WAIT_DELAY_AFTER_ERROR);					
					}
					catch (Exception ex2) { }						
				}
			} while (!connectionOK() && itsIsRunning);
		}
	}
	
	/***
	 * Create an AMQP channel
	 * @see org.apache.commons.pool2.PooledObjectFactory#makeObject()
	 */
	@Override
	public PooledObject<Channel> makeObject() throws Exception
	{
		// May block for a long time, because recoverConnection retries every 10 seconds until it
		// connects.
		if (!connectionOK())
		{
			recoverConnection();			// Check the connection first and recover it if needed
		}
		
		// Create the channel
		Channel channel = connection.createChannel();
				
		// If prefetch count is set, set it
		if (itsPrefetchCount != null)
		{
			// global=true applies the limit to the whole channel rather than per consumer.
			channel.basicQos(itsPrefetchCount, true);
		}		
		
		// Add listener to handle channel shutdown messages
		channel.addShutdownListener(new ShutdownListener()
		{   
	        public void shutdownCompleted(ShutdownSignalException cause)
	        {   
	        	Util_Logger.info(logger, "AMQP channel closed due to: " + cause.getReason());	        	
	        } 				
		});		
		
		// return the new channel wrapped in the pooled object definition
		return new DefaultPooledObject<Channel>(channel);
	}

	/**
	 * Destroy the object from the pool
	 * @see org.apache.commons.pool2.PooledObjectFactory#destroyObject(org.apache.commons.pool2.PooledObject)
	 */
	@Override
	public void destroyObject(PooledObject<Channel> pooledObject) throws Exception
	{
		Channel channel = pooledObject.getObject();
		// Close errors are ignored, so a broken channel can still be discarded by the pool.
		if (channel.isOpen())
		{
			try
			{
				channel.close();
			}
			catch (Exception ex) { }			// Ignore channel close errors
		}
	}

	/**
	 * Check that the object is still valid
	 * @see org.apache.commons.pool2.PooledObjectFactory#validateObject(org.apache.commons.pool2.PooledObject)
	 */
	@Override
	public boolean validateObject(PooledObject<Channel> pooledObject)
	{
		// Check if the channel is open or not
		return pooledObject.getObject().isOpen();
	}

	/**
	 * Activate the object when it is set from the pool
	 * @see org.apache.commons.pool2.PooledObjectFactory#activateObject(org.apache.commons.pool2.PooledObject)
	 */
	@Override
	public void activateObject(PooledObject<Channel> pooledObject) throws Exception
	{
		// no actions
	}

	/**
	 * Passivate the object when it is returned to the pool
	 * @see org.apache.commons.pool2.PooledObjectFactory#passivateObject(org.apache.commons.pool2.PooledObject)
	 */
	@Override
	public void passivateObject(PooledObject<Channel> pooledObject) throws Exception
	{
		// No actions		
	}
	
	/**
	 * Parses "key1=value1;key2=value2", splitting at the first '=', so "a=b=c" gives a -> "b=c".
	 * Entries with no '=' or a leading '=' are dropped; values stay strings.
	 */
	private Map<String, Object> getArguements(String arguementStr)
	{
		Map<String, Object> theMap = new HashMap<String, Object>();
		
		// Parse a string in the format
		//   key1=value1;key2=value2;...
		if (!Util.isBlank(arguementStr))
		{
			List<String> nameValues = Util.getList(arguementStr, ';');
			
			for (String nameValue : nameValues)
			{
				if (!Util.isBlank(nameValue))
				{
					int pos = nameValue.indexOf("=");				// Find the first = and seperate key by it
					if (pos > 0) theMap.put(nameValue.substring(0, pos), nameValue.substring(pos + 1));
				}
			}
		}
		
		return theMap;
	}
	
	/**
	 * Establish topology (if allowed)
	 * @throws Exception
	 */
	private void establishBindings(DataSourceAMQPConfig theConfig) throws Exception
	{
		// Check or establish topology from the configuration
		Util_Logger.info(logger, "Validating AMQP topology for data source ["+theConfig.Name+"]");
				
		// Create the channel just to declare the configuration
		try (Channel channel = connection.createChannel())
		{
	        // Declare exchanages that are required (if not arleady exist)
			if (theConfig.Exchanges != null)
			{
				for (AMQPExchangeConfig exchangeCfg : theConfig.Exchanges)
				{
					Util_Logger.info(logger, "Validating AMQP topology for exchange ["+exchangeCfg.Name+"]");
					
					Map<String, Object> arguements = getArguements(exchangeCfg.Arguments);		// Get exchnage arguements that may be specified
					
					if (exchangeCfg.Create)
					{
						// Declare is idempotent when the properties match the existing exchange; a
						// mismatch raises an error and closes the channel.
						channel.exchangeDeclare(exchangeCfg.Name, exchangeCfg.Type, exchangeCfg.Durable, exchangeCfg.AutoDelete, arguements);
					}
					else
					{
						// Passive declare only checks that the exchange exists and fails if it is
						// missing.
						channel.exchangeDeclarePassive(exchangeCfg.Name);
					}
				}
			}
			
			// Declare queues that are required
			if (theConfig.Queues != null)
			{
				for (AMQPQueueConfig queueCfg : theConfig.Queues)
				{
					Util_Logger.info(logger, "Validating AMQP topology for queue ["+queueCfg.Name+"]");

					Map<String, Object> arguements = getArguements(queueCfg.Arguments);		// Get queue arguements that may be specified
					
					if (queueCfg.Create) 
					{
						channel.queueDeclare(queueCfg.Name, queueCfg.Durable, queueCfg.Exclusive, queueCfg.AutoDelete, arguements);
					}
					else
					{
						channel.queueDeclarePassive(queueCfg.Name);
					}
					
					// If an exchange binding is specified
					if (!Util.isBlank(queueCfg.BindExchange))
					{
						Map<String, Object> bindArguements = getArguements(queueCfg.BindArguments);
						Util_Logger.info(logger, "Binding queue ["+queueCfg.Name+"] to exchange ["+queueCfg.BindExchange+"]");
						// BindRoutingKey defaults to "" when loaded from properties.
						channel.queueBind(queueCfg.Name, queueCfg.BindExchange, queueCfg.BindRoutingKey, bindArguements);
					}
				}	
			}
		}
		catch (Exception e)
		{
			// Topology errors are logged and not rethrown, so the factory is still built; the
			// first error closes the channel and skips the remaining declarations.
			Util_Logger.error(logger, e, "Error validating AMQP topology:" + e.getMessage());
		}
	}
		
	/**
	 * Shutdown processing for the factory
	 */
	public void shutdown()
	{
		// The flag is cleared before closing, so the shutdown listener this close triggers does
		// not start recovery.
		try
		{
			// Stop running flag from this point to prevent additional messages from recovery
			itsIsRunning = false;
			
			// Close the connection which will also cleanup the channels
			if (connection != null)
			{
				if (connection.isOpen())
				{
					connection.close();							// Close the open connection
				}
			}
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Error closing AMQP connection for channel factory:"+e.getMessage());
		}
	}
}
