/*
 * Supplies one shared factory, which passes the key EHUB to its base and builds hub connections
 * from the data source configuration. The holder class creates the instance on the first
 * getInstance call, and JVM class initialisation makes that creation thread-safe.
 */
package au.com.dorrodor.Common.FileSystem.EHub;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

/*****************************************************
 * Singleton factory for AEMO EHub connections
 */
public class fsConnectionFactoryEHub extends fsConnectionFactoryBase
{
   private fsConnectionFactoryEHub()
   {
      super("EHUB");
   }
   
   private static class SingletonHolder
   {
      private static fsConnectionFactoryEHub instance = new fsConnectionFactoryEHub();
   }
   
   public static fsConnectionFactoryEHub getInstance()
   {
      return SingletonHolder.instance;
   }
   
   /*****************************************************
    * Create an EHub connection
    * @param theId      Data source ID
    * @param theScope   Scope
    * @return  EHub connection
    */
   @Override
   public fsConnectionInt getConnection(String theId, String theScope) throws Exception
   {
      // The configuration found for the ID is cast to DataSourceEHubConfig, so a configuration of
      // another type fails with a ClassCastException.
      DataSourceEHubConfig cfg = (DataSourceEHubConfig) getConfig(theId);
      fsConnectionEHub conn = new fsConnectionEHub(theId, cfg.BaseURL, cfg.getProxy(),
            cfg.TimeoutConnectionSecs, cfg.TimeoutTransferSecs, cfg.FilenameMask, cfg.HubManagementAPIURL, cfg.HubManagementAPIHeaderValues, 
            cfg.HubManagementFlowControlURL, cfg.HubManagementFlowControlHeaderValues,
            cfg.UseDefaultSSLContext, theScope);
      
      // The authentication provider is attached after construction, built from the same
      // configuration, base URL and scope.
      conn.setAuthProvider(getWebAuthProvider(cfg, cfg.BaseURL, theScope));     
      
      return conn;
   }

}
