/*
 * Creates, checks and destroys FTP connections for the pool. Each new connection comes from the
 * provider class the config names, or the default when it names none, gets the next numbered id
 * and is connected. Validation relies on the provider's isConnected, and destruction disconnects
 * it.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnectionPoolFactory implements PooledObjectFactory<FtpConnectionInt>
{

    private static Logger logger = LoggerFactory.getLogger(FtpConnectionPool.class);
    
    private Class<?> itsFtpProvider;
    private String itsId;
    private String itsConfigId;
    private DataSourceFTPConfigBase itsConfig;
    /**
     * Never reset, so ids run as the config Name followed by 1, 2, 3 and so on, such as "Out1"
     * then "Out2", and are not reused.
     */
    private AtomicInteger itsConnectionId;
    private String itsApplicationId;
    
    @SuppressFBWarnings(value={"EI_EXPOSE_REP2","UR_UNINIT_READ"})
    public FtpConnectionPoolFactory(DataSourceFTPConfigBase theConfig, String theApplicationId, Class<?> theDefaultProvider)
    {
        itsId = theConfig.Name;
        itsConfig = theConfig;
        itsConnectionId = new AtomicInteger(0);
        itsApplicationId = theApplicationId;
        // The provider the config names, else the factory's default.
        itsFtpProvider =  theConfig.FTPProvider != null ? theConfig.FTPProvider : theDefaultProvider;
    }
    
    /**
     * Synchronized because the id and application id are written into the shared config object
     * that connect reads; two creations at once could otherwise connect with each other's id. The
     * provider needs an accessible no-argument constructor and must implement FtpConnectionInt, or
     * creation fails.
     */
    @Override
    public synchronized PooledObject<FtpConnectionInt> makeObject() throws Exception
    {

        // Create the FTP instance
        FtpConnectionInt ftp = (FtpConnectionInt)itsFtpProvider.getDeclaredConstructor().newInstance();
        
        // Connect the instance
        String id = itsId + itsConnectionId.incrementAndGet();
        // The providers read the connection and application ids from the config.
        itsConfig.ConnectionId = id;
        itsConfig.ApplicationId = itsApplicationId;
        ftp.connect(itsConfig, id);
        
        Util_Logger.debug(logger, "Created FTP session [" + ftp.getId() + "]");
        return new DefaultPooledObject<FtpConnectionInt>(ftp);
    }

    /**
     * A pooled object holding no connection counts as invalid, so the pool discards it.
     */
    @Override
    public boolean validateObject(PooledObject<FtpConnectionInt> p)
    {
        boolean ret = false;
        FtpConnectionInt ftp = p.getObject();
        if (ftp != null)
        {
            // Test the connection.
            ret = ftp.isConnected();
            Util_Logger.debug(logger, "Validated FTP session [" + ftp.getId() + "], status=" + ret);
        }
        return ret;
    }
    
    /**
     * Only logs; errors are swallowed so activation never blocks a borrow.
     */
    @Override
    public void activateObject(PooledObject<FtpConnectionInt> p)
    {
        try
        {
            FtpConnectionInt ftp = p.getObject();
            Util_Logger.debug(logger, "Activating FTP session [" + ftp.getId() + "]");
        } catch (Exception e) {
            //nop
        }
    }
    
    @Override
    public void passivateObject(PooledObject<FtpConnectionInt> p) throws Exception
    {
        FtpConnectionInt ftp = p.getObject();
        if (ftp != null)
        {
            Util_Logger.debug(logger, "Passivating FTP session [" + ftp.getId() + "]");
        }
    }

    /**
     * An error from disconnect propagates to the pool.
     */
    @Override
    public void destroyObject(PooledObject<FtpConnectionInt> p) throws Exception
    {
        FtpConnectionInt ftp = p.getObject();
        if (ftp != null)
        {
            Util_Logger.debug(logger, "Destroying FTP session [" + ftp.getId() + "]");
            ftp.disconnect();
        }
    }
}
