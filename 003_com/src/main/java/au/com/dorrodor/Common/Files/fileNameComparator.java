package au.com.dorrodor.Common.Files;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Java files comparator
 */
@SuppressWarnings("unchecked")
class fileNameComparator implements Comparator,Serializable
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
			// Sort by file name
			iResult = f1.getName().compareTo(f2.getName());
		}
		
		return iResult;
	}

}
