/*
 * Adapts a DbHandler to the commons-pool2 object lifecycle: each pooled object is a JDBC
 * Connection opened through DbHandler.getConnection and checked with DbHandler.isValid. Activation
 * and passivation only log. Destruction rolls back and then closes, swallowing errors so the
 * pool's cleanup does not fail.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConnectionPoolFactory implements PooledObjectFactory<Connection>
{
	private static Logger logger =  LoggerFactory.getLogger(DbConnectionPoolFactory.class);

	private DbHandler itsDb = null;

	public DbConnectionPoolFactory(DbHandler dbhi) throws ApplicationException
	{
		itsDb = dbhi;
	}

	/**
	 * Synchronized, so this factory opens one connection at a time; an open failure propagates to
	 * the pool and on to the borrower.
	 */
	public synchronized PooledObject<Connection> makeObject() throws Exception
	{
		Connection c = itsDb.getConnection();
		Util_Logger.info(logger, "Opened connection "+c.toString());

		return new DefaultPooledObject(c);
	}

	public boolean validateObject(PooledObject<Connection> o) 
	{
		Connection c = o.getObject();
		// A pooled wrapper without a connection counts as invalid, so the pool discards it.
		if (c == null)
			return false;

		boolean valid = itsDb.isValid(c);
		Util_Logger.debug(logger, "Validated database session ["+c.toString()+"], status="+valid);

		return valid;
	}

	public void activateObject(PooledObject<Connection> o)     
	{
		Connection c = null;

		try
		{
			c = o.getObject();
			Util_Logger.debug(logger, "Activating database session ["+c.toString()+"]");
		}
		catch (Exception e)
		{
		}
	}

	public void passivateObject(PooledObject<Connection> o) throws Exception
	{
		Connection c = null;

		try
		{
			c = o.getObject();
			if (c != null)
				Util_Logger.debug(logger, "Passivating database session ["+c.toString()+"]");
		}
		catch (Exception e)
		{
		}
	}

	public void destroyObject(PooledObject<Connection> o) throws Exception
	{
		Connection c = null;

		try
		{
			c = o.getObject();
			if (c != null)
			{
				Util_Logger.debug(logger, "Destroying database session ["+c.toString()+"]");

				try
				{
					// Rollback first discards uncommitted work, because DbHandler opens
					// connections with auto-commit off unless a subclass overrides
					// getAutoCommitDefault; each step ignores its own error, so a failed rollback
					// still reaches close.
					c.rollback();
				}
				catch (Exception e)
				{
				}

				try
				{
					c.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}
