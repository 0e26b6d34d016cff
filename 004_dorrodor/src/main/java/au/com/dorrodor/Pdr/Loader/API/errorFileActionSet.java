/*
 * Wrapper for a list of errorFileAction entries; the list starts null.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.List;

class errorFileActionSet {
	public List<errorFileAction> list;
}
