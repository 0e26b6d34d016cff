package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Java.Util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A FilenameFilter that accepts the names matching one wildcard mask, e.g. "*.log".
 */
public class FilenameFilterMask implements FilenameFilter
{
	private String itsMask;

	public FilenameFilterMask(String theMask)
	{
		itsMask = theMask;
	}

	@Override
	public boolean accept(File theDir, String theName)
	{
		// Mask and name go to wildCardMatch unchanged, unlike FileMaskSpecification, which
		// upper-cases both.
		return Util.wildCardMatch(itsMask, theName);
	}
}
