package au.com.dorrodor.Common.FileSystem;

/**
 * Interface for a data source connection filter
 */
public interface fsConnectionFileFilterInt
{
	public String getServerDirectoryListingFileMask();
	public boolean accept(fsFileInfo theFile);
	public String getOutputFilenameMask();
	public String getAPIHeaderValues();
	public String getAckAPIHeaderValues();
}
