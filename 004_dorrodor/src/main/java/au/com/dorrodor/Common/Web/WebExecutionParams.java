package au.com.dorrodor.Common.Web;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of matching a request against a handler method: whether it matches, and the
 * parameter values taken from the request and the URL path.
 */
public class WebExecutionParams {
	public boolean Matches;
	/**
	 * Params starts empty and is never null, so values can be added to it directly.
	 */
	public Map<String, String> Params = new HashMap<String, String>();
}
