package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory for "GOOGLE" data sources; it builds a new connection on every call.
 */
public class fsConnectionFactoryGoogle extends fsConnectionFactoryBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryGoogle.class);
   
   // private constructor
   // singleton instantiation
   private fsConnectionFactoryGoogle() { super("GOOGLE"); }
   private static class SingletonHolder { private static fsConnectionFactoryGoogle instance = new fsConnectionFactoryGoogle(); }
   public static fsConnectionFactoryGoogle getInstance() { return SingletonHolder.instance; }

   @Override
   public fsConnectionInt getConnection(String theId)
   {
      Proxy pxy = null; 
      FilesystemManager fsm = FilesystemManager.getInstance();
      String url = fsm.getConfig(theId + "_url", "");
      // Both the key file and the inline contents are passed on; the connection decides which is
      // used.
      String serviceAccountKeyFile = fsm.getConfig(theId + "_service_account_key_file", "");
      String serviceAccountKeyContents = fsm.getConfig(theId + "_service_account_key_contents", "");
      String proxyHost = fsm.getConfig(theId + "_proxy_host", "");
      String proxyPort = fsm.getConfig(theId + "_proxy_port", "");
      int connectionTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_connection", "10"));
      int transferTimeout = Integer.parseInt(fsm.getConfig(theId + "_timeout_transfer", "120"));
      // Defaults to 1440 minutes (24 hours); the error count default of 1 means one error is
      // enough.
      int oauthTokenExpiryMins = Integer.parseInt(fsm.getConfig(theId + "_oauth_token_expiry_mins", "1440"));
      // Only "true", in any case, enables fetching modification times.
      boolean getModTime = fsm.getConfig(theId + "_get_file_modification_time", "false").equalsIgnoreCase("true");
      int oauthTokenErrorCountToRefresh = Integer.parseInt(fsm.getConfig(theId + "_oauth_token_error_count_to_refresh", "1"));
      
      // The HTTP proxy is used only when both host and port are set; a non-numeric port throws
      // NumberFormatException.
      if (!Util.isBlank(proxyHost) && !Util.isBlank(proxyPort))
      {
         InetSocketAddress addr = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
         pxy = new Proxy(Proxy.Type.HTTP, addr);
      }

      fsConnectionGoogle conn = new fsConnectionGoogle(theId, serviceAccountKeyFile, serviceAccountKeyContents, url, pxy, connectionTimeout, transferTimeout, getModTime, 
            oauthTokenExpiryMins, oauthTokenErrorCountToRefresh);

      return conn;
   }
}
