/*
 * Wraps a commons-pool2 GenericObjectPool of JDBC connections, and a DbHandler subclass named by
 * class in the config creates and validates those connections. The constructor loads that handler
 * and wires it into a DbConnectionPoolFactory whose create and destroy steps also log pool counts,
 * then builds the pool. Callers pair getConnection with returnConnection. clearCache can replace
 * the whole pool, so a connection borrowed before the swap is closed on return instead of pooled.
 * itsPool is volatile so threads see a replaced pool, and clearCache is synchronized so only one
 * rebuild runs at a time.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DbConnectionPool
{
	private static Logger logger =  LoggerFactory.getLogger(DbConnectionPool.class);

	private volatile GenericObjectPool<Connection> itsPool;
	/**
	 * Creation time of the current pool, which clearCache compares against now minus
	 * itsPoolTimeoutMins.
	 */
	private Date itsPoolLastCleared;
	/**
	 * Never reassigned here, so clearCache's cutoff is the current time and a pool built before
	 * the call is rebuilt on each call.
	 */
	private int itsPoolTimeoutMins = 0;           

	private DatabaseConfig itsConfig;
	private DbConnectionPoolFactory itsFactory;
	private DbHandler itsDb;

	@SuppressFBWarnings (value="EI_EXPOSE_REP2", justification="Private constructor")
	public DbConnectionPool(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException
	{
		itsConfig = theConfig;

		try
		{
			// The handler class must extend DbHandler and have a (DatabaseConfig, String, String)
			// constructor; a failure at any step is passed to Util_Logger.error.
			Class c = Class.forName(itsConfig.DbHandler);
			if (!DbHandler.class.isAssignableFrom(c))
				throw new Exception("Invalid DB handler class");

			itsDb = (DbHandler)c.getConstructor(DatabaseConfig.class, String.class, String.class).newInstance(itsConfig, theAppName, theAppVersion);
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Error setting up database connection pool manager "+e.getMessage());
		}

		// Subclassed inline so every physical open and close also logs the pool's counts; it is
		// built after itsDb so the factory gets the loaded handler.
		itsFactory = new DbConnectionPoolFactory(itsDb)
		{
			public synchronized PooledObject<Connection> makeObject() throws Exception
			{
				PooledObject p = super.makeObject();
				// Passes 1 so the logged active count includes the connection just made, which the
				// pool has not yet counted.
				logConnectionPoolState(1);

				return p;
			}

			public void destroyObject(PooledObject<Connection> o) throws Exception
			{
				super.destroyObject(o);
				logConnectionPoolState(0);
			}
		};

		createDatabaseConnectionPool();
	}

	@SuppressFBWarnings (value="EI_EXPOSE_REP", justification="Required functionality of the database connection pool")
	public DbHandler getDbHandler()
	{
		return itsDb;
	}

	public DatabaseConfig getConfig()
	{
		return itsConfig;
	}

	/**
	 * Clears and closes any previous pool, ignoring errors, then builds a fresh one; connections
	 * still borrowed from the old pool are unknown to the new one, which is why returnConnection
	 * handles IllegalStateException.
	 */
	private void createDatabaseConnectionPool()
	{
		if (itsPool != null)
		{
		  try
		  {
				itsPool.clear();
				itsPool.close();
		  }
		  catch (Exception e)
		  {
		  }
		}

		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		// When all DbPoolMaxConnections are borrowed, borrowObject waits up to
		// DbPoolMaxWaitForConnectionSecs, set below, before failing.
		config.setBlockWhenExhausted(true); 
		config.setMinIdle(itsConfig.DbPoolMinConnections);
		config.setMaxTotal(itsConfig.DbPoolMaxConnections);
		// Idle, borrow and return tests all call the factory's validateObject, so
		// DbHandler.isValid runs on every borrow and return.
		config.setTestWhileIdle(true); 
		config.setTimeBetweenEvictionRuns(Duration.ofSeconds(itsConfig.DbPoolTimeBetweenEvictionRunsSecs)); 
		config.setMinEvictableIdleTime(Duration.ofSeconds(itsConfig.DbPoolMinEvictableIdleTimeSecs)); 
		config.setTestOnBorrow(true);
		config.setTestOnReturn(true);
		
			
		// LIFO hands out the most recently returned connection first, leaving older idle ones to
		// the evictor.
		config.setLifo(true);
		config.setMaxWait(Duration.ofSeconds(itsConfig.DbPoolMaxWaitForConnectionSecs)); 
		// The config is applied after construction, so until setConfig runs the pool holds library
		// defaults.
		itsPool = new GenericObjectPool(itsFactory);
		itsPool.setConfig(config);

		itsPoolLastCleared = new Date();
	}

	/**
	 * Any borrow failure, such as timing out after the max wait, surfaces as an unchecked
	 * RuntimeException carrying the cause.
	 */
	public Connection getConnection()
	{
		Connection dbc = null;

		try
		{
			dbc = itsPool.borrowObject();

			Util_Logger.debug(logger, "Borrowed Database connection ["+dbc.toString()+"]");
			return dbc;
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to borrow Database connection from object pool: "+e.getMessage(), e);
		}
	}

	/**
	 * Null is ignored, so callers can return in a finally block even when borrowing failed.
	 */
	public void returnConnection(Connection dbc)
	{
		if (dbc != null)
		{
			try
			{
				Util_Logger.debug(logger, "Returned Database connection ["+dbc.toString()+"]");
				itsPool.returnObject(dbc);
			}
			catch (IllegalStateException e)
			{
				// The pool that issued this connection has been replaced, so close it directly
				Util_Logger.warning(logger, "Closing Database connection not owned by current pool ["+dbc.toString()+"]");
				try
				{
					dbc.close();
				}
				catch (Exception ce)
				{
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException("Unable to return Database connection to object pool: "+e.getMessage(), e);
			}
		}
	}

	/**
	 * activeOffset adjusts getNumActive for a connection the pool has not yet counted; nothing is
	 * logged while itsPool is still unassigned during the first build.
	 */
	private void logConnectionPoolState(int activeOffset)
	{
		if (itsPool != null)
			Util_Logger.info(logger, "Database Connection pool now has a total of "+(itsPool.getNumActive()+activeOffset)+" active connections, "+itsPool.getNumIdle()+" idle connections");
	}

	/**
	 * Relies on the constructor having built the pool, so itsPool is set.
	 */
	public void closePool()
	{
		itsPool.close();
	}

	public synchronized void clearCache()
	{
		try
		{
			// Example: with itsPoolTimeoutMins of 30, a pool created 45 minutes ago is rebuilt and
			// one created 10 minutes ago is kept.
			Date cutoffDate = Util.dateOffset(new Date(), (-itsPoolTimeoutMins), Calendar.MINUTE);

			if (itsPoolLastCleared.before(cutoffDate))
			{
				createDatabaseConnectionPool();

				Util_Logger.warning(logger, "Flushed Database connection pool");
			}
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Error clearing object pool cache for DatabaseConnectionPool:"+e.getMessage());
		}
	}
}
