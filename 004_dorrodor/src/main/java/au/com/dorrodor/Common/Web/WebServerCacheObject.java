package au.com.dorrodor.Common.Web;

/**
 * A cached web document: its content, file path and the file time it was read at.
 */
public class WebServerCacheObject {
	public byte[] Data;
	public String Filename;
	public long Timestamp;
}
