/*
 * Adapts java.io.FileFilter to an fsConnectionFileFilterInt. Each File is turned into an
 * fsFileInfo with its directory, name, size, modified date and file or directory type. That
 * fsFileInfo is then passed to the wrapped filter's accept.
 */
package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class fsConnectionLocalFilter implements FileFilter {

	private fsConnectionFileFilterInt itsMask;
	
	public fsConnectionLocalFilter(fsConnectionFileFilterInt theFileFilter) {
		itsMask = theFileFilter;
	}
	
	@Override
	@SuppressFBWarnings(value="DM_STRING_CTOR", justification="Avoid holding object references")
	public boolean accept(File theFile) {
		
		// Without a wrapped filter, every file is accepted.
		if (itsMask == null) return true;
		
		// Add the file details
		fsFileInfo sourceFile = new fsFileInfo();
		sourceFile.setDirectory(new String(theFile.getParent()));
		sourceFile.setFilename(new String(theFile.getName()));
		sourceFile.setSize(theFile.length());
		// lastModified returns 0 when the time is unavailable, which gives the epoch date.
		sourceFile.setModifiedDate(new Date(theFile.lastModified()), true);
		if (theFile.isDirectory()) {
			sourceFile.setFileType(fsFileTypeEnum.DIRECTORY);
		}
		else {
			sourceFile.setFileType(fsFileTypeEnum.FILE);
		}
		
		// Apply the fsConnectionFileFilterInt
		return itsMask.accept(sourceFile);
		
	}

}
