package au.com.dorrodor.Common.FileSystem.Azure;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

/**
 * Factory for getting instances of the Connection Wrapper to acquire a connection to an Azure BLOB hierarchy
 */
public class fsConnectionFactoryAzure extends fsConnectionFactoryBase {

	/** Private Constructor */
	private fsConnectionFactoryAzure() {
		// "AZURE" is passed to the base class, which uses it to find this factory's configuration.
		super("AZURE");
	}

 	/** Holder */
	private static class SingletonHolder {
		/** Singleton instance holder */
		private static fsConnectionFactoryAzure instance = new fsConnectionFactoryAzure();
	}

	/** Singleton instance provider */
	public static fsConnectionFactoryAzure getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Return a connection for this DataSource
	 * 
	 * @param theId The ID of the Azure DataSource we are acquiring the connection for
   	 * @param theScope	 Optional scope of DataSource configuration. Allows a secondary lookup to provide configuration override for the data service instance.
	 * 
	 * @return {@link fsConnectionAzure} the connection object
	 * 
	 * @see fsConnectionFactoryInt#getConnection(String, String)
	 */
	@Override
	public fsConnectionInt getConnection(String theId, String theScope) throws Exception {
		// The configuration for this id must be a DataSourceAzureConfig; any other type causes a
		// ClassCastException.
		DataSourceAzureConfig azureConfig = (DataSourceAzureConfig) getConfig(theId);
		
		fsConnectionAzure retVal = new fsConnectionAzure(theId, azureConfig.Account, azureConfig.BaseURL, azureConfig.getProxy(), azureConfig.getAPIKey(), azureConfig.getAPISASToken(), azureConfig.TimeoutConnectionSecs, azureConfig.TimeoutTransferSecs, azureConfig.LargeFileThreshold, azureConfig.LargeFileChunkSize, theScope);
		
		// The auth provider is set after construction, so each connection from this factory gets
		// one from the same config and scope.
		WebClientAuthInt authProvider = getWebAuthProvider(azureConfig, azureConfig.BaseURL, theScope);
		
		retVal.setAuthProvider(authProvider);

		return retVal;
	}
}
