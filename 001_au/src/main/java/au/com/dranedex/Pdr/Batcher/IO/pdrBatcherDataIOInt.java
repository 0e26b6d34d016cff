/*
 * Contract for a cache-file store named by a protocol: resolve a filename, lock the file, load its
 * text and save text back.
 */
package au.com.dranedex.Pdr.Batcher.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileLockInt;

public interface pdrBatcherDataIOInt {
	/**
	 * Key under which pdrBatcherDataIOManager registers the provider, after upper-casing it.
	 */
	String getProtocol();

	fsFileInfo resolveCacheFilename(String filename) throws ApplicationException;

	fsFileLockInt lockCacheFile(fsFileInfo theFile) throws ApplicationException;

	String loadCacheFile(fsFileInfo theFile) throws ApplicationException;

	void saveCacheFile(fsFileInfo theFile, String theContent) throws ApplicationException;
}
