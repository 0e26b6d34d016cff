/*
 * Wraps a list of name and value items that starts empty rather than null.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class ConfigSet {

	List<ConfigItem> properties	=new ArrayList<ConfigItem>();
}
