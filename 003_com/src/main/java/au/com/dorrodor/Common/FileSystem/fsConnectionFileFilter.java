package au.com.dorrodor.Common.FileSystem;

/**
 * fsConnectionFileFilter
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
public class fsConnectionFileFilter implements fsConnectionFileFilterInt 
{
	/** Mask used to filter filenames returned in the directory listing from the server */
	private String itsServerDirectoryListingFileMask;
	
	/** Mask used to generate the name of the output flat file.  This mask can contain sequence numbers */
	private String itsOutputFilenameMask;

	/** Any headers that need to be sent to the server on a rest call **/
	private String itsAPIHeaderValues;
	
	/**
     * Get the mask to use
     * @return Filter mask
     */
	@Override
	public String getServerDirectoryListingFileMask() 
	{
		// May be null if the setter was never called; callers get the value exactly as set.
		return itsServerDirectoryListingFileMask;
	}

	/**
     * Set the mask to use during the directory listing
     */
	public void setServerDirectoryListingFileMask(String theServerDirectoryListingFileMask) 
	{
		itsServerDirectoryListingFileMask = theServerDirectoryListingFileMask;
	}

	/**
     * Get the mask to use for the output filename
     * @return Output filename mask
     */
	@Override
	public String getOutputFilenameMask() 
	{
		return itsOutputFilenameMask;
	}

	/**
     * Set the mask to use for the output filename
     */
	public void setOutputFilenameMask(String theOutputFilenameMask) 
	{
		itsOutputFilenameMask = theOutputFilenameMask;
	}
	
	/**
     * Method called by the user to check if a file should be returned
     * @params theFile File that was found
     * @return True if the file should be used
     */
	@Override
	public boolean accept(fsFileInfo theFile) 
    {
		// Every file is accepted; any narrowing by mask has to happen where
		// getServerDirectoryListingFileMask is read, not here.
		return true;
    }

	/**
	 * Null unless setAPIHeaderValues was called; the string is passed through unparsed.
	 */
	@Override
	public String getAPIHeaderValues() {
		return itsAPIHeaderValues;
	}

	/**
	 * The parameter shadows the field name, so the this. qualifier is what makes the assignment
	 * reach the field.
	 */
	public void setAPIHeaderValues(String itsAPIHeaderValues) {
		this.itsAPIHeaderValues = itsAPIHeaderValues;
	}
}
