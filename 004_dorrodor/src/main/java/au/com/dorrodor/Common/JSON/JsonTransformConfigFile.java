/*
 * Holds the paths of transform definition files, read by XStream from a JsonTransformConfig
 * element.
 */
package au.com.dorrodor.Common.JSON;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("JsonTransformConfig")
public class JsonTransformConfigFile
{
	public List<String> Config = new ArrayList<String>();
}
