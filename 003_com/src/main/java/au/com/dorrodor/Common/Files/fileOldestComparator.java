package au.com.dorrodor.Common.Files;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Java files comparator
 */
@SuppressWarnings("unchecked")
class fileOldestComparator implements Comparator,Serializable
{
	public int compare(Object o1, Object o2) 
	{
		int iResult = 0;
		File f1 = (File)o1;
		File f2 = (File)o2;
		
		// Force folders to be listed last
		iResult = new Boolean(f1.isDirectory()).compareTo(f2.isDirectory());
		
		if ( iResult == 0) 
		{
			// Sort by last modified date,then by file name
			iResult = new Long(f1.lastModified()).compareTo(f2.lastModified());
			
			if (iResult == 0)
			{
				// If we got this far, then lets sort alphabetically
                iResult = f1.getName().compareTo(f2.getName());
			}
		}
		
		return iResult;
	}
		
}
