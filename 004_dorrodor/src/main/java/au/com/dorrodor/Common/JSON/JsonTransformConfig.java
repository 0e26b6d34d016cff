package au.com.dorrodor.Common.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON transform storage that is namespace aware.
 */
public class JsonTransformConfig
{
	/**
	 * Holds one entry per loaded transform file, each with its own namespace.
	 */
	public List<JsonTransformConfigNamespace> Transforms = new ArrayList<JsonTransformConfigNamespace>();
}
