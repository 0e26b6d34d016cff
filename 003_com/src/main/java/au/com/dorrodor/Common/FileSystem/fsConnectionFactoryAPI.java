package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "API" data sources; it builds a new connection on every call, with no
 * pooling.
 */
public class fsConnectionFactoryAPI extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAPI.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryAPI() { super("API"); }
   private static class SingletonHolder { private static fsConnectionFactoryAPI instance = new fsConnectionFactoryAPI(); }
   public static fsConnectionFactoryAPI getInstance() { return SingletonHolder.instance; }

   @Override
   public fsConnectionInt getConnection(String theId)
   {
      Proxy pxy = null; 
      FilesystemManager fsm = FilesystemManager.getInstance();
      String url = fsm.getConfig(theId + "_url", "");
      String proxyHost = fsm.getConfig(theId + "_proxy_host", "");
      String proxyPort = fsm.getConfig(theId + "_proxy_port", "");
      // Timeouts default to 10 and 120; a value that is not numeric throws NumberFormatException.
      int connectionTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_connection", "10"));
      int transferTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_transfer", "120"));

      // The HTTP proxy is used only when both host and port are set; if either is blank, the
      // connection is direct.
      if (!Util.isBlank(proxyHost) && !Util.isBlank(proxyPort))
      {
         InetSocketAddress addr = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
         pxy = new Proxy(Proxy.Type.HTTP, addr);
      }

      fsConnectionAPI conn = new fsConnectionAPI(theId, url, pxy, connectionTimeout, transferTimeout);
      
      // Throws if the auth provider setting is missing or not recognised, so every API source
      // needs one.
      WebClientAuthInt auth = getWebAuthProvider(theId);
      conn.setAuthProvider(auth);

      return conn;
   }
}
