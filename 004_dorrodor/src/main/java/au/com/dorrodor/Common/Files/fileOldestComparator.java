package au.com.dorrodor.Common.Files;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Implements a simple file comparator that compares based on date sorting ascending
 */
class fileOldestComparator implements Comparator<File>, Serializable
{
	/**
	 * Serialization UID definition
	 */
	private static final long serialVersionUID = 20250323130020L;

	/**
	 * Returns the result of comparing two files
	 * Files will be listed before folders
	 * Items of the same kind are compared based on date ascending, then by name
	 */
	@Override
	public int compare(File file1, File file2)
	{
		int result = 0;

		// Folder compare part 1
		result = Boolean.valueOf(file1.isDirectory()).compareTo(file2.isDirectory());

		if (result == 0)
		{
			// Date compare part 2
			long timestamp1 = file1.lastModified();
			long timestamp2 = file2.lastModified();

			// Return oldest file first
			result = Long.compare(timestamp1, timestamp2);

			// The name tie-break keeps the ordering consistent when two items share a timestamp.
			if (result == 0)
			{
				// Name compare part 3
				String filename1 = file1.getName();
				String filename2 = file2.getName();

				result = filename1.compareTo(filename2);
			}
		}

		return result;
	}
}
