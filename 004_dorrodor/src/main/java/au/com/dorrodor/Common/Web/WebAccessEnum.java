package au.com.dorrodor.Common.Web;

/**
 * Whether a host entry of the web server allows or denies access.
 */
public enum WebAccessEnum {
	/**
	 * These names appear in the XStream host entries, so renaming a value stops existing
	 * configurations from loading.
	 */
	ALLOW,
	DENY
}
