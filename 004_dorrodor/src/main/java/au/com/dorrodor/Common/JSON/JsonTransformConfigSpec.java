/*
 * One Transform element, with its Id attribute and JSON text; JsonObj holds the parsed tree, which
 * is filled in after loading.
 */
package au.com.dorrodor.Common.JSON;

import com.google.gson.JsonObject;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("Transform")
public class JsonTransformConfigSpec
{
	@XStreamAsAttribute
	public String Id;
	public String Json;
	
	public JsonObject JsonObj;
}
