package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
* This class implements a zip translator, which zips the specified file.
* Compression type defaults to Zip.
*/
public class pdrFileTranslationZip extends pdrFileTranslationBase
    implements pdrFileTranslationInt
{
    // The known parameters
    private static final String PARAM_COMPRESSION_TYPE = "type";
    
    /**
    * Default constructor for this class, sets the short-name to ZIP
    */
    public pdrFileTranslationZip()
    {
        super("ZIP");
        // Specify the parameter specifications
        super.registerParam("t", PARAM_COMPRESSION_TYPE, false, "The compression type. Valid values are zip (default), 7z and tgz");
    }

    /**
     * Method to indicate whether this translator instance will compress the specified file, or whether it should be passed through to another translator.
     * Any files that do not have a zip file extension are accepted.
     * To prevent a problem, we also exclude the compression file extensions of 7Z, GZ and TGZ, even if
     * for some reason they are not 'compressed'
     *
     * @param theFile the file to examine
     */
    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {
        // Accept any file that does not have the standard zip extensions.
        return !(theFile.getFilename().toUpperCase().endsWith(".ZIP") || theFile.getFilename().toUpperCase().endsWith(".7Z") || theFile.getFilename().toUpperCase().endsWith(".GZ") || theFile.getFilename().toUpperCase().endsWith(".TGZ"));
    }

    /** 
     * This method zips the uncompressed file specified using the ZipUtilities class.
     * This method creates all the required file details to make the zip file
     * accessible via the file cache. They zip file is just a new file to the system.
     *
     * @param theFile the file to translate
     * @param theWorkingDirectory the working directory where the file is, and should be written
     * @param theThreadId the number of the processing thread
     * @return list of translated file(s)
     * @exception Exception if there is an error zipping the file
     */
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId)
        throws java.lang.Exception
    {
        // Create the new list
        List<fsFileInfo> list = new ArrayList<>();

        // Distintuish between the compression types
        String ctype = Util.isBlank(super.getParam(PARAM_COMPRESSION_TYPE),"zip");
        // The type is used as given for the extension; only GZ is compared without regard to case.
        String nFile = theWorkingDirectory + "/" + theFile.getFilename();
        // Substitute a zip extension for that of the source file.
        String zfname = theFile.getName() + "." + ctype; 
        // For GZ the full filename is kept, so a.csv gives a.csv.gz; other types replace the
        // extension, so a.csv gives a.zip.
        if(ctype.equalsIgnoreCase("GZ"))
        {
            // Create a real Gzip file extension, with the standard double extension
            zfname = theFile.getFilename() + "." + ctype; 
        }

        // Create the zip files and add it to the batch
        String zFile = theWorkingDirectory + "/" + zfname; 
        // The result carries a compressed extension, so a later ZIP translator passes it through
        // rather than compressing it twice.
        ZipUtilities.zip(zFile, nFile, true);

        // Adjust the file details
        fsFileInfo fi = new fsFileInfo(theFile);
        fi.setDirectory(theWorkingDirectory);
        fi.setFilename(zfname);
        long s = new File(zFile).length();
        fi.setSize(s);
        list.add(fi);

        return list;
    }       
}
