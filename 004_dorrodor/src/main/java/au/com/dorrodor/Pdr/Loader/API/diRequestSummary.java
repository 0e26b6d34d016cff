/*
 * Holder for the range from StartDate to EndDate. It keeps a list of group names and a Data list
 * of diRequestStatus entries; Data starts empty and groupList starts null.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class diRequestSummary {
	public Date StartDate;
	public Date EndDate;
	public List<String> groupList;
	public List<diRequestStatus> Data = new ArrayList<diRequestStatus>();
}
