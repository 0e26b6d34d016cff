/*
 * The content of one transform definition file. XStream maps the Transforms root element and its
 * Namespace attribute, and places each Transform child directly into the list without a wrapper
 * element.
 */
package au.com.dorrodor.Common.JSON;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Transforms")
public class JsonTransformConfigNamespace
{
	@XStreamAsAttribute
	public String Namespace;
	@XStreamImplicit
	public List<JsonTransformConfigSpec> Transforms = new ArrayList<JsonTransformConfigSpec>();
}
