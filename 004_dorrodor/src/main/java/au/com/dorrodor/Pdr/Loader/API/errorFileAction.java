/*
 * Plain data holder for a time range together with a file id and a file mask.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.Date;

class errorFileAction {
	public Date FromDateTime;
	public Date ToDateTime;
	public String FileId;
	public String FileMask;
}
