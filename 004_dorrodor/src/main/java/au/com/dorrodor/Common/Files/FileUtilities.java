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

/******************************************************************************
 * Utilities for common File Handling
 *
 ******************************************************************************/

public class FileUtilities 
{
    private static Logger logger = LoggerFactory.getLogger(FileUtilities.class);

    private static final int BYTE_BUFFER_SIZE = 10240;
    private static final int OPERATION_RETRY_ATTEMPTS = 3;
    private static final int OPERATION_RETRY_WAIT = 1000;

    /**
     *  Deletes all files below a folder, descending into children folders.
     *  The folders themselves are kept.
     *
     *  @param  theFile File to delete, can also be a folder.
     *  @param  theFileFilter filter to control which files and folders are visited. 
     *          Only files and folders matching the filter will be processed.
     *  @return true if all matching files were processed without error, false otherwise
     **/
    public static boolean deleteRecursive(File theFile, FilenameFilter theFileFilter) throws FileNotFoundException
    {
        // Only the top-level call can throw here. Children come from listFiles, so they exist at
        // the time they are listed.
        if(!theFile.exists()) {
            throw new FileNotFoundException(theFile.getAbsolutePath());
        }
        
        boolean ret = true;

        if (theFile.isDirectory())
        {
            // The filter also applies to subfolders, so folders that do not match are not
            // descended into.
            File[] fl = theFile.listFiles(theFileFilter);

            if			(fl != null)
            {
                for (File f : fl )
                {
                    boolean result = deleteRecursive(f, theFileFilter);
                    ret = ret && result;
                }
            }
        }
        else
        {
            try
            {
                deleteFile(theFile);
            }
             catch (Exception e)
            {
                // A failed file makes the result false, but deletion of the remaining files
                // continues.
                ret = false;
            }
        }

        return ret;
    }

    public static boolean deleteRecursive(String theFilename, FilenameFilter theFileFilter) throws FileNotFoundException
    {
        File f = new File(theFilename);
        return deleteRecursive(f,theFileFilter);
    }


    /**
     *  Determine if a file exists.
     *
     *  @param  theFile File to be checked.
     *  @return true if the file exists, false otherwise
     **/
    public static boolean fileExists(String theFile) throws java.io.IOException
    {
        return Files.exists(Paths.get(theFile));
    }

    public static boolean fileExists(File theFile) throws java.io.IOException
    {
        return Files.exists(Paths.get(theFile.getPath()));
    }


    /**
     *  Delete a file. A check is made to see if the file exists first, if this is 
     *  the case up to 3 attempts will be made to delete the file - 1000 ms between retries. 
     *  Will throw an exception if the last attempt fails with an error.
     *
     *  @param  f File to delete
     *  @return true if the file is deleted or did not exist, false otherwise
     *  @throws IOException if the file cannot be deleted
     *
     **/
    public static boolean deleteFile(Path f) throws IOException
    {
        int  attempts = 0;
        // A file that does not exist counts as deleted.
        boolean deleted = true;

        // Check if the file exists before trying to delete.
        if (Files.exists(f)) {

            //Assume file hasn't been deleted if it exists
            deleted=false;
            
            //Loop to try to delete file
            while (deleted == false && attempts < OPERATION_RETRY_ATTEMPTS) {
                try {
                    attempts++;
                    // Returns false if the file vanished between the exists check and this call.
                    // That causes a retry, and on the next loop deleteIfExists still returns
                    // false.
                    deleted = Files.deleteIfExists(f);
    
                    if(!deleted) {
                        try {
                            Thread.sleep(OPERATION_RETRY_WAIT);
                        }
                        catch (Exception e)
                        {
                            //Sleep interrupted
                        }
                    }  
                } catch (Exception e) {
                    
                    if(attempts < OPERATION_RETRY_ATTEMPTS) {
                        try {
                            Thread.sleep(OPERATION_RETRY_WAIT);
                        }
                        catch (Exception e2)
                        {
                            //Sleep interrupted
                        }
                    }
                    else {
                        // The exception from the third failed attempt is thrown. Earlier attempts
                        // wait 1000 ms before retrying.
                        throw e;
                    }
                }
            }
        }

        return deleted;
    }
    
    public static boolean deleteFile(File theFile) throws IOException
    {
        if(theFile !=null){
            return deleteFile(Paths.get(theFile.getPath()));
        }
        else {
            return false;
        }
    }
    
    public static boolean deleteFile(String theFile) throws IOException
    {
        return deleteFile(Paths.get(theFile));
    }

    public static boolean deleteFile(fsFileInfo theFile) throws IOException
    {
        return deleteFile(Paths.get(theFile.getDirectory(), theFile.getFilename()));
    }

    
    /**
     *  Rename a file. 3 attempts will be made to rename the file - 1000 ms between retries
     *  if unsuccessful. An exception will be thrown if all retries are used up
     *
     *  @param  theSourceFilename Current filename
     *  @param  theTargetFilename New filename
     *  @throws IOException if the file cannot be renamed
     *
     **/
    public static void renameFile(String theSourceFilename, String theTargetFilename) throws IOException
    {
        Path source = Paths.get(theSourceFilename);
        Path target = Paths.get(theTargetFilename);
        // An existing target is overwritten.
        CopyOption[] options = { StandardCopyOption.REPLACE_EXISTING };
        int  attempts = 0;
        boolean done = false;

        //Loop to try to move file
        while (!done)
        {
            try
            {
                attempts++;
                Files.move(source, target, options);
                done = true;
            }
            catch (Exception e)
            {
                if(attempts < OPERATION_RETRY_ATTEMPTS) {
                    try {
                        Thread.sleep(OPERATION_RETRY_WAIT);
                    }
                    catch (Exception e2)
                    {
                        //Sleep interrupted
                    }
                }
                else {
                    throw e;
                }
            }
        }
    }

    /**
     *  Rename a file. 3 attempts will be made to rename the file - 1000 ms between retries
     *  if unsuccessful. An exception will be thrown if all retries are used up
     *
     *  @param  theFromFile Current file
     *  @param  theToFile New filename
     *  @throws IOException if the file cannot be renamed
     *
     **/
    
     public static void renameFile(File theFromFile, File theToFile) throws IOException
     {
        renameFile(theFromFile.getPath(), theToFile.getPath());
     }    
    
    /**
     *  Copy a file to a different name. 3 attempts will be made to copy the file - 1000 ms between retries
     *  if unsuccessful. An exception will be thrown if all retries are used up
     *
     *  @param  src - the source file to be copied.
     *  @param  dest - the file to be copied to.
     *
     **/
    public static void copy(File src, File dest) throws IOException
    {
        Path source = Paths.get(src.getPath());
        Path target = Paths.get(dest.getPath());
        CopyOption[] options = { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES };
        int  attempts = 0;
        boolean done = false;

        //Loop to try to copy file
        while (!done)
        {
            try
            {
                attempts++;
                Files.copy(source, target, options);
                done = true;
            }
            catch (Exception e)
            {
                if(attempts < OPERATION_RETRY_ATTEMPTS) {
                    try {
                        Thread.sleep(OPERATION_RETRY_WAIT);
                    }
                    catch (Exception e2)
                    {
                        //Sleep interrupted
                    }
                }
                else {
                    throw e;
                }
            }
        }
    }

    
    /**
    *  Copy a file to a different name using file channels. 
    *
    *  @param  src - the source file channel to be copied.
    *  @param  dest - the file channel to be copied to.
    *
    **/
    public static void copyFileChannels(FileChannel src, FileChannel dest) throws IOException
    {
        long size = src.size();
        long position = 0;
        while (position < size) 
        {
            // Copies at most 10240 bytes per call and advances by the count transferred. If the
            // source is shorter than size() reported, this can loop without end.
            position += dest.transferFrom(src, position, size - position > BYTE_BUFFER_SIZE ? BYTE_BUFFER_SIZE : size - position);
       }
    }
    
    
    
    /**
     *  Archive a file, creating the specified archive directory if needed 
     *  and moving the file to that directory.
     *
     *  @param  theFilename File to archive
     *  @param  theArchiveDir Directory to move the file to, will be created if
     *          it does not exist
     *  
     **/
    public static void archiveFile(String theFilename, 
                                   String theArchiveDir)
      throws IOException
    {
        // Archive Processed File

        File source = new File(theFilename);
        // mkdirs returns false if the folder already exists, so the message is logged only when
        // the folder is created.
        File archive = new File(theArchiveDir+File.separator);

        if(archive.mkdirs()) {
            Util_Logger.info(logger,  "Created archive folder ["+ archive.getPath()+"]");
        }
        renameFile(source, new File(archive, source.getName()) ); 
    }


    /**
    *  Determine if a file is not locked and can be used
    *
    *  @param theFileName File to check
    *  @return true if a lock could be obtained on the file, false otherwise
    **/
    public static boolean checkFileIsNotLocked(String theFileName)
    {
        boolean result = false;

        File theFile = new File(theFileName);

        // A failure to open the file, such as when it is missing or read-only, also gives false.
        try (RandomAccessFile raFile = new RandomAccessFile(theFile, "rw");
             FileChannel channel = raFile.getChannel();
             FileLock fileLock = channel.tryLock() ) {
             if ((fileLock != null) && (fileLock.isValid())) {
                result = true;
                fileLock.release();
           }
        } catch (Exception ex) {
            //Lock exception
            result = false;
        }

        return result;
    }
    
    
    /**
    *  "Touch" the specified file, which creates the file if it not exists, or rewrites if it
    * 	does exist
    *
    *  @param file
    **/
    public static synchronized void touch(File file)
    {
      try	{
        // Truncates an existing file to zero length. Errors are ignored.
        OutputStream out = new FileOutputStream(file);

        if(out != null) {
          out.close();
        }


      }
      catch (Exception e)	{
    //Can't create the file
      }
    }
        
    public static void copyFolder(Path source, Path target, CopyOption... options) throws IOException
    {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
            {
                // Relativising through toString lets source and target be on different file
                // systems.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.copy(file, target.resolve(source.relativize(file).toString()), options);
                return FileVisitResult.CONTINUE;
            }
        });
    }

}
