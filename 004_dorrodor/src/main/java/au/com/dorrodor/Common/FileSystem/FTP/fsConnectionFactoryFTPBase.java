/*
 * Shared base for the FTP, FTPS and SFTP connection factories, which pass only a mode name and a
 * default provider class. start builds one FtpConnectionPool per configured data source, keyed by
 * data source name. getConnection borrows from the matching pool and wraps the result in
 * fsConnectionFtp, and freeConnection sends it back to the same pool.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.Application.ApplicationException;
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

public abstract class fsConnectionFactoryFTPBase extends fsConnectionFactoryBase
{
    
    private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryFTPBase.class);
    
    /**
     * Null until start runs, and replaced wholesale on each start.
     */
    private Map<String, FtpConnectionPool> itsPools;
    private Class<?> itsDefaultProvider;
    
    public fsConnectionFactoryFTPBase(String theMode, Class<? extends FtpConnectionInt> theDefaultProvider)
    {
        super(theMode);
        itsDefaultProvider = theDefaultProvider;
    }

    /**
     * On any failure the error is only logged and the factory is not flagged as running.
     */
    public void start()
    {
        try
        {
            createFtpConnectionPool();
            
            // Flag as running
            this.setIsRunning(true);
        } catch (Exception e) {
            // Swallow
            Util_Logger.errorNoRaise(logger, e, "Error establishing FTP pool: " + e.getMessage());
        }
    }

    private void createFtpConnectionPool() throws ApplicationException
    {
        // Create the HashMap for the pools
        itsPools = new HashMap<String, FtpConnectionPool>();
        
        FilesystemManager manager = FilesystemManager.getInstance();

        for (DataSourceConfigBase config : getConfig())
        {
            DataSourceFTPConfigBase ftpConfig = (DataSourceFTPConfigBase)config;
            // Every pool gets the application name and version joined with " v" as its application
            // id.
            FtpConnectionPool pool = new FtpConnectionPool(ftpConfig, manager.getAppName() + " v" + manager.getAppVersion(), itsDefaultProvider);
            
            // Add to collection
            itsPools.put(pool.getId(), pool);
            
            Util_Logger.info(logger, "Created %s connection pool ID : %s", getName(), pool.getId());
        }
    }
    
    /**
     * An id with no pool throws a RuntimeException instead of returning null.
     */
    public fsConnectionInt getConnection(String theId, String theScope)
    {
        FtpConnectionPool pool = itsPools.get(Util.noNull(theId));
        if (pool == null)
            throw new RuntimeException("Unable to borrow FTP connection from pool ID: " + theId);
        return new fsConnectionFtp(pool.getConnection(), theId, theScope);
    }
    
    /**
     * Expects a connection made by getConnection, as it is cast to fsConnectionFtp; one whose data
     * source has no pool is dropped without error.
     */
    public void freeConnection(fsConnectionInt theConnection)
    {
        if (theConnection != null)
        {
            FtpConnectionPool pool = itsPools.get(theConnection.getDataSourceId());
            if (pool != null)
                pool.returnConnection(((fsConnectionFtp)theConnection).getConnection());
        }
    }
    
    /**
     * Unknown ids are ignored, and the pool rebuilds only if its PoolTimeout has passed.
     */
    public void resetPool(String theId)
    {
        if (itsPools != null)
        {
            FtpConnectionPool pool = itsPools.get(theId);
            if (pool != null)
            {
                pool.clearCache();
            }
        }
    }

    public void resetPool()
    {
        if (itsPools != null)
        {
            for (FtpConnectionPool pool : itsPools.values())
            {
                pool.clearCache();
            }
        }
    }
    
    /**
     * Returns null before start has built the pools, otherwise a new list of the pool ids.
     */
    public List<String> getPoolList()
    {
        List<String> ret = null;
        if (itsPools != null)
        {
            ret = new ArrayList<String>(itsPools.keySet());
        }
        return ret;
    }

}
