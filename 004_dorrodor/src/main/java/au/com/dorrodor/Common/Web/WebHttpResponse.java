/*
 * Public-field holder for an HTTP reply's status code, content type, body, response headers and
 * authentication cookie; the annotation stops a static checker flagging ContentType as unread.
 */
package au.com.dorrodor.Common.Web;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "ContentType is useful meta data to retain even if not used directly right now")
public class WebHttpResponse {
	public int ReturnCode;
	public String ContentType;
	public String Body;
	public Map<String,String> responseHeaders = new HashMap<>();
	public HttpCookie AuthCookie;
}
