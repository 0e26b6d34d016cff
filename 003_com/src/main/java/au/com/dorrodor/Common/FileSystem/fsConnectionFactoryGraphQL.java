package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "GRAPHQL" data sources; each new connection also refreshes the shared
 * object discovery.
 */
public class fsConnectionFactoryGraphQL extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryGraphQL.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryGraphQL() { super("GRAPHQL"); }
   private static class SingletonHolder { private static fsConnectionFactoryGraphQL instance = new fsConnectionFactoryGraphQL(); }
   public static fsConnectionFactoryGraphQL getInstance() { return SingletonHolder.instance; }

   /**
    * Builds a connection without starting discovery; both start and getConnection use it.
    */
   public fsConnectionGraphQL getConnectionInternal(String theId)
   {
      Proxy pxy = null; 
      FilesystemManager fsm = FilesystemManager.getInstance();
      String url = fsm.getConfig(theId + "_url", "");
      String proxyHost = fsm.getConfig(theId + "_proxy_host", "");
      String proxyPort = fsm.getConfig(theId + "_proxy_port", "");
      int connectionTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_connection", "10"));
      int transferTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_transfer", "120"));
      // Defaults to 5 attempts; a value that is not numeric throws NumberFormatException.
      int maxProcessAttempts = Integer.parseInt(fsm.getConfig(theId + "_max_process_attempts", "5"));
      
      if (!Util.isBlank(proxyHost) && !Util.isBlank(proxyPort))
      {
         InetSocketAddress addr = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
         pxy = new Proxy(Proxy.Type.HTTP, addr);
      }

      fsConnectionGraphQL conn = new fsConnectionGraphQL(theId, url, pxy, connectionTimeout, transferTimeout, maxProcessAttempts);

      return conn;
   }
   
   @Override
   public fsConnectionInt getConnection(String theId)
   {
      fsConnectionGraphQL conn = getConnectionInternal(theId);

      // execute discovery of objects available in background thread
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.submit(() -> {
         fsGraphQLDataManager.getInstance().discoverAvailableObjects(theId, conn);
      });
      executor.shutdown();

      return conn;
   }
   
   public void start()
   {
      try
      {
         primeGraphQLDataManager();
         setIsRunning(true);
      }
      catch (Exception ex)
      {
         Util_Logger.errorNoRaise(logger, "Error priming GraphQL Data Manager: " + ex.getMessage(), ex);
      }
   }
   
   /**
    * Discovery runs in sequence on the calling thread, so start blocks until every source is done;
    * the first exception stops the loop and leaves the factory not running.
    */
   private void primeGraphQLDataManager() throws ApplicationException
   {
      List<String> fileSystemList = FilesystemManager.getInstance().getDataSources("GRAPHQL");
      
      for (String id : fileSystemList)
      {
         fsConnectionGraphQL conn = getConnectionInternal(id);
         fsGraphQLDataManager.getInstance().discoverAvailableObjects(id, conn);
      }
   }

}
