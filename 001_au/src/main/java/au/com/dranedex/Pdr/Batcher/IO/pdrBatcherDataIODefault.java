/*
 * Default cache-file store that works through the FilesystemManager's internal connection. It
 * resolves a cache filename once and reuses it, creates the file if needed and locks it, reads it
 * as text and writes text back. Exceptions from the connection are caught inside each method and
 * reported through Util_Logger.error instead of propagating directly.
 */
package au.com.dranedex.Pdr.Batcher.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileLockInt;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Only accessed via trusted code")
public class pdrBatcherDataIODefault implements pdrBatcherDataIOInt {

	private static Logger logger = LoggerFactory.getLogger(pdrBatcherDataIODefault.class);
	/**
	 * Resolved once and then shared by every later call, whatever filename those calls pass.
	 */
	private fsFileInfo itsCacheFile;
	
	@Override
	public String getProtocol() {
		return pdrBatcherDataIOManager.PROVIDER_DEFAULT;
	}

	@Override
	public fsFileInfo resolveCacheFilename(String theFilename) throws ApplicationException {
		// Only a successful resolution is kept; a failed one leaves the field null, so the next
		// call tries again.
		if (itsCacheFile == null) {
			try {
				itsCacheFile = FilesystemManager.getInstance().getInternalConnection().resolveFilenameSpec(theFilename);
			} catch (Exception e) {
				Util_Logger.error(logger, "Error resolving cache filename [" + theFilename + "] : " + e.getMessage(), e);
			}
		}
		
		return itsCacheFile;
	}

	@Override
	public fsFileLockInt lockCacheFile(fsFileInfo theFile) throws ApplicationException {
		fsFileLockInt ffli = null;
		
		try {
			fsConnectionInt internalConnection = FilesystemManager.getInstance().getInternalConnection();
			// A missing file is first created holding a single space, so that lockFile has an
			// existing file to lock.
			if (!internalConnection.exists(theFile)) {
				internalConnection.writeData(theFile.getDirectory(), theFile.getFilename(), " ".getBytes(), null, null);
			}

			ffli = internalConnection.lockFile(theFile);

		} catch (Exception e) {
			Util_Logger.error(logger, "Error locking cache file [" + theFile.getPath() + "]: " + e.getMessage(), e);
		}

		return ffli;
	}

	@Override
	public String loadCacheFile(fsFileInfo theFile) throws ApplicationException {
		String s = null;
		try {
			fsConnectionInt internalConnection = FilesystemManager.getInstance().getInternalConnection();
			if (internalConnection.exists(theFile)) {
				byte[] bs = internalConnection.readData(theFile);
				// Bytes are decoded with the platform default charset, matching the getBytes()
				// used in saveCacheFile.
				s = new String(bs);
			}

		} catch (Exception e) {
			Util_Logger.error(logger, "Error reading cache file [" + theFile.getPath() + "]: " + e.getMessage(), e);
		}
	
		// Null when the file does not exist or the read failed.
		return s;
	}

	@Override
	public void saveCacheFile(fsFileInfo theFile, String theContent) throws ApplicationException {
		try {
			// The lock data held on theFile is passed with the write; content is encoded with the
			// platform default charset.
			FilesystemManager.getInstance().getInternalConnection().writeData(theFile.getDirectory(),
					theFile.getFilename(), 
					theContent.getBytes(), 
					null, 
					theFile.getLockData());
		} catch (Exception e) {
			Util_Logger.error(logger, "Error saving cache file [" + theFile.getPath() + "]: " + e.getMessage(), e);
		}
	}
}
