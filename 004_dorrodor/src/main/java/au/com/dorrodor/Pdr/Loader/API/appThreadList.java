/*
 * JSON wrapper for the thread entries, whose list starts out empty.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class appThreadList {
	public appThreadList() {}
	public List<appThread> threads = new ArrayList<appThread>();
}
