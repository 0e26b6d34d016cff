package au.com.dorrodor.Common.FileSystem;

/**
 * This is an implementation of the fsFileLockInt interface that doesn't do anything but successfully
 * performs the lock step. It therefore represents that locking was not implemented.
 */
public class fsFileLockNone implements fsFileLockInt {

	/**
	 * This returns false as this locking method does not actually lock. It does the boolean
	 * handshake to say this.
	 *
	 * @return false
	 */
	@Override
	public boolean implementsLock() {
		// Callers can test this to know that the other methods give no real protection.
		return false;
	}

	/**
	 * Always succeeds: attaches this lock to the file and returns true.
	 *
	 * @param theFile
	 * @return true
	 */
	@Override
	public boolean lockFile(fsFileInfo theFile) {
		// Attaching this object lets callers treat the file as locked without any operating system
		// lock.
		theFile.setLockData(this);
		return true;
	}

	@Override
	public boolean isValid() {
		// Always valid, since there is no lock that could be lost.
		return true;
	}

	@Override
	public void release() {
		return;
	}

	@Override
	public byte[] readLockedFileContents() throws Exception {
		// There is no held channel to read from, so content access always fails.
		throw new Exception("fsFileLockNone does not implement readLockedFileContents");
	}

	@Override
	public void updateLockedFileContents(byte[] theData) throws Exception {
		throw new Exception("fsFileLockNone does not implement updateLockedFileContents");
	}
}
