/*
 * Lazily created singleton factory registered under the NULL protocol, which hands out a new
 * fsConnectionNull for each getConnection call.
 */
package au.com.dorrodor.Common.FileSystem.Null;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

public class fsConnectionFactoryNull extends fsConnectionFactoryBase {
	private fsConnectionFactoryNull() {
		super("NULL");
	}
	
	/**
	 * The instance is built when getInstance first touches this holder class, and JVM class
	 * initialisation makes that creation happen once.
	 */
	private static class SingletonHolder {
		private static fsConnectionFactoryNull instance = new fsConnectionFactoryNull();
	}

	public static fsConnectionFactoryNull getInstance() {		
		return SingletonHolder.instance;
	}
	
	public fsConnectionInt getConnection(String theId, String theScope) {
		// The cast throws ClassCastException if the id is configured with a different config type.
		DataSourceNullConfig config = (DataSourceNullConfig)getConfig(theId);
		fsConnectionNull rv = new fsConnectionNull(theId, theScope);
		
		return rv;
	}
}
