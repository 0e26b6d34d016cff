package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides connectivity to AEMO EHub
 */
public class fsConnectionEHub extends fsConnectionAPI {
	private static Logger logger = LoggerFactory.getLogger(fsConnectionEHub.class);
	
	/**
	 * Constructor which initialises the class
	 * 
	 * @param theDataSourceId      data source ID
	 * @param theBaseURL           the base URL
	 * @param theProxy             the proxy to use if required
	 * @param theConnTimeout       connection timeout in seconds
	 * @param theTransTimeout      transfer timeout in seconds
	 */
	public fsConnectionEHub(String theDataSourceId, String theBaseURL, Proxy theProxy, int theConnTimeout, int theTransTimeout) {
		super(theDataSourceId,theBaseURL,theProxy,theConnTimeout,theTransTimeout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#listFiles(java.lang.String,
	 * au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt, java.lang.String)
	 */
	@Override
	public Map<String,fsFileInfo> listFiles(String theDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception {
		// An empty map is always returned, so callers polling this source never see any files.
		Map<String,fsFileInfo> mySourceFiles = new HashMap<String,fsFileInfo>();
		try {
			// Directory listing is not implemented, so no files are returned
			Util_Logger.debug(logger,"Detected "+mySourceFiles.size()+" files");
		}
		catch (Exception theException) {
			Util_Logger.error(logger,"Error listing directory "+theDirectory+" from AEMO EHub: "+theException.getMessage(),theException);
		}
		return mySourceFiles;
	}
}
