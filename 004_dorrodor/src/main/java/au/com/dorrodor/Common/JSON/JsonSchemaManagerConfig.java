/*
 * Holds the list of schema sets; XStream reads it under the element name JsonSchemaConfig.
 */
package au.com.dorrodor.Common.JSON;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("JsonSchemaConfig")
public class JsonSchemaManagerConfig
{
	public List<JsonSchemaConfig> Config = new ArrayList<JsonSchemaConfig>();
}
