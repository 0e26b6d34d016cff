/*
 * Plain field holder pairing a JSON path with an element name.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

class jsonArrayElementName
{
	public String JsonPath;
	public String ElementName;
}
