/*
 * Plain field holder: name, JSON path, two existence flags, default, value, date flag.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

class jsonVariable
{
	public String Name;
	public String JsonPath;
	public boolean CheckExists;
	public boolean CheckNotExists;
	public String DefaultValue;
	public String Value;
	public boolean IsDate;
}
