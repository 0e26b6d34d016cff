package au.com.dorrodor.Common.FileSystem.Web;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

/**
 * Singleton factory to return Web connections.
 *
 */
public class fsConnectionFactoryWeb extends fsConnectionFactoryBase {

	/**
	 * Singleton construction
	 */
	private fsConnectionFactoryWeb() {
		super("WEB");
	}
	
	/**
	 * Static holder for singleton to ensure thread-safe late instantiation without
	 * requiring synchronisation
	 */
	private static class SingletonHolder { 
		private static fsConnectionFactoryWeb instance = new fsConnectionFactoryWeb();
	} 

	/**
	 * Singleton instance accessor
	 * @return {@link fsConnectionFactoryWeb} instance
	 */
	public static fsConnectionFactoryWeb getInstance() {
		return SingletonHolder.instance;
	}

	@Override
	public fsConnectionInt getConnection(String theDataSourceId, String theScope) {
		// The cast assumes the data source id is configured as a Web source; any other type fails
		// with ClassCastException.
		DataSourceWebConfig theDataSource = (DataSourceWebConfig)this.getConfig(theDataSourceId);

        // Auto-unboxing of the Integer, Boolean and Double settings relies on setDefaultValues
        // having filled any nulls.
        return new fsConnectionWeb(theDataSourceId,theDataSource.BaseURL, 
        		theDataSource.getProxy(),
        		theDataSource.TimeoutConnectionSecs,
        		theDataSource.TimeoutTransferSecs,
        		theDataSource.GetFileModifiedTime,
        		theDataSource.TransferBufferSize,
        		theDataSource.GetFileModifiedTimePauseSecs,
        		theScope);
       
	}
	
}
