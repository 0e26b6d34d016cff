package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class implements a 'tail' translation, which removes lines from
* the beginning of a text file.
* The processor accepts only text files.
*/
public class pdrFileTranslationTail extends pdrFileTranslationBase
     implements pdrFileTranslationInt
{
    /** The class logger */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationTail.class);

    // The known parameters
    private static final String PARAM_LINE = "line";
    

    /**
    * Default constructor.
    *
    * Constructs this instance setting the tail specific short name and parameters
    */
    public pdrFileTranslationTail()
    {
        // A line parameter of N keeps line N and everything after it, with lines counted from 1.
        super("TAIL");
        // Specify the parameter specifications
        super.registerParam("l", PARAM_LINE, true, "Line number of the source file");
    }

    /**
     * Method to indicate whether this translator instance will process the specified file, or whether it should be passed through to another translator.
     * We therefore only accept only text files.
     *
     * @param theFile the file to examine
     */
    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {
        // Only accept text files
        return isTextFile(theFile);
    }

    /** 
     * This method performs the 'tail' translation, meaning that the lines of an
     * operating system file before the line number specified as a parameter to
     * this translation are removed. A negative line number counts back from the
     * end of the file.
     *
     * @param theFile the file to translate
     * @param theWorkingDirectory the working directory where the file is, and should be written
     * @param theThreadId the number of the processing thread
     * @return list of translated file(s)
     * @exception Exception if there is an error writing the translated file to disk
    */
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId)
        throws java.lang.Exception
    {
        List<fsFileInfo> list = new ArrayList<>();

        // Parse the line parameter
        Long ln = null;
        String lns = super.getParam(PARAM_LINE);
        try
        {
            // A non-numeric value is logged here and then handled as missing below.
            ln = Util.isBlank(lns)?null:Long.valueOf(lns);
        }
        catch(Exception e)
        {
            Util_Logger.warning(logger,"Invalid line parameter (" + lns + ") in " + super.getId() + " translator");        
        }

        // Only do this if the line parameter is defined as a long
        if(ln == null)
        {
            Util_Logger.warning(logger,"Missing parameter " + PARAM_LINE + " in " + super.getId() + " translator, ignoring action");
            list.add(theFile);
        }
        else
        {
            String src_file = theWorkingDirectory + "/" + theFile.getFilename();
            String tmp_file = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";

            // A negative line number is relative to the end of the file
            if(ln.intValue() < 0)
            {
                long nTotal;
                // Counting reads the file with the same reader and charset as the copy below.
                try(BufferedReader cr = new BufferedReader(new FileReader(src_file)))
                {
                    nTotal = cr.lines().count();
                }
                // For example with 10 lines, -1 gives 10 so only the last line stays, and -10
                // gives 1 so the whole file stays.
                ln = nTotal + ln + 1;
            }

            // Copy the original file to the tmp file, but remove the lines before the specified line.
            long nLines = 0;
            String line = "";
            
            try(BufferedWriter bw = Files.newBufferedWriter(Paths.get(tmp_file)))
            {
                // Open the source file for reading.
                // This has resource management, so its closed automatically.
                try(BufferedReader br = new BufferedReader(new FileReader(src_file)))
                {
                    while((line = br.readLine()) != null)
                    {
                        nLines++;
                        // Kept lines start at ln, so separators go only between kept lines; ln of
                        // 0 or below keeps every line, as line 1 is then greater than ln.
                        if(nLines > ln)
                        {
                            // Write a line separator before every kept line but the first
                            bw.newLine();        
                        }

                        if(nLines >= ln)
                        {
                            // Write the modified line
                            bw.write(line);
                        }
                    }
                    // Read errors are only logged, and the tmp file still overwrites the source
                    // below.
                    br.close();
                    bw.flush();
                    bw.close();
                }
                catch(Exception e)
                {
                    Util_Logger.error(logger,"Error processing tail translation: " + e.getMessage(),e);
                }
            }

            // Retain the original filetime
            if(theFile.getModifiedDate() != null)
            {
                File nf = new File(tmp_file);
                nf.setLastModified(theFile.getModifiedDate().getTime());
            }

            // Overwrite the original file with the contents we generated above
            FileUtilities.renameFile(tmp_file, src_file);

            // Create a new file into the map
            fsFileInfo fi = new fsFileInfo(theFile);
            // Adjust the directory
            fi.setDirectory(theWorkingDirectory);
            // Adjust the filesize
            fi.setSize(new File(src_file).length());
            
            // Add the file to the file list
            list.add(fi);
        }

        return list;
    }      
}
