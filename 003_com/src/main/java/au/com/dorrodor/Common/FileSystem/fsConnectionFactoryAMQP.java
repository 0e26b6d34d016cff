package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.AMQP.AMQPChannelPool;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "AMQP" data sources; it keeps one channel pool per configured data source,
 * keyed by the pool's own ID.
 */
public class fsConnectionFactoryAMQP extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAMQP.class);
   private Map<String, AMQPChannelPool>   itsPools;

   // private constructor
   // singleton instantiation
   private fsConnectionFactoryAMQP() { super("AMQP"); }
   private static class SingletonHolder { private static fsConnectionFactoryAMQP instance = new fsConnectionFactoryAMQP(); }
   public static fsConnectionFactoryAMQP getInstance() { return SingletonHolder.instance; }

   public void start()
   {
      try
      {
         createAMQPConnectionPool();
         setIsRunning(true);
      }
      catch (Exception ex)
      {
         Util_Logger.errorNoRaise(logger, "Error establishing AMQP pool: " + ex.getMessage(), ex);
      }
   }
   
   private void createAMQPConnectionPool() throws Exception
   {
      // The map is replaced on every start, so a restart drops the old pools; before start it
      // stays null and getConnection throws NullPointerException.
      itsPools = new HashMap<String, AMQPChannelPool>();
      FilesystemManager fsm = FilesystemManager.getInstance();
      List<String> fileSystemList = fsm.getDataSources("AMQP");
      
      for (String id : fileSystemList)
      {
         AMQPChannelPool ccp = new AMQPChannelPool(fsm.getConfigPrefix(), id, 
               fsm.getConfiguration(), fsm.getAppName() + " v" + fsm.getAppVersion());
         
         // Keyed by ccp.getId() rather than the loop id, so lookups only succeed if the pool
         // reports the same ID it was built with.
         itsPools.put(ccp.getId(), ccp);
         
         Util_Logger.info(logger, "Created AMQP connection pool ID : "+ ccp.getId());
      }
   }
   
   @Override
   public boolean getIsEventBased() { return true; }

   
   public fsConnectionInt getConnection(String theDataSourceId)
   {
      // A null ID becomes the noNull value, so it misses the map and raises the RuntimeException
      // below.
      AMQPChannelPool ccp = itsPools.get(Util.noNull(theDataSourceId));
      
      if (ccp == null) { throw new RuntimeException("Unable to borrow AMQP connection from pool ID: " + theDataSourceId); }
      
      // Each call wraps a channel taken from the pool; freeConnection must be called to give it
      // back.
      fsConnectionAMQP conn = new fsConnectionAMQP(ccp.getChannel(), theDataSourceId, ccp.getPrefetchCount());
      return conn;
   }
   
   public void freeConnection(fsConnectionInt theConnectionInt)
   {
      if (theConnectionInt == null) { return; }
      
      String id = theConnectionInt.getDataSourceId();
      
      // Connections whose data source has no pool are ignored, and their channel is not returned.
      AMQPChannelPool ccp = itsPools.get(id);
      
      if (ccp != null) 
      {
         // The cast throws ClassCastException if a connection from another factory carries an AMQP
         // pool ID.
         fsConnectionAMQP conn = (fsConnectionAMQP) theConnectionInt;
         ccp.returnChannel(conn.getChannel());
      }
   }
   
   public void resetPool(String theDataSourceId)
   {
      if (itsPools == null) { return; }
      AMQPChannelPool ccp = itsPools.get(theDataSourceId);
      if (ccp != null) { ccp.clearCache(); }
   }

   public void resetPool()
   {
      if (itsPools == null) { return; }
      for (AMQPChannelPool ccp : itsPools.values()) { ccp.clearCache(); }
   }
   
   /**
    * Null before start; otherwise a copy, so callers cannot change the pool map.
    */
   public List<String> getPoolList() { return itsPools == null ? null : new ArrayList<String>(itsPools.keySet()); }
}
