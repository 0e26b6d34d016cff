package au.com.dorrodor.Common.API;

/**
 * One named value in a data source status.
 */
public class SourceItem {
	public String Name;
	public String Value;

	/**
	 * Both values are stored as given; either may be null.
	 */
	public SourceItem(String theName, String theValue) {
		Name = theName;
		Value = theValue;
	}
}
