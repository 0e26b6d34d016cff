/*
 * A name and value pair of public strings, one entry in a configuration list.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
class ConfigItem {
	public String Name;
	public String Value;
}
