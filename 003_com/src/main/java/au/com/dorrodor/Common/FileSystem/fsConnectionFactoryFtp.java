package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FTP.FtpConnectionPool;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "FTP" data sources; it keeps one connection pool per configured data
 * source, keyed by pool ID.
 */
public class fsConnectionFactoryFtp extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryFtp.class);
   private Map<String, FtpConnectionPool>   itsPools;

   // private constructor
   // singleton instantiation
   private fsConnectionFactoryFtp() { super("FTP"); }
   private static class SingletonHolder { private static fsConnectionFactoryFtp instance = new fsConnectionFactoryFtp(); }
   public static fsConnectionFactoryFtp getInstance() { return SingletonHolder.instance; }

   /**
    * Failures are logged and not raised; the factory then stays not running, and the pool map may
    * hold only the pools built so far.
    */
   public void start()
   {
      try
      {
         createFtpConnectionPool();
         setIsRunning(true);
      }
      catch (Exception ex)
      {
         Util_Logger.errorNoRaise(logger, "Error establishing FTP pool: " + ex.getMessage(), ex);
      }
   }
   
   private void createFtpConnectionPool() throws ApplicationException
   {
      // Replaced on each start; it is null until start runs, so getConnection before that throws
      // NullPointerException.
      itsPools = new HashMap<String, FtpConnectionPool>();
      FilesystemManager fsm = FilesystemManager.getInstance();
      List<String> fileSystemList = fsm.getDataSources("FTP");
      
      for (String id : fileSystemList)
      {
         FtpConnectionPool ccp = new FtpConnectionPool(fsm.getConfigPrefix(), id, 
               fsm.getConfiguration(), fsm.getAppName() + " v" + fsm.getAppVersion());
         
         itsPools.put(ccp.getId(), ccp);
         
         Util_Logger.info(logger, "Created FTP connection pool ID : "+ ccp.getId());
      }
   }

   public fsConnectionInt getConnection(String theDataSourceId)
   {
      // A null ID is turned into the noNull value and fails the lookup with the RuntimeException
      // below.
      FtpConnectionPool ccp = itsPools.get(Util.noNull(theDataSourceId));
      
      if (ccp == null) { throw new RuntimeException("Unable to borrow FTP connection from pool ID: " + theDataSourceId); }
      
      // Borrows a pooled connection; freeConnection must be called to return it.
      fsConnectionFtp conn = new fsConnectionFtp(ccp.getConnection(), theDataSourceId);
      return conn;
   }
   
   public void freeConnection(fsConnectionInt theConnectionInt)
   {
      if (theConnectionInt == null) { return; }
      
      String id = theConnectionInt.getDataSourceId();
      
      // If the data source has no pool, the connection is silently not returned.
      FtpConnectionPool ccp = itsPools.get(id);
      
      if (ccp != null) 
      {
         // The cast throws ClassCastException if a connection of another type carries an FTP pool
         // ID.
         fsConnectionFtp conn = (fsConnectionFtp) theConnectionInt;
         ccp.returnConnection(conn.getConnection());
      }
   }
   
   public void resetPool(String theDataSourceId)
   {
      if (itsPools == null) { return; }
      FtpConnectionPool ccp = itsPools.get(theDataSourceId);
      if (ccp != null) { ccp.clearCache(); }
   }

   public void resetPool()
   {
      if (itsPools == null) { return; }
      for (FtpConnectionPool ccp : itsPools.values()) { ccp.clearCache(); }
   }
   
   /**
    * Null before start; otherwise a copy of the pool IDs.
    */
   public List<String> getPoolList() { return itsPools == null ? null : new ArrayList<String>(itsPools.keySet()); }
}
