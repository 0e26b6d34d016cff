/*
 * Wrapper whose reports list of diFile entries starts out empty.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class diFileList {
	public diFileList() {}
	public List<diFile> reports = new ArrayList<diFile>();
}
