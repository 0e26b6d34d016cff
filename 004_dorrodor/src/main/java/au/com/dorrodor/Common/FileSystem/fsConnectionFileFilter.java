/*
 * Filters files by an optional case-insensitive regex on the filename. It also carries extra
 * listing settings: a server listing mask, an output filename mask, and API header strings for
 * normal and ack calls. Callers set the regex through setSourceFileMask before accept runs. The
 * other values are only stored and returned.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a class that filters files from a specified data source via a filemask
 */
public class fsConnectionFileFilter implements fsConnectionFileFilterInt
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFileFilter.class);
	
	// The filemask used for the server directory listing
	private String itsServerDirectoryListingFileMask;
	// The filemask for output filenames
	private String itsOutputFilenameMask;
	// API header variables
	private String itsAPIHeaderValues;
	private String itsAckAPIHeaderValues;
	
	/**
	 * Null means no regex filter, so accept lets every file through.
	 */
	private Pattern itsSourceFilenameRegex;
	
	@Override
	public String getServerDirectoryListingFileMask() {
		return itsServerDirectoryListingFileMask;
	}
	
	public void setServerDirectoryListingFileMask(String theServerDirectoryListingFileMask) {
		itsServerDirectoryListingFileMask = theServerDirectoryListingFileMask;
	}
	
	@Override
	public String getOutputFilenameMask() {
		return itsOutputFilenameMask;
	}
	
	public void setOutputFilenameMask(String theOutputFilenameMask) {
		itsOutputFilenameMask = theOutputFilenameMask;
	}
	
	@Override
	public boolean accept(fsFileInfo theFile)
	{
		boolean result = true;
		
		// Additional validation - case-insensitive regex match on the filename
		if (itsSourceFilenameRegex != null) {
			Matcher match = itsSourceFilenameRegex.matcher(theFile.getFilename());
			// matches() needs the whole name to fit: "inv_.*\.xml" accepts "INV_7.XML" but rejects
			// "inv_7.xml.bak".
			result = match.matches();
			if (!result) {
				Util_Logger.debug(logger, "Rejected input file [" + theFile.getFilename() + "] due to filemask mismatch");
			}
		}
		
		return result;
	}
	
	@Override
	public String getAPIHeaderValues() {
		return itsAPIHeaderValues;
	}
	
	public void setAPIHeaderValues(String theApiHeaderValues) {
		itsAPIHeaderValues = theApiHeaderValues;
	}
	
	@Override
	public String getAckAPIHeaderValues() {
		return itsAckAPIHeaderValues;
	}
	
	public void setAckAPIHeaderValues(String theAckAPIHeaderValues) {
		itsAckAPIHeaderValues = theAckAPIHeaderValues;
	}
	
	public void setSourceFileMask(String theSourceFileMask) {
		// A blank mask clears the filter. A non-blank mask must be a valid regex, or
		// Pattern.compile throws PatternSyntaxException.
		if (!Util.isBlank(theSourceFileMask)) {
			itsSourceFilenameRegex = Pattern.compile(theSourceFileMask, Pattern.CASE_INSENSITIVE);
		}
		else {
			itsSourceFilenameRegex = null;
		}
	}

}
