package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtilities
{	
	private static Logger logger = LoggerFactory.getLogger(FileUtilities.class);
	
    private static final int BYTE_BUFFER_SIZE = 10240/*bytes*/;
    private static final int OPERATION_RETRY_ATTEMPTS = 3;
    private static final int OPERATION_RETRY_WAIT = 1/*second*/ * 1000;
	
	/**
	 * Recursively delete the files in a directory tree (directories themselves are kept)
	 * @param  path       - File object identifying the file to delete
	 * @param  fileMask   - FilenameFilter mask determining which files to delete (null for all files)
	 * @return true if successful otherwise false
	 * @throws FileNotFoundException when no such file or directory.
	 */
	public static boolean deleteRecursive(File path,final FilenameFilter fileMask) throws FileNotFoundException 
	{
		if (!path.exists()) throw new FileNotFoundException(path.getAbsolutePath());
		boolean allDeleted = true;
		if (path.isDirectory()) 
		{
			// With a mask, directories whose names fail the mask are not entered at all, so files
			// under them are never deleted.
			File[] files = path.listFiles(fileMask);
			if (files != null)
			{
				for (File f : files) 
				{
					// Short-circuit: once any delete fails, the remaining entries in this
					// directory are skipped and left in place.
					allDeleted = allDeleted && deleteRecursive(f,fileMask);
				}
			}
		}
		else
		{
			try 
			{
				// A failure here, even after all retries, is reported only through the false
				// return; the exception is not propagated.
				deleteFile(path);
			} 
			catch (Exception e) 
			{
				allDeleted = false;
			}
		}
		return allDeleted;
	}
	
	/**
	 * Recursively delete the files in a directory tree (directories themselves are kept)
	 * @param  path       - The file system path identifying the file to delete
	 * @param  fileMask   - FilenameFilter mask determining which files to delete (null for all files)
	 * @return true if successful otherwise false
	 * @throws FileNotFoundException when no such file or directory.
	 */
	public  static boolean deleteRecursive(String path,final FilenameFilter fileMask) throws FileNotFoundException 
	{
		return deleteRecursive(new File(path),fileMask);
	}
	
	/**
	 * Identify whether a filename represents an existant file
	 * @throws IOException when access error
	 */
	public static boolean fileExists(String theFile) throws IOException 
	{
		return Files.exists(Paths.get(theFile));
	}
	
	/**
	 * Identify whether a filename represents an existant file
	 * @throws IOException when access error
	 */
	public static boolean fileExists(File file) throws IOException
	{
		return Files.exists(Paths.get(file.getPath()));
	}
	
	/**
	 * Deletes a file if it exists
	 * @throws IOException when access error
	 */
	public static boolean deleteFile(Path file) throws IOException 
	{
		int attempts = 0;
		boolean result = true;
		// A file that is already absent counts as deleted and returns true without any attempt.
		if (Files.exists(file)) 
		{
			result = false;
			// At most 3 attempts with a 1 second sleep after each failure, so a stuck file blocks
			// the caller for about 3 seconds.
			while (!result && attempts < OPERATION_RETRY_ATTEMPTS) 
			{
				try 
				{
					attempts++;
					// A false return means the file disappeared between the exists check and this
					// call; it is retried, and if the file never reappears the result stays false.
					result = Files.deleteIfExists(file);
					if (!result) 
					{
						try 
						{
							Thread.sleep(OPERATION_RETRY_WAIT);
						} 
						catch (Exception e1) 
						{
						}
					}
				} 
				catch (Exception e) 
				{
					// On the third failed attempt the last exception is rethrown, so callers get
					// an exception rather than false for persistent errors.
					if (attempts < OPERATION_RETRY_ATTEMPTS) 
					{
						// Ignore this failure and retry
						try 
						{
							Thread.sleep(OPERATION_RETRY_WAIT);
						} 
						catch (Exception e1) 
						{
						}
					} 
					else
					{
						// All retries fail, throw error
						throw e;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Deletes a file if it exists
	 * @throws IOException when access error
	 */
	public static boolean deleteFile(File file) throws IOException 
	{
        if (file != null)
        {
        	return deleteFile(Paths.get(file.getPath()));
        }
        else
        {
        	// A null file returns false rather than throwing.
        	return false;
        }      
	}
	
	/**
	 * Deletes a file from the file system if it exists
	 * @throws IOException when access error
	 */
	public static boolean deleteFile(String theFile) throws IOException
	{
		return deleteFile(Paths.get(theFile));
	}
	
	/**
	 * Deletes a file from the file system if it exists
	 * @throws IOException when access error
	 */
	public static boolean deleteFile(fsFileInfo theFile) throws IOException
	{
		return deleteFile(Paths.get(theFile.getDirectory(),theFile.getFilename()));
	}
	
	/**
	 * Rename/move a file 
	 * @throws IOException when access error
	 */
	public static void renameFile(String fromFile,String toFile) throws IOException
	{
		Path pathSource = Paths.get(fromFile);
		Path pathTarget = Paths.get(toFile);
		CopyOption[] options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING};
		int attempts = 0;
		boolean success = false;				
		// The loop exits only on success or when the third failure is rethrown; REPLACE_EXISTING
		// overwrites any existing target.
		while (!success)
		{
			try 
			{
				attempts++;
				Files.move(pathSource,pathTarget,options);
				success = true;
			} 
			catch (Exception e) 
			{
				if (attempts < OPERATION_RETRY_ATTEMPTS) 
				{
					// Ignore this failure and retry
					try 
					{
						Thread.sleep(OPERATION_RETRY_WAIT);
					} 
					catch (Exception e1) 
					{
					}
				} 
				else
				{
					// All retries fail, throw error
					throw e;
				}
			}
		}
	}
	
	/**
	 * Rename/move a file 
	 * @throws IOException when access error
	 */
	public static void renameFile(File fromFile,File toFile) throws IOException 
	{
		renameFile(fromFile.getPath(),toFile.getPath());
	}
	
	/**
	 * Copy a file to a target file. 
	 */
	public static void copy(File source, File target) throws IOException
	{
		Path pathSource = Paths.get(source.getPath());
		Path pathTarget = Paths.get(target.getPath());
		CopyOption[] options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.COPY_ATTRIBUTES};		
		int attempts = 0;
		boolean success = false;				
		while (!success)
		{
			try 
			{
				attempts++;
		    	// Each retry restarts the whole copy; REPLACE_EXISTING lets a later attempt
		    	// overwrite a partial target left by an earlier one.
		    	Files.copy(pathSource,pathTarget,options);
				success = true;
			} 
			catch (Exception e) 
			{
				if (attempts < OPERATION_RETRY_ATTEMPTS) 
				{
					// Ignore this failure and retry
					try 
					{
						Thread.sleep(OPERATION_RETRY_WAIT);
					} 
					catch (Exception e1) 
					{
					}
				} 
				else
				{
					// All retries fail, throw error
					throw e;
				}
			}
		}
	}
	
    /**
     * Copies one FileChanel to another.
     */
    public static void copyFileChannels(FileChannel src, FileChannel dest) throws IOException 
    {
    	long size = src.size();
    	long pos = 0;
        while (pos < size) 
        {
        	// Transfers at most 10240 bytes per call. transferFrom may move fewer bytes than
        	// requested, so the position advances by the actual count. Example: a 25000-byte
        	// source takes chunks of 10240, 10240 and 4520.
        	long count = (size - pos > BYTE_BUFFER_SIZE ? BYTE_BUFFER_SIZE : size - pos);
        	// The same position is used for source and destination, so dest ends up with the same
        	// layout as src from offset 0.
        	pos += dest.transferFrom(src,pos,count);
        }
    }
    
    /**
     * Moves the file into the archive directory under the same name, replacing any existing
     * archive copy. The directory is created if missing.
     */
    public static void archiveFile(String theFilename,String theArchiveDir) throws IOException
    {
    	File file = new File(theFilename);
    	File archivePath = new File(theArchiveDir + File.separator);
    	// mkdirs returns false when the folder already exists, so this line logs only on actual
    	// creation.
    	if (archivePath.mkdirs()) Util_Logger.info(logger,"Created archive folder [" + archivePath.getName() + "]");
    	renameFile(file,new File(archivePath,file.getName()));
    }
    
	/**
	 * Checks if a file is locked
	 * @return true if an exclusive lock on the file could be obtained
	 */
	public static boolean checkFileIsNotLocked(String theFileName)
	{
    	boolean result = false;
    	FileChannel channel = null;
    	FileLock lock = null;
    	
    	try
    	{
    		// Try to open and obtain an exclusive lock on the file. 
    		// If successfull the file is not locked/in use.
    		File file = new File(theFileName);
    		@SuppressWarnings("resource")
            RandomAccessFile raf = new RandomAccessFile(file,"rw"); 
    		channel = raf.getChannel();
    		// tryLock returns null when another process holds the lock. It can throw
    		// OverlappingFileLockException when this JVM already holds one; the catch turns that
    		// into false.
    		lock = channel.tryLock();
    		if (lock != null) result = true;
    	}
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		try
    		{
    			if (lock != null && lock.isValid()) lock.release();
    			// Closing the channel also closes the underlying RandomAccessFile.
    			if (channel != null) channel.close();
    			lock = null;
    			channel = null;
    		}
    		catch (Exception e)
    		{
    		}
    	}
    	
    	return result;
	}
	
	
    /**
     * Creates the file if missing, or truncates an existing file to zero length. All errors are
     * swallowed.
     */
    public synchronized static void touch(File file)
    { 
    	try
    	{
    		OutputStream out = new FileOutputStream(file);
    		if (out != null) 
    		{
    			out.close(); 
    		}
    	}
    	catch (Exception e)
    	{
    		
    	}
    }
    
    public static void copyFolder(final Path source, final Path target, CopyOption... options)
    		throws IOException 
    {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() 
        {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException 
            {
                // The relative path is converted to a string before resolving, so source and
                // target may belong to different filesystem providers.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException 
            {
                // Without REPLACE_EXISTING in options, an existing target file throws and aborts
                // the walk.
                Files.copy(file, target.resolve(source.relativize(file).toString()), options);
                return FileVisitResult.CONTINUE;
            }
        });
    }

}
