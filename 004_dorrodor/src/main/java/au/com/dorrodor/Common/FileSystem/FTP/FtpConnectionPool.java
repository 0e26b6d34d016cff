/*
 * Keeps one bounded pool of live FTP connections for a single data source. The constructor wraps
 * the provider factory so each creation and destruction logs the pool's counts, then builds the
 * pool. getConnection and returnConnection hand connections out and back, resetting directory,
 * transfer type and throttle. clearCache replaces the whole pool once PoolTimeout minutes have
 * passed since it was built.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FtpConnectionPool
{
    private static Logger logger = LoggerFactory.getLogger(FtpConnectionPool.class);

    // Object pool
    private volatile GenericObjectPool<FtpConnectionInt> itsPool;
    /**
     * When the current pool was built; clearCache compares it with PoolTimeout.
     */
    private Date itsPoolLastCleared;
    private int itsPoolTimeoutMins;
    private String itsId;
    private FtpConnectionPoolFactory itsFactory;
    private DataSourceFTPConfigBase itsConfig;

    @SuppressFBWarnings(value={"EI_EXPOSE_REP2"}, justification="Private constructor")
    public FtpConnectionPool(DataSourceFTPConfigBase theConfig, String theApplicationId, Class<?> theDefaultProvider)
    {
        itsId = theConfig.Name;
        itsConfig = theConfig;
        // Kept for the life of this object and reused by every rebuilt pool, so connection ids
        // keep counting up across rebuilds.
        itsFactory = new FtpConnectionPoolFactory(theConfig, theApplicationId, theDefaultProvider)
        {
            public synchronized PooledObject<FtpConnectionInt> makeObject() throws Exception
            {
                PooledObject<FtpConnectionInt> ret = super.makeObject();
                // Adds one so the logged active count includes the connection just made.
                logConnectionPoolState(1);
                return ret;
            }

            public void destroyObject(PooledObject<FtpConnectionInt> obj) throws Exception {
                super.destroyObject(obj);
                logConnectionPoolState(0);
            }
        };
        createFtpConnectionPool();
    }
    
    public String getId()
    {
        return itsId;
    }

    /**
     * Closes any previous pool, ignoring its errors. Borrowers then block up to PoolMaxWait
     * seconds when all PoolMaxConnections are out, and connections are checked through isConnected
     * on borrow, on return and in eviction runs every PoolEvictionCycle seconds.
     */
    @SuppressWarnings("unchecked")
    private void createFtpConnectionPool()
    {
        // shutdown/clear existing pool
        if (itsPool != null)
        {
            try
            {
                itsPool.clear();
                itsPool.close();
            } catch (Exception e2) {}
        }

        // create object pool
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setBlockWhenExhausted(true);
        config.setMaxTotal(itsConfig.PoolMaxConnections);
        config.setTestWhileIdle(true); 
        config.setTimeBetweenEvictionRuns(Duration.ofSeconds(itsConfig.PoolEvictionCycle));
        config.setMinEvictableIdleTime(Duration.ofSeconds(itsConfig.PoolEvictionTimeout));
        config.setTestOnBorrow(true); 
        config.setTestOnReturn(true);
        config.setLifo(true); 
        config.setMaxWait(Duration.ofSeconds(itsConfig.PoolMaxWait));
        itsPool = new GenericObjectPool<FtpConnectionInt>(itsFactory);
        itsPool.setConfig(config);
        itsPoolLastCleared = new Date();
        itsPoolTimeoutMins = itsConfig.PoolTimeout;
    }
    
    /**
     * If the directory, type or throttle step fails, the connection is invalidated so the pool
     * destroys it, and the error surfaces as a RuntimeException. A borrow that times out fails the
     * same way with nothing to invalidate.
     */
    public FtpConnectionInt getConnection()
    {
        FtpConnectionInt ret = null;
        try
        {
            ret = itsPool.borrowObject();
            
            // Change into the base directory
            ret.chdir(itsConfig.BaseDir);
            
            // Set the transfer type
            ret.setType("binary");
            
            // Reset the bandwidth throttle to no restriction
            ret.resetBandwidthThrottle();
            
            Util_Logger.debug(logger, "Borrowed FTP connection [" + ret.getId() + "]");
        } catch (Exception e) {
            if (ret != null)
            {
                try
                {
                    itsPool.invalidateObject(ret);
                } catch (Exception e2) {}
            }
            throw new RuntimeException("Unable to borrow FTP connection from object pool: " + e.getMessage(), e);
        }
        return ret;
    }
    
    /**
     * Null is ignored. The pool validates the connection again on return, so a dead one is dropped
     * rather than kept idle.
     */
    public void returnConnection(FtpConnectionInt ftp)
    {
        if (ftp != null)
        {
            try
            {
                Util_Logger.debug(logger, "Returned FTP connection [" + ftp.getId() + "]");
                
                // Reset the bandwidth throttle to no restriction
                ftp.resetBandwidthThrottle();
                
                try
                {
                    itsPool.returnObject(ftp);
                } catch (IllegalStateException e2) {
                    // Connection belongs to a pool that has since been rebuilt
                    itsFactory.destroyObject(new DefaultPooledObject<FtpConnectionInt>(ftp));
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to return FTP connection to object pool: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Nothing is logged before the first pool exists.
     */
    private void logConnectionPoolState(int activeOffset)
    {
        if (itsPool != null)
        {
            Util_Logger.info(logger, "FTP Connection pool [" + itsId + "] now has a total of " + (itsPool.getNumActive() + activeOffset) + " active connections, " + itsPool.getNumIdle() + " idle connections");
        }
    }
    
    /**
     * Rebuilds only when the pool is older than PoolTimeout minutes: with a 60 minute timeout, a
     * pool built 30 minutes ago is kept and one built 65 minutes ago is replaced. Synchronized so
     * concurrent callers cannot both rebuild; failures are logged, not thrown.
     */
    public synchronized void clearCache()
    {
        try
        {
            Date checkDate = Util.dateOffset(new Date(), -itsPoolTimeoutMins, Calendar.MINUTE);
            if (itsPoolLastCleared.before(checkDate))
            {
                // Re-create the pool
                createFtpConnectionPool();
                
                Util_Logger.warning(logger, "Flushed FTP connection pool");
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Error clearing object pool cache for FtpConnectionPool:" + e.getMessage());
        }
    }

}
