package au.com.dorrodor.Common.Application;

/**
 * The application's own failure: raised (after logging) by Util_Logger.error and passed up the calls.
 */
public class ApplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, so the underlying stack trace stays with the failure.
	 */
	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
