/*
 * Plain field holder for a name, source, default value and value.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

class aliasVariable
{
	public String Name;
	public String Source;
	public String DefaultValue;
	public String Value;
}
