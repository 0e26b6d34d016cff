package au.com.dorrodor.Pdr.Loader;

/**
 * Callbacks raised as the loader starts, completes or fails to load a file.
 */
public interface pdrFileEventInt {
	/**
	 * This is a method called when the loader is
	 * loading information from a given file
	 * 
	 * @param theFileId - the file data id
	 * @param theFileName - name of file
	 * @param theMarketId - market id
	 * @throws Exception - on failure
	 */
	void fileProcessStart(long theFileId, String theFileName, String theMarketId) throws Exception;

	/**
	 * This is a method called when the loader has succesfully loaded information
	 * from the given file
	 * 
	 * @param theFileId - the file data id
	 * @param theFileName - name of file
	 * @param theMarketId - market id
	 * @param theRows - number of rows 
	 * @throws Exception - on failure
	 */
	void fileProcessSuccess(long theFileId, String theFileName, String theMarketId, int theRows) throws Exception;

	/**
	 * This is a method called when the loader has failed to load data
	 * from the given file
	 * 
	 * @param theFileId - the file data id
	 * @param theFileName - name of file
	 * @param theMarketId - market id
	 * @param theExceptionMessage - a message explaining why the file failed to load
	 * @throws Exception - on failure
	 */
	void fileProcessFailed(long theFileId, String theFileName, String theMarketId, String theExceptionMessage) throws Exception;
	
	/**
	 * An implementation of this event can request to be routed through an async thread for processing
	 * @return true to use daemon thread otherwise default implementation
	 */
	default boolean useDaemonThread() { return true; }
}
