package au.com.dorrodor.Common.Web;

/**
 * Web exceptions include an HTTP return code
 *
 */
public class WebException extends Exception {

	/**
	 * Serial version ID
	 */
	private static final long serialVersionUID = 20250522135640L;

	/** The return code */
	public int returnCode;
	
	/**
	 * Exception with HTTP return code
	 * 
	 * @param theReturnCode		HTTP return code
	 * @param theMessage	Message
	 */
	public WebException(int theReturnCode, String theMessage) {
		super(theMessage);
		// returnCode is a public field, so callers may read or change it after construction.
		this.returnCode = theReturnCode;
	} // WebException
	
	/**
	 * Exception with HTTP return code
	 * 
	 * @param rc		HTTP response code
	 * @param theMessage	Message
	 */
	public WebException(WebResponseCodeEnum rc, String theMessage) {
		super(theMessage);
		// The numeric code is taken from the enum at construction.
		this.returnCode = rc.getValue();
	} // WebException
	
} // WebException
