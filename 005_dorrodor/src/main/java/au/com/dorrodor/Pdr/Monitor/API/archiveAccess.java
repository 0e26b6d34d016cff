package au.com.dorrodor.Pdr.Monitor.API;

/**
 * <p>
 * This class holds the PDR Monitor archive access details (token and filename)
 * </p>
 *
 */

class archiveAccess {
	/**
	 * Fields are public so serialisation can read them directly.
	 */
	public String token;
	public String filename;
}
