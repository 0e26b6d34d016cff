package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of com.rabbitmq.client.Channel pool using the 
 * commons-pool2 GenericObjectPool
 */
public final class AMQPChannelPool
{
	private static Logger logger = LoggerFactory.getLogger(AMQPChannelPool.class);
	private GenericObjectPool<Channel> internalPool;
	/**
	 * Public and static, and never assigned in this class; each pool builds its own config.
	 */
	public static GenericObjectPoolConfig<Channel> defaultConfig;
	private Date itsPoolLastCleared;
	private int itsPoolTimeoutMins;
	private String itsId;
	private DataSourceAMQPConfig itsConfiguration;
	private AMQPChannelFactory itsFactory;
	
	/**
	 * Constructor for a channel pool
	 * @param theConfig - configuration for the data source
	 * @param theApplicationId - name of application (as used in connection)
	 * @throws ApplicationException - unable to establish pool
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public AMQPChannelPool(DataSourceAMQPConfig theConfig, String theApplicationId) throws ApplicationException
	{
		itsId = theConfig.Name;
		itsConfiguration = theConfig;
		// Connects to the broker immediately; failure surfaces as AMQPChannelException.
		createAMQPConnectionPool(theConfig);
	}
	
	/**
	 * Get the id for the pool which is the name of the data source
	 * @return
	 */
	public String getId()
	{
		return itsId;
	}
	
	/**
	 * Get the prefetch count configured for the channel
	 * @return prefetch count, or null if not set
	 */
	public Integer getPrefetchCount()
	{
		return itsConfiguration.PrefetchCount;
	}
	
	/**
	 * Create the object pool for AMQP
	 * @param theConfig - DataSourceAMQPConfig for the pool 
	 */
	private void createAMQPConnectionPool(DataSourceAMQPConfig theConfig)
	{
		// Null the pool if already have resource
		if (internalPool != null)
		{
			// Clear and close the old pool, then shut down its factory so its connection is closed
			// before the factory is replaced below. A channel still borrowed, such as an event
			// consumer's, keeps using the old connection, which is then left open.
			try
			{
				internalPool.clear();		// clears pool entries
				internalPool.close();		// Closes pool and associated tasks	
				if (internalPool.getNumActive() == 0)
				{
					itsFactory.shutdown();	// Closes the old factory's connection
				}
			}
			catch (Exception e) { }			// Ignore resource close errors
		}
		
		// Configuration for the pool
		GenericObjectPoolConfig<Channel> config = new GenericObjectPoolConfig<>();
		config.setBlockWhenExhausted(true);											// Doesnt fail after exhaustion, instead waits until one becomes available (up to max wait)
		// Unboxing, so the config must have had setDefaultValues applied or a null here throws
		// NullPointerException.
		config.setMaxTotal(theConfig.MaxConnections);								// Max number of connections needed
		config.setTestWhileIdle(true);												// Do background evictor tests on connections
		config.setTimeBetweenEvictionRuns(Duration.ofSeconds(theConfig.EvictionCycle));		// Seconds between evictor runs
		config.setMinEvictableIdleTime(Duration.ofSeconds(theConfig.EvictionTimeout));		// Idle seconds before a connection can be evicted
		config.setTestOnBorrow(true);												// Validate channels when borrowed
		// Together with test-on-borrow, closed channels are validated out and destroyed instead of
		// being handed out.
		config.setTestOnReturn(true);
		config.setLifo(true);
		config.setMaxWait(Duration.ofSeconds(theConfig.MaxWait));
		
		// Create the object pool factory and the object pool
		itsFactory = new AMQPChannelFactory(theConfig);				// Create the factory to manage the channels
		
		// Create the channel pool
		internalPool = new GenericObjectPool<>(itsFactory);			// Factory to create the channels
		internalPool.setConfig(config);
		
		itsPoolLastCleared = new Date();
		itsPoolTimeoutMins = theConfig.PoolTimeout;
	}
	
	/**
	 * Return a channel to the object pool.
	 * @param theChannel
	 */
	public void returnChannel(Channel theChannel)
	{
		try
		{
			// Check if channel is open or not, if not it is invalid
			if (theChannel.isOpen())
			{
				// The caller must pass back a channel that was borrowed from this pool.
				internalPool.returnObject(theChannel);			// Return it back to the pool
			}
			else
			{
				internalPool.invalidateObject(theChannel);		// Remove it from the pool
			}
		}
		catch (IllegalStateException e)
		{
			// Channel belongs to a pool that has since been rebuilt, close it
			try { if (theChannel.isOpen()) theChannel.close(); } catch (Exception ex) { }
		}
		catch (Exception e)
		{
			throw new AMQPChannelException("Could not return the resource to the AMQP pool: " + e.getMessage(), e);
		}
	}
	
    /**
     * Gets an AMQP channel from the object pool
     * @return com.rabbitmq.client.Channel
     */
    public Channel getChannel()
    {
		try
		{
			return internalPool.borrowObject();			// Return channel from the pool
		}
		catch (NoSuchElementException e)
		{
			// A NoSuchElementException with no cause means the pool hit MaxWait while all
			// MaxConnections channels were in use; one with a cause means makeObject failed.
			if (null == e.getCause())
			{
				throw new AMQPChannelException("Could not get a resource since the AMQP pool is exhausted", e);
			}
			
			throw new AMQPChannelException("Could not get a resource from the AMQP pool: " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			throw new AMQPChannelException("Could not get a resource from the AMQP pool: " + e.getMessage(), e);
		}
    }
    
    /**
     * Clear out the pool cache. This method is synchronized to ensure that no conflicts occur
     * Warning: This also clere all currently held resources in the pool
     */
    public synchronized void clearCache()
    {
		try
		{
			// Test if the date has passed the timeout threshold, clear the cache if it has and create a new one
			Date timeCheck = Util.dateOffset(new Date(), -itsPoolTimeoutMins, Calendar.MINUTE);
			// Rebuilds the pool only when PoolTimeout minutes have passed. With the default 10, a
			// pool built at 12:00 is rebuilt on the first call after 12:10. itsPoolLastCleared
			// resets on each rebuild.
			if (itsPoolLastCleared.before(timeCheck))
			{
				createAMQPConnectionPool(itsConfiguration);
				Util_Logger.warning(logger, "Flushed AMQP connection pool");
			}
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Error clearing object pool cache for AMQPChannelPool:"+e.getMessage());
		}
    }
    
    /**
     * Shutdown processing
     */
    public void shutdown()
    {
		try
		{
			// Close the generic pool and all associated resources
			internalPool.close();
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Error closing object pool cache for AMQPChannelPool:"+e.getMessage());
		}
		
		// The pool is closed first, so its channels are released before the factory closes the
		// connection.
		if (itsFactory != null)
		{
			itsFactory.shutdown();
		}
    }
}
