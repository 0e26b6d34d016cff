package au.com.dorrodor.Common.API;

import java.util.ArrayList;
import java.util.List;

/**
 * The application configuration response: a list of properties.
 */
public class PropItemCollection {
	/**
	 * Starts empty, so an empty configuration gives an empty list.
	 */
	public List<PropItem> properties = new ArrayList<PropItem>();
}
