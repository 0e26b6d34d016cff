/*
 * Plain data holder describing one table column for exchange as JSON: its name, primary-key flag,
 * type, length and scale.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
class columnConfig {
	public String Name;
	public boolean IsPrimaryKey;
	public String Type;
	public int Length;
	public int Scale;
}
