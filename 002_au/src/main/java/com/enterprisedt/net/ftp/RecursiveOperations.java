package com.enterprisedt.net.ftp;

import com.enterprisedt.util.debug.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

/**
 * Utility to perform the following recursive operations
 * on a remote filesystem:
 * <ul>
 * <li> list the contents of a remote directory
 * <li> delete the contents of a remote directory/file
 * <li> get all files from remote dir to local dir
 * <li> put all files from local dir to remote dir
 * <li> delete a set of files within a remote directory 
 * </ul>
 * 
 * <h3>Deleting items on the remote server</h3>
 * The recursive delete operations in this class are similar in nature to the <code>rm -rf</code>
 * commands in unix. Care must be exercised to ensure that the dir/file you specify is correct,
 * the same as with the unix cmd. Getting the remote or local directories wrong is more damaging
 * to the remote server as it is to the local machine, so it is recommended that you pay 
 * particular attention to ensure that the correct remote directory is specified.
 *
 */
public class RecursiveOperations {

	/** version info */
	public static String cvsId = "@(#)$Id$";

	/** log object */
	static private Logger log = Logger.getLogger("RecursiveOperations");

	private boolean sleepEnabled = false;
	private int countBeforeSleep = 100;
	private int sleepTime = 60;
	private int entryCount = 0;

	/**
	 * Get the number of entries to process before sleeping
	 */
	public int getCountBeforeSleep() {
		return countBeforeSleep;
	}
	/**
	 * Set the number of entries to process before sleeping
	 */
	public void setCountBeforeSleep(final int countBeforeSleep) {
		this.countBeforeSleep = countBeforeSleep;
	}
	/**
	 * Whether the thread is allowed to sleep once the countBeforeSleep number is reached
	 */
	public boolean isSleepEnabled() {
		return sleepEnabled;
	}
	/**
	 * Enable/disable a sleep after an interval of putting or getting files
	 */
	public void setSleepEnabled(final boolean sleepEnabled) {
		this.sleepEnabled = sleepEnabled;
	}
	/**
	 * The sleep time in seconds
	 */
	public int getSleepTime() {
		return sleepTime;
	}
	/**
	 * Set the sleep time in seconds for sleeping during recursive gets and puts
	 */
	public void setSleepTime(final int sleepTime) {
		this.sleepTime = sleepTime;
	}

	/**
	 * A change of directory is needed only if a remote dir is given and it
	 * is neither "." nor the current dir
	 */
	private boolean shouldChangeDir(final String currentDir, final String remoteDir, final FTPClientInterface ftp) throws IOException, FTPException {
		// This is a plain string comparison, so a differently spelled path to the current dir
		// still causes a chdir.
		return (remoteDir != null) && !remoteDir.equals("") && !remoteDir.equals(".") && !remoteDir.equals(currentDir);
	}

	/**
	 * List the full details of the items in the current or named directory, 
	 * including the contents of each sub-directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operations on
	 * @param	remoteDir
	 * 			dir to recursively list, if blank, current is assumed
	 * 
	 * @return array of details for each "file" in the directory. Sub-directory content
	 * 			listings are available via the sub-dir details
	 */
	public FTPFile[] dirDetails(final FTPClientInterface ftp, final String remoteDir)
										throws IOException, FTPException, ParseException {
		
		final String currentDir = ftp.pwd();
		
		// change to the remote dir if one is given and it isn't the current dir
		boolean changeDir = shouldChangeDir(currentDir, remoteDir, ftp);
		if (changeDir)
			ftp.chdir(remoteDir);
		
		// list the dir
		FTPFile[] files = ftp.dirDetails("");
		
		// get the sub-dirs
		for (int i = 0; i < files.length; i++) {
			// Each recursive call changes into the sub-dir and restores the directory, so the next
			// sibling name still resolves against this level.
			if (files[i].isDir() && isValidDir(files[i].getName())) {
				FTPFile[] subdirFiles = dirDetails(ftp, files[i].getName());
				files[i].setChildren(subdirFiles);
			}
		}
		
		// return to cwd
		if (changeDir)
			ftp.chdir(currentDir);
		
		return files;
	}
		
	/**
	 * Recursively delete a file or directory
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	remoteDir
	 * 			dir/file to recursively delete, if filename only, cwd is assumed.
	 *	@throws IOException
	 *		on network error
	 *	@throws FTPException
	 *		if file not found or other FTP error
	 */	
	public void delete(final FTPClientInterface ftp, final String remoteDir) 
								throws IOException, FTPException, ParseException {
		
		final String currentDir = ftp.pwd();
		
		// change to the remote dir if one is given and it isn't the current dir
		boolean changeDir = shouldChangeDir(currentDir, remoteDir, ftp);
		
		// get items in the dir
		FTPFile files[] = ftp.dirDetails(remoteDir);
		if (changeDir) {
			try {
				ftp.chdir(remoteDir);
			} catch (FTPException ex) {
				// not a directory - delete it as a plain file
				ftp.delete(remoteDir);
				return;
			}
		}
		
		// iterate through them
		for (int i = 0; i < files.length; i++) {
			
			// "." and ".." entries are skipped, otherwise the recursion would delete the current
			// or parent directory.
			if (!isValidDir(files[i].getName())) {
				
				continue;
						
			} else if (files[i].isDir()) {

				// recursive delete
				delete(ftp, files[i].getName());
			} else {
				
				// delete the file
				ftp.delete(files[i].getName());
			}
		}
		
		// return to cwd
		if (changeDir) {
			// The directory is removed from its parent only after returning there. When remoteDir
			// is blank, "." or the current dir, its contents are deleted but the directory itself
			// is kept.
			ftp.chdir(currentDir);
			
			// remove the (now empty) remote dir
			ftp.rmdir(remoteDir);
		}
	}
	
	/**
	 * Delete all the files in the current directory of
	 * the remote filesystem
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	filter
	 * 			only files matching this will be deleted
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void deleteFilesCurrentDir(final FTPClientInterface ftp, final FileFilter filter)
							throws IOException, FTPException, ParseException {

		// get items in the dir
		FTPFile files[] = ftp.dirDetails("");
		
		// iterate through them
		for (int i = 0; i < files.length; i++) {
			
			if (!files[i].isDir()) {
				
				// delete the file
				File file = new File(files[i].getName());
				// The filter sees a File built from the bare remote name, so only name-based
				// checks give meaningful results.
				if (filter.accept(file))
					ftp.delete(files[i].getName());
			}
		}
		
	}

	/**
	 * Delete files from the specified directory
	 * in the remote filesystem
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	remoteDir
	 * 			dir to delete from
	 * @param	filter
	 * 			files must match this filter
	 * @param   recurse
	 * 			if true, subdirectories are processed, otherwise
	 * 			only the current directory is processed
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void deleteFiles(final FTPClientInterface ftp, final String remoteDir, final FileFilter filter, boolean recurse)
							throws IOException, FTPException, ParseException {

		final String currentDir = ftp.pwd();
	
		// change to the remote dir if one is given and it isn't the current dir
		boolean changeDir = shouldChangeDir(currentDir, remoteDir, ftp);
		if (!recurse) {
			if (changeDir)
				ftp.chdir(remoteDir);
			// The non-recursive path works on the current dir only, so the chdir is made here and
			// undone afterwards.
			deleteFilesCurrentDir(ftp, filter);
			if (changeDir)
				ftp.chdir(currentDir);
		}
		else
			deleteFiles(ftp, remoteDir, filter);
	}

	/**
	 * Delete files from the current directory
	 * in the remote filesystem
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	filter
	 * 			files must match this filter
	 * @param   recurse
	 * 			if true, subdirectories are processed, otherwise
	 * 			only the current directory is processed
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void deleteFiles(final FTPClientInterface ftp, final FileFilter filter, boolean recurse)
							throws IOException, FTPException, ParseException {

		// Without recursion only the current dir is handled, and sub-directories are left
		// untouched.
		if (!recurse)
			deleteFilesCurrentDir(ftp, filter);
		else {

			// list the current dir once, then handle each entry
			FTPFile files[] = ftp.dirDetails("");
			
			for (int i = 0; i < files.length; i++) {

				if (isValidDir(files[i].getName())) {
					if (files[i].isDir()) {
						// recursive delete within the sub-dir
						deleteFiles(ftp, files[i].getName(), filter);
					}
					else {
						// delete the file
						File file = new File(files[i].getName());
						if (filter.accept(file))
							ftp.delete(files[i].getName());					
					}
				}
			}
		}
	}
	
	/**
	 * Recursively delete files from the specified directory
	 * in the remote filesystem
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	remoteDir
	 * 			dir to delete from
	 * @param	filter
	 * 			files must match this filter
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void deleteFiles(final FTPClientInterface ftp, final String remoteDir, final FileFilter filter)
							throws IOException, FTPException, ParseException {

		final String currentDir = ftp.pwd();
	
		// change to the remote dir if one is given and it isn't the current dir
		boolean changeDir = shouldChangeDir(currentDir, remoteDir, ftp);
		
		// get items in the dir
		FTPFile files[] = ftp.dirDetails(remoteDir);
		
		if (changeDir)
			ftp.chdir(remoteDir);
		
		// iterate through them
		for (int i = 0; i < files.length; i++) {
			
			if (!isValidDir(files[i].getName())) {
				
				continue;
						
			} else if (files[i].isDir()) {

				// recursive delete
				deleteFiles(ftp, files[i].getName(), filter);
			} else {
				
				File file = new File(files[i].getName());
				if (filter.accept(file))
					ftp.delete(files[i].getName());
			}
		}
		
		// return to cwd
		if (changeDir)
			ftp.chdir(currentDir);
	}
	/**
	 * Recursively delete files from the specified directory
	 * in the remote filesystem
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	remoteDir
	 * 			dir to delete from
	 * @param	wildcard
	 * 			files must match this wildcard
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void deleteFiles(final FTPClientInterface ftp, final String remoteDir, final String wildcard)
							throws IOException, FTPException, ParseException {
		
		WildcardFilter filter = new WildcardFilter(wildcard);
		// deleteFiles recurses into every sub-directory regardless of the filter, because the
		// filter is only checked for files.
		filter.setDirectoriesAlwaysMatch(true);
		deleteFiles(ftp, remoteDir, filter);
	
	}
	
	/**
	 * Transfer the files in the current (remote) directory to the given
	 * local directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			local dir to receive files, may be filename only, or a fully qualified path
	 * @param	filter
	 * 			filter to decide which files to get, may be null
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void getFilesFromCurrentDir(final FTPClientInterface ftp, final String localDir, final FileFilter filter)
							throws IOException, FTPException, ParseException {

		// if the local dir doesn't exist, we create it
		File file = new File(localDir);
		// The return value is ignored, and only one level is created. If the dir still does not
		// exist, the failure shows later, when each get writes into it.
		file.mkdir();
		
		// get all files in the presently connected dir
		FTPFile files[] = ftp.dirDetails("");
		for (int i = 0; i < files.length; i++) {
			
			throttle();
			
			if (files[i].isDir()) {

				// ignore
			} else {
				
				// get the file
				File remoteFile = new File(files[i].getName());
				// Only files are fetched. Sub-directories in the remote listing are skipped here.
				if (filter == null || (filter != null && filter.accept(remoteFile)))
					getFile2(ftp, file.getAbsolutePath(), files[i].getName());
			}
		}
	}
	
	/**
	 * Transfer the files in the given (remote) directory to the given
	 * local directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			local dir to receive files, may be filename only, or a fully qualified path
	 * @param	remoteDir
	 * 			dir to get
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void get(final FTPClientInterface ftp, final String localDir, final String remoteDir)
							throws IOException, FTPException, ParseException {

		File dir = new File(localDir);

		// For a bare name getParent() is null, and the target dir is then resolved against the
		// process working directory.
		getDir2(ftp, dir.getParent(), dir.getName(), remoteDir, null);
	
	}

	/**
	 * Transfer the files in the given (remote) directory to the given
	 * local directory, filtering on the fileFilter passed in
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			local dir to receive files, may be filename only, or a fully qualified path
	 * @param	remoteDir
	 * 			dir to get, which may be filename only, or a fully qualified path
	 * @param	filter
	 * 			filter to decide which files to get, may be null.
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void get(final FTPClientInterface ftp, final String localDir, final String remoteDir, final FileFilter filter)
							throws IOException, FTPException, ParseException {

		// pass the call on to our (recursive)
		// version, but we create the required
		// directories locally
		File dir = new File(localDir);

		getDir2(ftp, dir.getParent(), dir.getName(), remoteDir, filter);
	
	}
	
	/**
	 * Transfer the files in the given (remote) directory to the given
	 * local directory, filtering on the wildcard passed in
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			local dir to receive files
	 * @param	remoteDir
	 * 			dir to get, which may be filename only, or a fully qualified path
	 * @param	wildcard
	 * 			wildcard to decide which files to get
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void get(final FTPClientInterface ftp, final String localDir, final String remoteDir, final String wildcard)
							throws IOException, FTPException, ParseException {


		// pass the call on to our (recursive)
		// version, but we create the required
		// directories locally
		File dir = new File(localDir);
		WildcardFilter filter = new WildcardFilter(wildcard);
		// Sub-directories are always recursed in getDir2, where the filter is only consulted for
		// files, so this setting matters only where the same filter sees directories.
		filter.setDirectoriesAlwaysMatch(true);

		getDir2(ftp, dir.getParent(), dir.getName(), remoteDir, filter);
	
	}
	
	/**
	 * Transfer the files in the given (remote) directory to the given
	 * local directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			local dir to receive files, may be filename only, or a fully qualified path
	 * @param	remoteDir
	 * 			dir to get, may be filename only, or a fully qualified path
	 * @param	filter
	 * 			filter to decide which files to get, may be null
	 * @param   recurse
	 * 			if true, subdirectories are processed, otherwise
	 * 			only the current directory is processed
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void get(final FTPClientInterface ftp, final String localDir, 
			final String remoteDir, final FileFilter filter, boolean recurse)
			throws IOException, FTPException, ParseException {

		final String currentDir = ftp.pwd();

		// change to the remote dir if one is given and it isn't the current dir
		boolean changeDir = shouldChangeDir(currentDir, remoteDir, ftp);
		// When recursing, the call is passed to the four-argument get, which does its own
		// directory changes.
		if (!recurse) {
			if (changeDir)
				ftp.chdir(remoteDir);
			getFilesFromCurrentDir(ftp, localDir, filter);
			if (changeDir)
				ftp.chdir(currentDir);
		} else
			get(ftp, localDir, remoteDir, filter);
	}

	/**
	 * Transfer the files in the given local directory to the current remote
	 * directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			dir to put, which may be filename only, or a fully qualified path
	 * @param	filter
	 * 			filter to decide which files to put, may be null
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void putFilesIntoCurrentDir(final FTPClientInterface ftp, final String localDir, final FileFilter filter)
							throws FTPException, IOException {

		File dir = new File(localDir);
		// Only existence is checked here.
		if (!dir.exists()) {
			log.debug("Directory '" + localDir + "' does not exist");
			throw new FileNotFoundException(localDir);
		}
		
		// get all files in the local dir - directories are skipped
		File[] files = null;
		if(filter != null)
			files = dir.listFiles(filter);
		else
			files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			
			throttle();
			
			// This method handles one level only, so directories passed by the filter are skipped.
			if (files[i].isDirectory()) {

				// ignore
			} else {
				
				// put the file
				putFile(ftp, files[i]);
			}
		}
	}
	
	/**
	 * Recursively transfer the files in the given (local) directory to the given
	 * remote directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			dir to put
	 * @param	remoteDir
	 * 			dir to put into, which may be filename only, or a fully qualified path
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void put(final FTPClientInterface ftp, final String localDir, final String remoteDir)
							throws FTPException, IOException  {

		File dir = new File(localDir);
		if (!dir.exists()) {
			log.debug("Directory '" + localDir + "' does not exist");
			throw new FileNotFoundException(localDir);
		}
		
		putDir2(ftp, dir, remoteDir, null);
	
	}
	
	/**
	 * Recursively transfer the files in the given (local) directory to the given
	 * remote directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			dir to put
	 * @param	remoteDir
	 * 			dir to put into, which may be filename only, or a fully qualified path
	 * @param	filter
	 * 			filter to decide which files to put, may be null.
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void put(final FTPClientInterface ftp, final String localDir, final String remoteDir, final FileFilter filter)
							throws FTPException, IOException  {

		File dir = new File(localDir);
		if (!dir.exists()) {
			log.debug("Directory '" + localDir + "' does not exist");
			throw new FileNotFoundException(localDir);
		}
		
		putDir2(ftp, dir, remoteDir, filter);
	
	}
	
	/**
	 * Recursively transfer the files in the given (local) directory to the given
	 * remote directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on
	 * @param	localDir
	 * 			dir to put
	 * @param	remoteDir
	 * 			dir to put into, which may be filename only, or a fully qualified path
	 * @param wildcard
	 * 			wildcard to filter the files on, e.g. *.dat
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void put(final FTPClientInterface ftp, final String localDir, final String remoteDir, final String wildcard)
							throws FTPException, IOException  {

		File dir = new File(localDir);
		if (!dir.exists()) {
			log.debug("Directory '" + localDir + "' does not exist");
			throw new FileNotFoundException(localDir);
		}
		
		// use the wildcard filter
		WildcardFilter filter = new WildcardFilter(wildcard);
		// Without this the wildcard would hide sub-directories from the local listing and no
		// subtree would be uploaded.
		filter.setDirectoriesAlwaysMatch(true);
		putDir2(ftp, dir, remoteDir, filter);
	
	}
	
	/**
	 * Transfer files in the given (local) directory to the given remote directory.
	 * 
	 * @param	ftp
	 * 			the FTPClient instance to execute the operation on			
	 * @param	localDir
	 * 			dir to put, which may be filename only, or a fully qualified path
	 * @param	remoteDir
	 * 			dir to put into, may be filename only, or a fully qualified path
	 * @param	filter
	 * 			filter to decide which files to put, may be null
	 * @param   recurse
	 * 			if true, subdirectories are processed, otherwise
	 * 			only the current directory is processed
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	public void put(final FTPClientInterface ftp, final String localDir, 
					final String remoteDir, final FileFilter filter, boolean recurse)
							throws FTPException, IOException  {

		// if recurse is false, just do the files in the 
		// current dir on the remote system - if a remoteDir
		// was specified, we chdir to it first
		final String currentDir = ftp.pwd();

		// change to the remote dir if one is given and it isn't the current dir
		boolean changeDir = shouldChangeDir(currentDir, remoteDir, ftp);
		// When recursing, the call is passed to put, which creates the remote dirs as needed.
		if (!recurse) {
			if (changeDir)
				ftp.chdir(remoteDir);
			putFilesIntoCurrentDir(ftp, localDir, filter);
			if (changeDir)
				ftp.chdir(currentDir);
		} else
			put(ftp, localDir, remoteDir, filter);
	
	}
	
	/**
	 * Transfer files in the given (local) directory to the given remote directory.
	 * 
	 * @param	ftpci
	 * 			the interface to the remote filesystem
	 * @param	localDir
	 * 			dir to put
	 * @param	remoteDir
	 * 			dir to put into, which may be filename only, or a fully qualified path
	 * @param	filter
	 * 			filter to decide which files to put, may be null
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	private void putDir2(final FTPClientInterface ftpci, File localDir, 
			final String remoteDir, final FileFilter filter) 
	throws IOException, FTPException {

		log.debug("putDir(currentDir = " + ftpci.pwd() + ",localDir=" +
				localDir.getPath() + ", remoteDir=" + remoteDir + ")");

		final String originalDir = ftpci.pwd();

		// change to subdir, creating it if the chdir fails
		boolean changeDir = shouldChangeDir(originalDir, remoteDir, ftpci);
		if (changeDir) {
			// A failed chdir is taken to mean the remote dir does not exist. If mkdir or the
			// second chdir then fails, that FTPException propagates.
			try {
				ftpci.chdir(remoteDir);
				log.debug("'" + remoteDir + "' already exists - not creating");
			} catch (FTPException ex) {
				log.debug("Failed to chdir into '" + remoteDir + 
				"' - creating");
				ftpci.mkdir(remoteDir);
				ftpci.chdir(remoteDir);
			}
		}
		
		// get listing
		File files[] = null;
		// The filter is applied to directories too, so a filter that rejects a directory also
		// skips its whole subtree.
		if (filter != null) 
			files = localDir.listFiles(filter);
		else
			files = localDir.listFiles();
		
		for (int i = 0; i < files.length; i++) {

			log.debug("Processing listing entry '" + files[i].getName() + "'");
			
			throttle();
			
			if (isValidDir(files[i].getName())) {
				if (files[i].isDirectory()) {
					
					// recursive call
					putDir2(ftpci, files[i], files[i].getName(), filter);
					
				} else {
					
					// do the put
					putFile(ftpci, files[i]);
				}
		
			}
		}

		// change back to original dir
		if (changeDir)
			ftpci.chdir(originalDir);
	}

	/**
	 * Upload the file under its own name into the current remote directory.
	 */
	private void putFile(final FTPClientInterface ftpci, File file)
			throws IOException, FTPException {
		// The remote name is the simple local name, so it is written into whatever the current
		// remote dir is at the time of the call.
		ftpci.put(file.getAbsolutePath(), file.getName());
	}

	
	/**
	 * Fetch a directory from remote to local
	 * 
	 * @param	ftpci
	 * 			the interface to the remote filesystem
	 * @param	localParent
	 * 			parent of local directory (full abs path)
	 * @param	localName
	 * 			simple name of local dir to fetch into
	 * @param	remoteDir
	 * 			dir to fetch, which may be fully qualified
	 * @param	filter
	 * 			filter to apply to files, may be null
	 * 
	 * @throws IOException
	 * 		on network error, or local file error (e.g. writing locDir)
	 * @throws FTPException
	 * 		if remote event such as file not found
	 */
	private void getDir2(final FTPClientInterface ftpci, final String localParent, 
			final String localName, final String remoteDir, final FileFilter filter) 
		throws IOException, FTPException, ParseException {

		log.debug("getDir(" + localParent + "," + localName + "," + remoteDir + ")");

		final String originalDir = ftpci.pwd();

		// change to subdir at this level
		boolean changeDir = shouldChangeDir(originalDir, remoteDir, ftpci);

		// create the dir if it doesn't exist
		File locDir = new File(localParent, localName);
		log.debug("mkdir=" + locDir.getAbsolutePath());
		if (!locDir.exists()) {

			// Only the last path element is created, so a missing localParent makes this throw.
			if (!locDir.mkdir())
				throw new IOException("Failed to create local directory '" + locDir.getAbsolutePath() + "'");
		}
		
		// change into subdir
		if (changeDir)
			ftpci.chdir(remoteDir);

		// get listing
		FTPFile files[] = ftpci.dirDetails("");
		for (int i = 0; i < files.length; i++) {

			throttle();
			
			if (isValidDir(files[i].getName())) {

				if (files[i].isDir()) {

					// the sub-dir must resolve within the local dir
					localChild(locDir, files[i].getName());

					// recursive call
					getDir2(ftpci, locDir.getAbsolutePath(), files[i].getName(), files[i].getName(), filter);

				} else {

					// check filter
					File tempFile = new File(files[i].getName());
					if (filter == null || (filter != null && filter.accept(tempFile))) {

						// do the get
						getFile2(ftpci, locDir.getAbsolutePath(), files[i].getName());
					}
				}
			}
		}

		// change back to original dir
		if (changeDir)
			ftpci.chdir(originalDir);
	}

	/**
	 * Check our assumption that all directories will be valid - some servers
	 * return a listing with these entries
	 */
	private boolean isValidDir(final String dir) {
		// Some servers pad names, so the name is trimmed before it is compared against "." and
		// "..".
		String testdir = dir.trim();
		if (testdir.equals(".") || testdir.equals("..")) {
			log.debug("Invalid dir '" + dir + "'");
			return false;
		}
		return true;
	}
	
	/**
	 * get file to the given local directory
	 * 
	 * @param	ftpci
	 * 			the interface to the remote filesystem
	 * @param	localDir
	 * 			local dir to receive the file
	 * @param	remoteFile
	 * 			name of the remote file to get
	 * 
	 * @throws IOException
	 * 		on network error
	 * @throws FTPException
	 * 		if file not found or other FTP error
	 */
	private void getFile2(final FTPClientInterface ftpci, final String localDir, 
			final String remoteFile) throws IOException, FTPException {

		log.debug("getFile(" + localDir + "," + remoteFile + ")");
		// get the file
		File localFile = localChild(new File(localDir), remoteFile);
		
		ftpci.get(localFile.getAbsolutePath(), remoteFile);
	}

	/**
	 * Resolve a name from a remote listing against a local directory,
	 * ensuring the result lies within that directory
	 */
	private File localChild(final File dir, final String name) throws IOException {
		// The child is resolved from a name taken from a remote listing, so it may contain ".." or
		// separators; canonical paths are compared so that such a name cannot land outside dir.
		File child = new File(dir, name);
		String base = dir.getCanonicalPath();
		// The trailing separator makes the prefix test match whole path segments. For example,
		// with base "/data/in" a child "/data/inbox/x" would pass a plain startsWith test, but it
		// fails against "/data/in/".
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		// Any name that resolves to dir itself or above it throws IOException, and nothing is
		// transferred for that entry.
		if (!child.getCanonicalPath().startsWith(base))
			throw new IOException("Remote name '" + name + "' resolves outside local directory '" + dir.getAbsolutePath() + "'");
		return child;
	}

	/**
	 * Count processed entries and, if sleeping is enabled, pause once
	 * countBeforeSleep entries have been processed
	 */
	private void throttle() throws FTPException {
		// The counter lives on the instance and carries across calls and directory levels. It
		// grows even when sleeping is disabled and is reset only after a completed sleep.
		entryCount++;
		// With countBeforeSleep at 1 or less, every entry sleeps once sleeping is enabled.
		if (sleepEnabled && entryCount >= countBeforeSleep) {
			try {
		  		log.debug("Sleeping for " + sleepTime + " seconds during recursive transfer");
		  		// sleepTime is in seconds. For example, the default 60 gives 60000 ms.
		  		Thread.sleep(sleepTime * 1000);
		  		log.debug("Resuming recursive transfer");
		  		entryCount = 0;
		  	} catch (InterruptedException e) {
		  		// An interrupt is turned into an FTPException, which ends the whole recursive
		  		// transfer.
		  		throw new FTPException("Sleep interrupted: " + e.getMessage());
		  	}
		}
	}
}
