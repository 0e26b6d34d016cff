/*
 * Checked exception thrown by the validators when a request parameter is missing or invalid.
 */
package au.com.dorrodor.Common.Web;

public class WebParamException extends Exception {	
	private static final long serialVersionUID = 20250323135640L;

	public WebParamException(String message) {
		super(message);
	}
		
}
