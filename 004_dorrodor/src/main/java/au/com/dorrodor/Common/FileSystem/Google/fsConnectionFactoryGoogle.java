/*
 * Singleton factory registered under the "GOOGLE" protocol name that turns a configured data
 * source id into a new Google connection. The holder class creates the single instance on the
 * first getInstance call, and JVM class initialisation makes that creation happen once even across
 * threads.
 */
package au.com.dorrodor.Common.FileSystem.Google;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

public class fsConnectionFactoryGoogle extends fsConnectionFactoryBase
{
   private fsConnectionFactoryGoogle()
   {
      super("GOOGLE");
   }

   /* Singleton access via SingletonHolder */
   private static class SingletonHolder
   {
      private static fsConnectionFactoryGoogle theInstance = new fsConnectionFactoryGoogle();
   }

   public static fsConnectionFactoryGoogle getInstance()
   {
      return SingletonHolder.theInstance;
   }

   @Override
   public fsConnectionInt getConnection(String theId, String theScope)
   {
      // The config registered for this id must be a DataSourceGoogleConfig, otherwise the cast
      // throws ClassCastException.
      DataSourceGoogleConfig lConfig = (DataSourceGoogleConfig)getConfig(theId);
      // Each call builds a new connection from the current config values, including the timeouts
      // and the OAuth settings, and the caller's scope.
      return new fsConnectionGoogle(theId, lConfig.BaseURL, lConfig.getProxy(), lConfig.TimeoutConnectionSecs, lConfig.TimeoutTransferSecs, lConfig.OAuthConfig,theScope);
   }

}
