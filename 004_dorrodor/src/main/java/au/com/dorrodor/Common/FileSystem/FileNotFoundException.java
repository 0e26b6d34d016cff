/*
 * Checked exception that carries only the message given for a missing file.
 */
package au.com.dorrodor.Common.FileSystem;

public class FileNotFoundException extends Exception {
	
	private static final long serialVersionUID = 20260430122400L;

	public FileNotFoundException(String message) {
		super(message);
	}

}
