/*
 * Checked exception type whose only content is the message passed in.
 */
package au.com.dorrodor.Common.FileSystem;

public class TooManyRequestsException extends Exception {

	private static final long serialVersionUID = 20260622170600L;

	public TooManyRequestsException(String message) {
		super(message);
	}
	
}
