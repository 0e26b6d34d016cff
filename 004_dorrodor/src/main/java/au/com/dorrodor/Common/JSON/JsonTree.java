package au.com.dorrodor.Common.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Parent links of the objects of a JSON document, as indexed by
 * JsonUtilities.walkJsonDocumentTree. Nodes are known by their __Id, so the links survive
 * changes to the node contents.
 */
public class JsonTree
{
	private Map<String, JsonObject> itsParents = new HashMap<String, JsonObject>();

	/**
	 * @param theNode the node, already carrying its __Id
	 * @param theName the member name (or name[index]) of the node under its parent
	 * @param theParent the parent node
	 */
	public void addNode(JsonObject theNode, String theName, JsonObject theParent)
	{
		String id = getId(theNode);
		// A node without a usable __Id is not recorded, so getParent later returns null for it.
		// Adding the same __Id again replaces its parent.
		if (id != null)
		{
			itsParents.put(id, theParent);
		}
	}

	/**
	 * @return the parent node, or null for the root or a node that is not in the tree
	 */
	public JsonObject getParent(JsonObject theNode)
	{
		String id = getId(theNode);
		return (id == null) ? null : itsParents.get(id);
	}

	private static String getId(JsonObject theNode)
	{
		JsonElement id = (theNode == null) ? null : theNode.get(JsonUtilities.JSON_ELEMENT_ID);
		// A missing or non-primitive __Id counts as no id.
		return (id == null || !id.isJsonPrimitive()) ? null : id.getAsString();
	}
}
