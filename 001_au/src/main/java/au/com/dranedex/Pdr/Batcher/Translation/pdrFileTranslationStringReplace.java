package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class implements a translator that replaces text in written in a text file
* specified by line number or regular expression, with other text.
* The processor accepts only text files.
*/
public class pdrFileTranslationStringReplace extends pdrFileTranslationBase
     implements pdrFileTranslationInt
{
    /** The class logger */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationStringReplace.class);

    // The known parameters
    private static final String PARAM_FIND = "find";
    /**
     * Replace is a regex replacement string, so '$' and '\' in it refer to groups or escapes.
     */
    private static final String PARAM_REPLACE = "replace";
    /**
     * Line numbers are 1-based and both bounds are inclusive; for example from 3 to 5 changes
     * lines 3, 4 and 5 only.
     */
    private static final String PARAM_FROM_LINE = "from_line";
    private static final String PARAM_TO_LINE = "to_line";
    private static final String PARAM_CASE_SENSITIVE = "case_sensitive";
    

    /**
    * Default constructor.
    *
    * Constructs this instance setting the string replace specific short name and parameters
    */
    public pdrFileTranslationStringReplace()
    {
        super("REPLACE");
        // Specify the parameter specifications
        super.registerParam("f", PARAM_FIND, true, "The text to find, can be a regular expression");
        super.registerParam("r", PARAM_REPLACE, true, "The text to substitute");
        super.registerParam("fl", PARAM_FROM_LINE, false, "Only replace text occuring on or after this line in the file. If omitted assumes start of file");
        super.registerParam("t", PARAM_TO_LINE, false, "Only replace text occuring on or before this line in the file. If omitted assumes end of file");
        super.registerParam("cs", PARAM_CASE_SENSITIVE, false, "Whether the text search should be case sensitive. Default is N");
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
    * This method simply replaces all occurrances if the configured 'find'
    * expression with the 'replace' text, in an operating system file.
    * The file is read line by line, and each line within the configured line
    * range is written out to a temporary file with the 'find' expression replaced.
    * The temporary file then replaces the original.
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

        // Case-insensitive unless case_sensitive is given as something other than N; the (?i)
        // prefix turns on the flag for the whole pattern.
        String find = Util.isBlank(super.getParam(PARAM_CASE_SENSITIVE),"N").equalsIgnoreCase("N")?"(?i)":"";
        // Since find always starts with (?i) or holds the text of a null parameter, the blank
        // check below never sees an empty find.
        find += super.getParam(PARAM_FIND);
        String replace = super.getParam(PARAM_REPLACE);
        Long fline = null;
        String fstr = super.getParam(PARAM_FROM_LINE);
        // A non-numeric from or to line throws NumberFormatException before any file is touched.
        fline = Util.isBlank(fstr)?null:Long.valueOf(fstr);
        Long tline = null;
        String tstr = super.getParam(PARAM_TO_LINE);
        tline = Util.isBlank(tstr)?null:Long.valueOf(tstr);

        // Only do this if the find and replace parameters are defined
        if(Util.isBlank(find) || Util.isBlank(replace))
        {
            // Ignore this request, as there is nothing to do
            Util_Logger.warning(logger,"Missing parameters " + PARAM_FIND + " and " + PARAM_REPLACE + " in " + super.getId() + " translator, ignoring action");
            list.add(theFile);
        }
        else
        {    
            String src_file = theWorkingDirectory + "/" + theFile.getFilename();
            String tmp_file = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
            long nLines = 0;
            String line = "";
            
            try(BufferedWriter bw = Files.newBufferedWriter(Paths.get(tmp_file), Charset.defaultCharset()))
            {
                // Open the source file for reading.
                try(BufferedReader br = new BufferedReader(new FileReader(src_file)))
                {
                    // readLine drops the line terminators and the final newline, and the lines are
                    // written back with platform separators.
                    while((line = br.readLine()) != null)
                    {
                        nLines++;
                        // Lines outside the range are still copied, only left unreplaced.
                        boolean doIt = true;
                        // Section the line changes into
                        if(fline != null && nLines < fline)
                        {
                            doIt = false;
                        }
                        if(tline != null && nLines > tline)
                        {
                            doIt = false;
                        }

                        // Replace, if required
                        String nline = line;
                        if(doIt)
                        {
                            nline = line.replaceAll(find,replace);
                        }
                        // Write a line separator before every line but the first
                        if(nLines > 1)
                        {
                            bw.newLine();        
                        }

                        // Write the modified line
                        bw.write(nline);
                    }
                    br.close();
                    bw.flush();
                    bw.close();
                }
                catch(Exception e)
                {
                    // A read error is only logged, so the partly written tmp file still replaces
                    // the source below.
                    Util_Logger.error(logger,"Error processing string replace translation: " + e.getMessage(),e);
                }
            }

            // Retain the original filetime
            if(theFile.getModifiedDate() != null)
            {
                File nf = new File(tmp_file);
                // The tmp file takes the source's modification time so the rename leaves the
                // original timestamp in place.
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
