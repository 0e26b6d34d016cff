/*
 * Plain data holder for one request group's count together with its request dates.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.Date;

class diRequestReq {
	public Date RequestDate;
	public String ReqGroup;
	public int ReqCount;
	public Date MaxRequestDate;
}
