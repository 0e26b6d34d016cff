package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.List;

/**
 * The contract every translator meets. The factory creates an instance, parseParams receives its
 * options, acceptFile filters the candidate files, and translateFile produces new file info
 * objects.
 */
public interface pdrFileTranslationInt {

	/********************************************************************************************
     * Return the ID of the translator.
	 * 
	 * @return The translator ID.
	 ********************************************************************************************/
	public String getId();
	
	/********************************************************************************************
     * Set the parameters for the translator.
	 * 
     * @param theParams
     *            The parameters for the translator.      
	 ********************************************************************************************/
	public void parseParams(String[] theParams) throws Exception;

	/********************************************************************************************
     * This operation tests whether the translator should be applied to a file or not.
	 * 
     * @param theFile
     *            The name or pattern of the file.      

     * @return Whether to apply translator to the file.
	 ********************************************************************************************/
	public boolean acceptFile(fsFileInfo theFile);
	
	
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
     *            
     * @return A list of files after the translation has been applied. The path of each file
     *            will be given as an absolute path. The file instances must be created by the 
     *            translator, not just changed. This is needed to ensure that files are not
     *            removed by another process. For example, an archival process could be
     *            attempting to remove files from the unprocessed directory at the same time as
     *            a translation process is running that has identified a file as old. When the 
     *            translation process creates its own copy of the file info, the archival
     *            process can detect if the file has been changed and accidentally not remove
     *            it.
     *
	 * @throws Exception 
	 ********************************************************************************************/
	public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception;


	/********************************************************************************************
     * Set the data source for the translator.
     *
     * @param theDataSourceId the name of the data source.
     ********************************************************************************************/
    public void setDataSourceId(String theDataSourceId);	
}
