package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "EHUB" data sources; it builds a new connection with proxy and auth on
 * every call.
 */
public class fsConnectionFactoryEHub extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryEHub.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryEHub() { super("EHUB"); }
   private static class SingletonHolder { private static fsConnectionFactoryEHub instance = new fsConnectionFactoryEHub(); }
   public static fsConnectionFactoryEHub getInstance() { return SingletonHolder.instance; }

   @Override
   public fsConnectionInt getConnection(String theId)
   {
      Proxy pxy = null; 
      FilesystemManager fsm = FilesystemManager.getInstance();
      String url = fsm.getConfig(theId + "_url", "");
      String proxyHost = fsm.getConfig(theId + "_proxy_host", "");
      String proxyPort = fsm.getConfig(theId + "_proxy_port", "");
      int connectionTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_connection", "10"));
      int transferTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_transfer", "120"));

      // The HTTP proxy is used only when both host and port are set; a non-numeric port throws
      // NumberFormatException.
      if (!Util.isBlank(proxyHost) && !Util.isBlank(proxyPort))
      {
         InetSocketAddress addr = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
         pxy = new Proxy(Proxy.Type.HTTP, addr);
      }

      fsConnectionEHub conn = new fsConnectionEHub(theId, url, pxy, connectionTimeout, transferTimeout);
      
      // Throws if the auth provider setting is missing or unknown.
      WebClientAuthInt auth = getWebAuthProvider(theId);
      conn.setAuthProvider(auth);
      
      return conn;
   }
}
