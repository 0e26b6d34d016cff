/*
 * Wraps the list of latest data results returned in one response.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class LatestDataStatus {

	List<LatestData>	LatestData=new ArrayList<LatestData>();
}
