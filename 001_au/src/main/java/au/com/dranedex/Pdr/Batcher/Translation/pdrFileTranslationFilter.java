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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps or drops lines that match a literal or regex find value. Only lines within the from/to
 * line range are tested, and lines outside the range are always kept.
 */
public class pdrFileTranslationFilter extends pdrFileTranslationBase
                                      implements pdrFileTranslationInt {
    private static Logger  logger = LoggerFactory.getLogger(pdrFileTranslationFilter.class);
	    	
	private static final String PARAM_FIND = "find";	
	private static final String PARAM_REGEX = "regex";	
	private static final String PARAM_FILTER_TYPE = "filter";	
	private static final String PARAM_FROM_LINE = "from_line";	
	private static final String PARAM_TO_LINE = "to_line";	
	private static final String PARAM_CASE_SENSITIVE = "case_sensitive";	
	    

	/**
	 * A default constructor for the class.
	 * 
	 */
	public pdrFileTranslationFilter() {
		super("FILTER");
		
		super.registerParam("f", PARAM_FIND, true, "The text or regular expression to find");
		super.registerOption("r", PARAM_REGEX, "Whether the find text is a REGEX");
		// This is registered as mandatory, so the "If omitted assumes include" default below only
		// applies when parsing was skipped.
		super.registerParam("ft", PARAM_FILTER_TYPE, true, "The filter type (include or exclude). If omitted assumes include");
		super.registerParam("fl", PARAM_FROM_LINE, false, "Only replace text occuring on or after this line in the file. If omitted assumes start of file");
		super.registerParam("t", PARAM_TO_LINE, false, "Only replace text occuring on or before this line in the file. If omitted assumes end of file");
		super.registerParam("cs", PARAM_CASE_SENSITIVE, false, "Whether the text search should be case sensitive. Default is N");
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
    	// Only "Y", in any case, turns case sensitivity on. Blank or any other value leaves it
    	// off.
    	boolean caseSensitive = Util.isBlank(getParam(PARAM_CASE_SENSITIVE), "N").equalsIgnoreCase("Y");
    	
    	String find = getParam(PARAM_FIND);
    	// Any value other than "include", in any case, means exclude.
    	boolean include = Util.isBlank(getParam(PARAM_FILTER_TYPE), "include").equalsIgnoreCase("include");

    	String strFromLine = getParam(PARAM_FROM_LINE);
    	// A non-numeric from_line or to_line throws NumberFormatException here.
    	Long fromLine = Util.isBlank(strFromLine) ? null : Long.valueOf(strFromLine);
    	
    	String strToLine = getParam(PARAM_TO_LINE);
    	Long toLine = Util.isBlank(strToLine) ? null : Long.valueOf(strToLine);

    	boolean regex = hasParam(PARAM_REGEX);
    	
    	if (Util.isBlank(find)) {
    		Util_Logger.warning(logger, "Missing parameter " + PARAM_FIND + " in " + getId() + " translator, ignoring action");
            wReturn.add(theFile);
    	} else {
    		String srcFile = theWorkingDirectory + "/" + theFile.getFilename();
    		String tmpFile = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
    		String lowerFind = caseSensitive ? find : find.toLowerCase();
    		Pattern pattern = null;
    		if (regex) {
    			// For case-insensitive search the regex is compiled with case-insensitive flags.
    			pattern = caseSensitive ? Pattern.compile(find) : Pattern.compile(find, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    		}
    		long lineNum = 0; 
    		
    		String line = "";
    		boolean includedLine = false;
    		try (	BufferedWriter writer = Files.newBufferedWriter(Paths.get(tmpFile));) {
    			try (	BufferedReader reader = new BufferedReader(new FileReader(srcFile)); ) {
    				while ((line = reader.readLine()) != null) {
    					lineNum++;

    					boolean include2 = true;
    					// Both ends of the range are inclusive, and line numbers start at 1.
    					if (	(fromLine == null || lineNum >= fromLine) &&
    							(toLine == null || lineNum <= toLine) ) {
    						// Check whether the line matches the filter
    				    	String searchLine = caseSensitive ? line : line.toLowerCase();
    						boolean wMatched = false;
    						if (regex) {
    							wMatched = pattern.matcher(line).find();
    						} else {
    							wMatched = (searchLine.indexOf(lowerFind) >= 0);
    						}
    						if (!include) {
    							// Exclude mode inverts the match, so a line that matches is
    							// dropped.
    							wMatched = !wMatched;
    						}
    						include2 = wMatched;
    					}
    					if (include2) {
    						// A separator is written only before each kept line after the first,
    						// so the output has no trailing newline.
    						if (includedLine) {
        						writer.newLine();	
        					}
        					writer.write(line);
        					includedLine = true;
        				}
    				}
    				reader.close();
    				writer.flush();
    				writer.close();
    			} catch (Exception e) {
    				// An error is only logged, and the partial temp file still replaces the source
    				// below.
    				Util_Logger.error(logger, "Error processing string replace translation: " + e.getMessage(), e);
    			}
    		}
    		if (theFile.getModifiedDate() != null) {
    			// Keep the last modified timestamp.
    			new File(tmpFile).setLastModified(theFile.getModifiedDate().getTime());
    		}
    		// The filtered temp file replaces the source under the same name.
    		FileUtilities.renameFile(tmpFile, srcFile);
    		fsFileInfo tmp = new fsFileInfo(theFile);
    		tmp.setDirectory(theWorkingDirectory);
    		tmp.setSize(new File(srcFile).length());
            wReturn.add(tmp);
    	}
		return wReturn;
	}
	
	
}
