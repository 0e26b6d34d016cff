/*
 * Plain data for a transform step, nested through fieldset, via and forEach; it has no behaviour
 * of its own.
 */
package au.com.dorrodor.Common.JSON;

import java.util.List;

public class JsonTransformSpec
{
	public String from;
	public String to;
	public boolean includeParentFields;
	public boolean includeAllFields;
	public boolean uniqueRecords;
	public boolean makeArray;
	public List<JsonTransformSpec> fieldset;
	public JsonTransformSpecVia via;
	public JsonTransformSpec forEach;
	public String dynamic;

	public String jsonpath;
}
