package au.com.dorrodor.Common.FileSystem;

/**
 * fsConnectionFileFilterInt
 * 
 * File filter that can be used to filter files that are 
 * retrieved from the source server. The filter mask is
 * a pattern that will be applied to the filenames.
 * The wildcards '?' and '*' are supported. '?' will match
 * any one character. '*' will match any number of any
 * characters. Other characters will match the same
 * character in the filename.
 * 
 */
public interface fsConnectionFileFilterInt 
{
	/**
     * Get the mask to use
     * @return Filter mask
     */
	public String getServerDirectoryListingFileMask();

	/**
     * Method called by the user to check if a file should be returned
     * @params theFile File that was found
     * @return True if the file should be used
     */
    public boolean accept(fsFileInfo theFile);

    /**
     * Get the filename mask to use for the output
     * @return Filename mask
     */
    public String getOutputFilenameMask();

	/**
	 * For rest calls, get the values to include as web headers, if any
	 * @return Header values
	 */
    public String getAPIHeaderValues();
}
