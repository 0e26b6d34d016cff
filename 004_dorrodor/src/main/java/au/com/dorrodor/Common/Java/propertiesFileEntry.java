package au.com.dorrodor.Common.Java;

/**
 * One update for propertiesFileUpdater: the property to set, its new value (blank writes the
 * property as a comment) and, for a new property, the property it is written after.
 */
public class propertiesFileEntry {
	/**
	 * FoundEntry is never cleared here, so reusing an entry needs it reset to false.
	 */
	public String	Name;
	public String	Value;
	public String	InsertAfter;
	/** Set by propertiesFileUpdater once the entry has been written. */
	public boolean	FoundEntry = false;
}
