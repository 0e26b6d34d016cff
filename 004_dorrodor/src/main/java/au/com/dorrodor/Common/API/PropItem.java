package au.com.dorrodor.Common.API;

/**
 * One configuration property in the application configuration response.
 */
public class PropItem {
	/**
	 * Name is the property key; Value is its configured value.
	 */
	public String Name;
	public String Value;
}
