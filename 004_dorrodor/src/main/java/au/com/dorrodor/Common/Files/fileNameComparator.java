package au.com.dorrodor.Common.Files;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Implements a simple file comparator sort by name
 */
class fileNameComparator implements Comparator<File>, Serializable
{
	/**
	 * UID for serialization
	 */
	private static final long serialVersionUID = 20250323130013L;

	/**
	 * Compare two file items & sort by name
	 * Files will be listed before directories
	 */
	@Override
	public int compare(File file1, File file2)
	{
		int result = 0;

		// Folder compare part 1
		result = Boolean.valueOf(file1.isDirectory()).compareTo(file2.isDirectory());

		if (result == 0)
		{
			// Name compare part 2
			String filename1 = file1.getName();
			String filename2 = file2.getName();

			// Case-sensitive comparison, so uppercase names sort before lowercase ones.
			result = filename1.compareTo(filename2);
		}

		return result;
	}
}
