package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "AZURE" data sources; it builds a new connection on every call, with no
 * pooling.
 */
public class fsConnectionFactoryAzure extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAzure.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryAzure() { super("AZURE"); }
   private static class SingletonHolder { private static fsConnectionFactoryAzure instance = new fsConnectionFactoryAzure(); }
   public static fsConnectionFactoryAzure getInstance() { return SingletonHolder.instance; }

   @Override
   public fsConnectionInt getConnection(String theId)
   {
      Proxy pxy = null; 
      FilesystemManager fsm = FilesystemManager.getInstance();
      String account = fsm.getConfig(theId + "_account", "");
      String url = fsm.getConfig(theId + "_url", "");
      // The key and SAS token both default to empty; the connection is given both and decides
      // which applies.
      String apiKey = fsm.getConfig(theId + "_API_key", "");
      String sasToken = fsm.getConfig(theId + "_API_SAS_token", "");
      String proxyHost = fsm.getConfig(theId + "_proxy_host", "");
      String proxyPort = fsm.getConfig(theId + "_proxy_port", "");
      int connectionTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_connection", "10"));
      int transferTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_transfer", "120"));
      
      // Only "true", in any case, enables fetching modification times.
      boolean getModTime = fsm.getConfig(theId + "_get_file_modification_time", "false").equalsIgnoreCase("true");

      // The HTTP proxy is used only when both host and port are set; a non-numeric port throws
      // NumberFormatException.
      if (!Util.isBlank(proxyHost) && !Util.isBlank(proxyPort))
      {
         InetSocketAddress addr = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
         pxy = new Proxy(Proxy.Type.HTTP, addr);
      }

      fsConnectionAzure conn = new fsConnectionAzure(theId, account, url, pxy, apiKey, sasToken, connectionTimeout, transferTimeout, getModTime);

      return conn;
   }
}
