/*
 * Request groups for one RequestDate, held in a string-keyed map that starts out empty.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class diRequestStatus {
	public Date RequestDate;
	public Map<String, diRequestReq> RequestGroups = new HashMap<String, diRequestReq>();
}
