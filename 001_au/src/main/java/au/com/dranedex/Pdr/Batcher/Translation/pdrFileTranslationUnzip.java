package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class implements an unzip filetranslator, which extracts
* a compressed file.
* This translator is special, in that that it can return multiple
* file names.
*/
public class pdrFileTranslationUnzip extends pdrFileTranslationBase
     implements pdrFileTranslationInt
{
    /** The class logger */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationUnzip.class);
    
    /**
    * Default constructor for this class, sets the short-name to UNZIP
    */
    public pdrFileTranslationUnzip()
    {
        // No parameters are registered, so this translator takes no options.
        super("UNZIP");
    }

    /**
     * Method to indicate whether this translator instance will decompress the specified file, or whether it should be passed through to another translator.
     * Any files with the standard zip extensions are decompressed by this translator.
     *
     * @param theFile the file to examine
     */
    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {
        // Accept any file with the standard zip extensions.      
        return theFile.getFilename().toUpperCase().endsWith(".ZIP") || theFile.getFilename().toUpperCase().endsWith(".7Z") || theFile.getFilename().toUpperCase().endsWith(".GZ") || theFile.getFilename().toUpperCase().endsWith(".TGZ");
    }

    /**
    * This method unzips the file specified using the ZipUtilities class.
    * This method creates all the required file details to make the files accessible via the
    * file cache.
    *
    * @param theFile the file to translate
    * @param theWorkingDirectory the working directory where the file is, and should be written
    * @param theThreadId the number of the processing thread
    * @return list of translated file(s)
    * @exception Exception if there is an error unzipping and deleting the zip file
    */
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId)
        throws java.lang.Exception
    {
        // Create the new list
        List<fsFileInfo> list = new ArrayList<>();

        // Add a separate fsFileInfo reference, based on the source file, for each extracted file.
        for(String f:ZipUtilities.unzip(theWorkingDirectory + "/" + theFile.getFilename(),true,theWorkingDirectory))
        {
            // Adjust the file details
            fsFileInfo fi = new fsFileInfo(theFile);
            // Each extracted file inherits the archive's metadata and gets its own name and size;
            // the archive itself is not returned.
            fi.setDirectory(theWorkingDirectory);
            // Extracted files are listed by name only, so any subdirectory in the archive is lost
            // from the directory set above.
            File iF = new File(f);
            fi.setFilename(iF.getName());
            fi.setSize(iF.length());
            
            list.add(fi);
        }       
        
        // An archive with no entries yields an empty list, which drops it from later translators.
        return list;
    }       
}
