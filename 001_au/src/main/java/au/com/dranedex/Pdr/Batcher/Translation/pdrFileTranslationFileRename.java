package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renames the file in the working directory. The name comes from a token pattern, optionally
 * followed by regex replacements.
 */
public class pdrFileTranslationFileRename extends pdrFileTranslationBase
                                          implements pdrFileTranslationInt {
    private static Logger  logger = LoggerFactory.getLogger(pdrFileTranslationFileRename.class);
	    	
	private static final String PARAM_NAME = "name";	
	private static final String PARAM_REPLACE = "replace";	
	    

	/**
	 * A default constructor for the class.
	 * 
	 */
	public pdrFileTranslationFileRename() {
		super("RENAME");
		
		super.registerParam("n", PARAM_NAME, true, "The new filename specification");
		// The replace values are read in pairs: a regex, then its replacement. For example "-r x y
		// a b" replaces x with y, then a with b.
		super.registerParamList("r", PARAM_REPLACE, false, "The regex expression to search for and to replace with as a pair of parameters. Multiple criteria as additional pairs of parameters");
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
		return true;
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
    	String search = getParam(PARAM_NAME);
		String[] replace = getParamList(PARAM_REPLACE);
    	

    	// This cannot happen once parseParams has succeeded, because name is required. The guard
    	// only covers a translator that was never parsed.
    	if (Util.isBlank(search)) {
    		Util_Logger.warning(logger, "Missing parameter " + PARAM_NAME + " in " + getId() + " translator, ignoring action");
            wReturn.add(theFile);
    	} else {
        	// The file info is copied rather than changed, as the interface contract requires.
        	fsFileInfo wNewFile = new fsFileInfo(theFile);
        	wNewFile.setDirectory(theWorkingDirectory);
        	
        	String filename = FileNameTokenResolver.process(search, theFile);
        	if (replace != null) {
        		// The pairs are applied in order, so a later pair sees the output of the earlier
        		// ones. An odd count makes the last pair index past the end and throw.
        		for (int i = 0; i < replace.length; i = i + 2) {
        			// The replacement follows String.replaceAll rules, so "$1" refers to a capture
        			// group.
        			filename = filename.replaceAll(replace[i], replace[i+1]);
        		}
        	}
			FileUtilities.renameFile(wNewFile.getDirectory() + "/" + wNewFile.getFilename(), 
			                         wNewFile.getDirectory() + "/" + filename);
			wNewFile.setFilename(filename);
						
			// Return the new file.
            wReturn.add(wNewFile);
    	}
		return wReturn;
	}
	
	
}
