package au.com.dranedex.Pdr.Batcher.Translation;

// Holds a named JSON path and its value
class jsonVariable {

	/**
	 * No defaults: strings are null and CheckExists is false until set.
	 */
	public String Name;
	public String JsonPath;
	public boolean CheckExists;
	public String Value;

}
