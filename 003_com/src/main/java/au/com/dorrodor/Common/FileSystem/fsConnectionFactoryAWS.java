package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "AWS" data sources; it builds a new connection on every call from settings
 * keyed by data source ID.
 */
public class fsConnectionFactoryAWS extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAWS.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryAWS() { super("AWS"); }
   private static class SingletonHolder { private static fsConnectionFactoryAWS instance = new fsConnectionFactoryAWS(); }
   public static fsConnectionFactoryAWS getInstance() { return SingletonHolder.instance; }

   @Override
   public fsConnectionInt getConnection(String theId)
   {
      Proxy pxy = null; 
      FilesystemManager fsm = FilesystemManager.getInstance();
      String region = fsm.getConfig(theId + "_region", "");
      String accessKey = fsm.getConfig(theId + "_API_access_key", "");
      String secretKey = fsm.getConfig(theId + "_API_secret_key", "");
      String proxyHost = fsm.getConfig(theId + "_proxy_host", "");
      String proxyPort = fsm.getConfig(theId + "_proxy_port", "");
      int connectionTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_connection", "10"));
      int transferTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_transfer", "120"));
      
      // Only "true", in any case, enables it; any other value, including a missing one, leaves it
      // off.
      boolean getModTime = fsm.getConfig(theId + "_get_file_modification_time", "false").equalsIgnoreCase("true");

      // The HTTP proxy is used only when both host and port are set; a non-numeric port throws
      // NumberFormatException.
      if (!Util.isBlank(proxyHost) && !Util.isBlank(proxyPort))
      {
         InetSocketAddress addr = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
         pxy = new Proxy(Proxy.Type.HTTP, addr);
      }

      fsConnectionAWS conn = new fsConnectionAWS(theId, region, accessKey, secretKey, connectionTimeout, transferTimeout, pxy, getModTime);

      return conn;
   }
}
