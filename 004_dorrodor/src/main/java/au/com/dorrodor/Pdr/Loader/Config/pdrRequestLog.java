/*
 * Plain public-field record of one request log entry: identifier, file name, type, status and
 * error text.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import java.util.Date;

public class pdrRequestLog
{

	public long pdrRequestId;
	public String Filename;
	public String RequestType;
	public Date RequestDate;
	public String Status;
	public Date StatusDate;
	public String ErrorMessage;

}
