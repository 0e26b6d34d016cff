package au.com.dorrodor.Common.FileSystem;

/**
 * Interface defining locking of a file.
 */
public interface fsFileLockInt {

	/**
	 * This is a boolean check, so that the calling function can know whether the particular
	 * implementation of the interface implements the locking feature.
	 *
	 * @return true if this lock implements locking, false otherwise.
	 */
	public boolean implementsLock();

	/**
	 * Attempts to place a lock on the passed file.
	 *
	 * @param theFile
	 * @return true if the lock successfully applied, false otherwise.
	 */
	public boolean lockFile(fsFileInfo theFile);

	/**
	 * True while a lock obtained by lockFile is still held; an implementation that never locks may
	 * report true.
	 */
	public boolean isValid();

	/**
	 * Gives up the lock and its file handle; callers should call this once they are done with the
	 * locked file.
	 */
	public void release();

	/**
	 * Reads and returns the contents of the locked file.
	 *
	 * @return the contents of the locked file as an array of bytes
	 *
	 * @throws Exception
	 */
	public byte[] readLockedFileContents() throws Exception;

	/**
	 * Writes the provided array of bytes to the locked file, replacing any existing content.
	 *
	 * @param theData bytes to write to the locked file
	 *
	 * @throws Exception
	 */
	public void updateLockedFileContents(byte[] theData) throws Exception;

}
