package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts one line of text before the given 1-based line of a text file. Line 1 puts the text
 * first in the file.
 */
public class pdrFileTranslationInsert extends pdrFileTranslationBase
                                      implements pdrFileTranslationInt {
    private static Logger  logger = LoggerFactory.getLogger(pdrFileTranslationInsert.class);
	    	
	private static final String PARAM_LINE = "line";	
	private static final String PARAM_TEXT = "text";	
	    

	/**
	 * A default constructor for the class.
	 * 
	 */
	public pdrFileTranslationInsert() {
		super("INSERT");
		
		super.registerParam("l", PARAM_LINE, true, "Line number of the source file");
		super.registerParam("t", PARAM_TEXT, true, "The text to insert");
	}

	
	/********************************************************************************************
     * This operation tests whether the translator should be applied to a file or not.
	 * 
     * @param theFile
     *            The name or pattern of the file.                   

     * @return Whether to apply translator to the file.
	 ********************************************************************************************/
	@Override
	public boolean acceptFile(fsFileInfo theFile) {
		return isTextFile(theFile);
	}

	
	/********************************************************************************************
     * This operation applies the translation to a file.
     *
     * @param theFile
     *            The name or pattern of the file to translate. This should not be the full
     *             path, just the name.
     *                   
     * @param theWorkingDirectory
     *            The directory to carry out the translation in.
     *            
     * @param theThreadId
     *            The ID of the current thread. Allows for file names to be unique for each 
     *            thread.

     * @return A list of files after the translation has been applied. The path of each file
     *            will be given as an absolute path. The file instances must be created by the 
     *            translator, not just changed. This is needed to ensure that files are not
     *            removed by another process. For example, an archival process could be
     *            attempting to remove files from the unprocessed directory at the same time as
     *            a translation process is running that has identified a file as old. When the 
     *            translation process creates its own copy of the file info, the archival
     *            process can detect if the file has been changed and accidentally not remove
     *            it.
	 * @throws Exception
	 ********************************************************************************************/
	@Override
	public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
    	List<fsFileInfo> wReturn = new ArrayList<fsFileInfo>();
       	
    	Long line = null;
    	String strLine = getParam(PARAM_LINE);
    	try {
        	// A value that cannot be parsed falls back to line 1, as the log message says, rather
        	// than failing.
        	line = Util.isBlank(strLine) ? null : Long.valueOf(strLine);
    	} catch (Exception e) {
    		Util_Logger.warning(logger, "Invalid line parameter (" + strLine + "), assuming +1");
    		line = Long.valueOf(1);
    	}
    	
    	String text = getParam(PARAM_TEXT);
    	
    	
    	
    	if (	Util.isBlank(text) ||
    			line == null) {
    		Util_Logger.warning(logger, "Missing parameters " + PARAM_LINE + " and " + PARAM_TEXT + " in " + getId() + " translator, ignoring action");
            wReturn.add(theFile);
    	} else {
    		String srcFile = theWorkingDirectory + "/" + theFile.getFilename();
    		String tmpFile = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
    		long lineNum = 0; 

    		boolean inserted = false;
    		String line2 = "";
    		try (	BufferedWriter writer = Files.newBufferedWriter(Paths.get(tmpFile));) {
    			try (	BufferedReader reader = new BufferedReader(new FileReader(srcFile)); ) {
    				while ((line2 = reader.readLine()) != null) {
    					lineNum++;

    					// The inserted flag makes sure the text is written only once.
    					if (	!inserted &&
    							lineNum == line) {
    						// Time to insert the text.
    						writer.write(text);
    						writer.newLine();
    						inserted = true;
    					}
    					// Write out the original line
   						writer.write(line2);
   						// Every line, the last one included, ends with newLine, so the output
   						// always ends with a line separator.
   						writer.newLine();
    				}
    				reader.close();
    				writer.flush();
    				writer.close();
    			} catch (Exception e) {
    				Util_Logger.error(logger, "Error processing insert translation: " + e.getMessage(), e);
    			}
    		}
    		// A line number past the end of the file, or zero or less, leaves the file with its
    		// content unchanged and only logs a warning.
    		if (!inserted) {
    			// The source file did not have enough lines
    			Util_Logger.warning(logger, "Reached end of file " + theFile.getFilename() +
    					                    " [lines = " + lineNum + "] before INSERT translator specified at line " + line);
    		}
    		// The temp file gets the source's modified time, so later age checks see the original
    		// timestamp.
    		if (theFile.getModifiedDate() != null) {
    			// Keep the last modified timestamp.
    			new File(tmpFile).setLastModified(theFile.getModifiedDate().getTime());
    		}
    		FileUtilities.renameFile(tmpFile, srcFile);
    		fsFileInfo tmp = new fsFileInfo(theFile);
    		tmp.setDirectory(theWorkingDirectory);
    		tmp.setSize(new File(srcFile).length());
            wReturn.add(tmp);
    	}
		return wReturn;
	}
	
}
