package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory that keeps one AMQPChannelPool per data source configuration, keyed by pool
 * id.
 */
public class fsConnectionFactoryAMQP extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAMQP.class);
	
	private Map<String, AMQPChannelPool> itsPools;
	
	private fsConnectionFactoryAMQP()
	{
		super("AMQP");
	}
	
	/********************************************************
	 * Singleton instantiation
	 ********************************************************/
	private static class SingletonHolder
	{
		private static fsConnectionFactoryAMQP instance = new fsConnectionFactoryAMQP();
	}

	public static fsConnectionFactoryAMQP getInstance()
	{
		return SingletonHolder.instance;
	}
	
	/*******************************************************
	 * Start the connection factory
	 *******************************************************/
	@Override
	public void start()
	{
		try
		{
			// Setup the amqp pool
			createAMQPConnectionPool();
			
			setIsRunning(true);
		}
		catch (Exception ex)
		{
			Util_Logger.errorNoRaise(logger, ex, "Error establishing AMQP pool: " + ex.getMessage());
		}
	}
	
	/*******************************************************
	 * Stop the connection factory and shut down its pools
	 *******************************************************/
	@Override
	public void stop()
	{
		try
		{
			// Shutdown the pool
			setIsRunning(false);
			
			// itsPools is null if start was never called, so this loop throws. The resulting error
			// is logged and not raised.
			for (AMQPChannelPool pool : itsPools.values())
			{
				pool.shutdown();
			}
		}
		catch (Exception ex)
		{
			Util_Logger.errorNoRaise(logger, ex, "Error shutting down AMQP pool: " + ex.getMessage());
		}
	}
	
	/*******************************************************
	 * Create the underlying connection to the AMQP
	 *******************************************************/
	private void createAMQPConnectionPool() throws Exception
	{
		// The map is rebuilt on every start, so pools from an earlier start are replaced without
		// being shut down here.
		itsPools = new HashMap<>();
		
		FilesystemManager fsManager = FilesystemManager.getInstance();
		
		for (DataSourceConfigBase cb : getConfig())
		{
			// Every config registered with this factory is assumed to be a DataSourceAMQPConfig.
			// Any other type fails the cast and aborts pool creation.
			DataSourceAMQPConfig config = (DataSourceAMQPConfig)cb;
			AMQPChannelPool pool = new AMQPChannelPool(config, fsManager.getAppName() + " v" + fsManager.getAppVersion());
			itsPools.put(pool.getId(), pool);
			
			Util_Logger.info(logger, "Created AMQP connection pool ID : " + pool.getId());
		}
	}
	
	/********************************************************
	 * Initialise our connection and return it
	 * @param theConfigId Id of configuration representing this connection
	 * @param theScope Scope to use for connection error shaping
	 * @return fsConnectionAMQP initialised AMQP connection
	 ********************************************************/
	@Override
	public fsConnectionInt getConnection(String theConfigId, String theScope)
	{
		DataSourceAMQPConfig config = (DataSourceAMQPConfig)getConfig(theConfigId);
		// Pools are looked up by config id, which assumes a pool's id is the same as its config
		// id.
		AMQPChannelPool pool = itsPools.get(Util.noNull(theConfigId));
		
		if (pool == null)
		{
			throw new RuntimeException("Unable to borrow AMQP connection from pool ID: " + theConfigId);
		}
		
		return new fsConnectionAMQP(pool.getChannel(), theConfigId, config.FilenameMask, config.FilenameRegex, pool.getPrefetchCount(), theScope);
	}
	
	/********************************************************
	 * Release the specified connection back into the pool
	 * or close it where applicable
	 * @param theConnection Data source connection to release
	 ********************************************************/
	@Override
	public void freeConnection(fsConnectionInt theConnection)
	{
		if (theConnection != null)
		{
			AMQPChannelPool pool = itsPools.get(theConnection.getDataSourceId());
			if (pool != null)
			{
				// The channel goes back to the pool keyed by the connection's data source id. A
				// connection with no matching pool is released without returning its channel.
				pool.returnChannel(((fsConnectionAMQP)theConnection).getChannel());
			}
		}
	}
	
	/********************************************************
	 * Reset the specified pool
	 * @param theConfigId Pool to reset
	 ********************************************************/
	@Override
	public void resetPool(String theConfigId)
	{
		if (itsPools != null)
		{
			AMQPChannelPool pool = itsPools.get(theConfigId);
			if (pool != null)
			{
				pool.clearCache();
			}
		}
	}
	
	/********************************************************
	 * Reset all the pools managed by this factory
	 ********************************************************/
	@Override
	public void resetPool()
	{
		if (itsPools != null)
		{
			for (AMQPChannelPool pool : itsPools.values())
			{
				pool.clearCache();
			}
		}
	}
	
	/********************************************************
	 * Get the list of pool IDs managed by this factory
	 * @return List of pool IDs (<code>null</code> if none
	 * defined)
	 ********************************************************/
	public List<String> getPoolList()
	{
		if (itsPools == null)
		{
			return null;
		}
		
		return new ArrayList<String>(itsPools.keySet());
	}
}
