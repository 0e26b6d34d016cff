package au.com.dorrodor.Common.API;

import java.util.ArrayList;
import java.util.List;

/**
 * The status of one data source: a list of named values.
 */
public class SourceStatus {
	/**
	 * Starts empty; items keep the order in which they are added.
	 */
	public List<SourceItem> properties = new ArrayList<SourceItem>();
}
