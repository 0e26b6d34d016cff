package au.com.dorrodor.Common.Files;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Implements a simple file comparator that compares based on date sorting descending
 */
class fileNewestComparator implements Comparator<File>, Serializable
{
	/**
	 * UID for serialization
	 */
	private static final long serialVersionUID = 20250323130025L;

	/**
	 * Returns the result of comparing two given file items
	 * Files will be returned before directories
	 * Items of the same kind are ordered most recent first, then by name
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

			// The arguments are swapped to give descending order, newest first.
			result = Long.compare(timestamp2, timestamp1);

			// The name tie-break keeps the order stable when two items share a modification time.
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
