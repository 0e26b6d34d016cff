/*
 * Holds a mutable list of ConfigItem pairs that starts empty.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import java.util.ArrayList;
import java.util.List;

class ConfigSet {
    List<ConfigItem> properties = new ArrayList<ConfigItem> ();
}
