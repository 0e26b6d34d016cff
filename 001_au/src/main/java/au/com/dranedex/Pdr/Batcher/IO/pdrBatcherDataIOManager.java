/*
 * Singleton registry of cache-file stores keyed by upper-cased protocol name, with the default
 * store registered at construction. configure picks the store matching the filesystem's internal
 * protocol, and getProvider() hands out that choice afterwards.
 */
package au.com.dranedex.Pdr.Batcher.IO;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherDataIOManager {
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherDataIOManager.class);
	
	public static final String PROVIDER_DEFAULT = "DEFAULT";
	
	private Map<String, pdrBatcherDataIOInt> itsProviders = new HashMap<String, pdrBatcherDataIOInt>();
	private pdrBatcherDataIOInt itsDataIO;

	private pdrBatcherDataIOManager() {
		registerProvider(new pdrBatcherDataIODefault());
	}

	private static class SingletonHolder {
		/**
		 * Created on the first getInstance call through holder-class initialisation, which the JVM
		 * runs once.
		 */
		private static pdrBatcherDataIOManager instance = new pdrBatcherDataIOManager();
	}

	public static pdrBatcherDataIOManager getInstance() {
		return SingletonHolder.instance;
	}

	public void registerProvider(pdrBatcherDataIOInt theProvider) {
		itsProviders.put(theProvider.getProtocol().toUpperCase(), theProvider);
	}

	private pdrBatcherDataIOInt getProvider(String theProtocol) throws Exception {
		pdrBatcherDataIOInt result = null;
		if (Util.isBlank(theProtocol)) {
			throw new Exception("Missing parameter theProtocol in pdrBatcherDataIOManager");
		}

		// Lookup is case-insensitive, e.g. "default" finds the provider registered as "DEFAULT".
		result = itsProviders.get(theProtocol.toUpperCase());
		if (result == null) {
			// An unknown protocol gets a fresh default store, not the registered instance, so it
			// does not share that instance's cached filename.
			result = new pdrBatcherDataIODefault();
		}

		return result;
	}
	
	public pdrBatcherDataIOInt getProvider() {
		// Null until configure has run.
		return itsDataIO;
	}

	public void configure(Properties theConfig) throws Exception {
		// theConfig is not read.
		itsDataIO = getProvider(FilesystemManager.getInstance().getInternalProtocol());
	}
}
