package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of the fsFileLockInt interface that locks the incoming files
 * locally on disk.
 */
public class fsFileLockLocal implements fsFileLockInt {

	private static Logger logger = LoggerFactory.getLogger(fsFileLockLocal.class);

	private RandomAccessFile raf;
	private FileChannel channel;
	private FileLock lock;

	/**
	 * Returns true to say that this lock does implement the locking features and
	 * methods.
	 *
	 * @return true
	 */
	@Override
	public boolean implementsLock() {
		return true;
	}

	/**
	 * Attempt to lock the file and store the lock with this object.
	 *
	 * @param f
	 * @return true if the lock was successfully created, false otherwise.
	 */
	public boolean lockFile(File f) {

		boolean locked = false;

		try {
			// Mode "rwd" makes each content write reach the device before returning, and creates
			// the file if it is absent.
			raf = new RandomAccessFile(f, "rwd");
			channel = raf.getChannel();
			// tryLock returns null rather than waiting when another process holds the file, so a
			// contended file fails fast.
			lock = channel.tryLock();

			// When no lock was obtained the channel is closed so the file handle does not stay
			// open.
			if (lock != null)
				locked = lock.isValid();
			else
				channel.close();

		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error setting lock file: " + e.getMessage(), e);
		}

		return locked;
	}

	/**
	 * Lock the file represented by the passed fsFileInfo object. The method returns true if the
	 * lock was successfully created and false otherwise. On success the file's lock data is
	 * pointed at this lock.
	 *
	 * @param theFile
	 * @return true if the lock was successfully applied, false otherwise.
	 */
	@Override
	public boolean lockFile(fsFileInfo theFile) {

		boolean locked = false;

		try {
			// Directories cannot be opened as a RandomAccessFile, so they are reported as not
			// locked.
			if (!theFile.isDirectory())
				locked = lockFile(new File(theFile.getPath()));
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error setting lock file: " + e.getMessage(), e);
		}

		// The file info only records this lock after a successful lock.
		if (locked)
			theFile.setLockData(this);

		return locked;
	}

	@Override
	public boolean isValid() {

		if (lock != null) {
			return lock.isValid();
		}
		else
			return false;
	}

	@Override
	public void release() {
		try {
			if (lock != null) {
				// Closing the channel also releases its lock, so the following release runs only
				// if the lock is still valid.
				if (channel != null)
					channel.close();
				if (lock.isValid())
					lock.release();
			}
		} catch (IOException e) {
			Util_Logger.errorNoRaise(logger, "Error releasing lock file: " + e.getMessage(), e);
		}
	}

	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "bytes read in size in useful to have")
	@Override
	public byte[] readLockedFileContents() throws Exception {
		byte[] fileContents = null;

		if (lock != null) {
			if (lock.isValid()) {
				if (channel != null) {
					channel.position(0);
					// The buffer is sized from the current file length, so files over the int
					// range cannot be read this way.
					ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
					long bytesRead = channel.read(buffer);
					fileContents = buffer.array();
				} else
					throw new Exception("Unable to read locked file contents when channel is closed");
			} else
				throw new Exception("Unable to read locked file contents when lock is invalid");
		} else
			throw new Exception("Unable to read locked file contents when lock is not held");

		return fileContents;
	}

	@Override
	public void updateLockedFileContents(byte[] theData) throws Exception {
		if (lock != null) {
			if (lock.isValid()) {
				// Truncating first stops shorter data leaving old bytes at the end, for example 10
				// bytes over a 40 byte file.
				raf.setLength(0);
				channel.position(0);
				channel.write(ByteBuffer.wrap(theData));
			} else
				throw new Exception("Unable to update locked file contents when lock is invalid");
		} else
			throw new Exception("Unable to update locked file contents when lock is not held");
	}
}
