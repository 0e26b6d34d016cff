package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.google.gson.JsonObject;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON transform manager that is namespace aware. This manager caches the
 * JSON transforms loaded from the configured files.
 */
public class JsonTransformManager
{
	private static Logger logger = LoggerFactory.getLogger(JsonTransformManager.class);

	private JsonTransformManager()
	{
	}

	private static class SingletonHolder
	{
		private static JsonTransformManager instance = new JsonTransformManager();
	}

	public static JsonTransformManager getInstance()
	{
		return SingletonHolder.instance;
	}

	/**
	 * Replaced whole by each configure call; while it is null, getTransform finds nothing and
	 * throws.
	 */
	private JsonTransformConfig itsConfig;

	/**
	 * Every file is loaded before itsConfig is assigned, so an exception from any file leaves the
	 * previous configuration in place.
	 */
	public void configure(JsonTransformConfigFile theConfigFiles) throws Exception
	{
		JsonTransformConfig config = new JsonTransformConfig();

		for (String file : theConfigFiles.Config)
		{
			JsonTransformConfigNamespace transformNS = loadTransformConfigFromFile(file);
			config.Transforms.add(transformNS);
		}

		itsConfig = config;
	}

	/**
	 * Parses the XML file, then requires each transform to have a non-blank Id and Json and throws
	 * otherwise. It parses the JSON, marks the root with __Id, walks the tree and keeps the result
	 * in JsonObj. A blank path returns null.
	 */
	private static JsonTransformConfigNamespace loadTransformConfigFromFile(String theConfigFile) throws Exception
	{
		JsonTransformConfigNamespace resultNS = null;

		if (!Util.isBlank(theConfigFile))
		{
			XStream converter = XmlUtilities.getConverter();
			converter.processAnnotations(JsonTransformConfigSpec.class);
			converter.processAnnotations(JsonTransformConfigNamespace.class);
			resultNS = (JsonTransformConfigNamespace)converter.fromXML(new File(theConfigFile));

			if (resultNS != null)
			{
				if (resultNS.Transforms != null)
				{
					Util_Logger.info(logger, "Loaded " + resultNS.Transforms.size() + " JSON transforms from " + theConfigFile);

					for (JsonTransformConfigSpec spec : resultNS.Transforms)
					{
						if (Util.isBlank(spec.Id))
						{
							throw new Exception("Missing Id attribute in JSON transforn definition file " + theConfigFile);
						}
						else if (Util.isBlank(spec.Json))
						{
							throw new Exception("Missing JSON attribute in JSON transforn definition file " + theConfigFile);
						}
						else
						{
							JsonObject jobj = JsonUtilities.getJsonObjectFromString(spec.Json);

							JsonUtilities ju = new JsonUtilities();
							jobj.addProperty("__Id", "$"); // Special pseude element for the root
							ju.walkJsonDocumentTree(jobj, null, jobj, false);

							spec.JsonObj = jobj;
						}
					}
				}
			}
		}

		return resultNS;
	}

	/**
	 * The property name is the prefix plus _json_transform_config, so the prefix hub reads
	 * hub_json_transform_config. Its value is split on commas and blank items are skipped.
	 */
	public static JsonTransformConfigFile loadConfigFromProperties(Properties p, String thePrefix) throws Exception
	{
		JsonTransformConfigFile config = new JsonTransformConfigFile();

		// Example: hub_json_transform_config=$../Config/JSON/GINSclient_v3.xml, $../Config/JSON/GINSclient_V2.xml

		String hub_json_transform_config = p.getProperty(thePrefix + "_json_transform_config");
		if (!Util.isBlank(hub_json_transform_config))
		{
			String[] files = Util.getColumns(hub_json_transform_config, ',');
			if (files != null)
			{
				for (String file : files)
				{
					if (!Util.isBlank(file))
					{
						config.Config.add(file);
					}
				}
			}
		}

		return config;
	}

	/**
	 * A blank scope or a blank namespace matches every namespace, and Ids are compared ignoring
	 * case. The break leaves only the inner loop, so a match in a later namespace replaces an
	 * earlier one. If two unnamed files both define Id A, the second file's transform is returned.
	 */
	public JsonObject getTransform(String theScope, String theId) throws Exception
	{
		JsonObject result = null;
		JsonTransformConfigSpec match = null;

		if (itsConfig != null)
		{
			if (itsConfig.Transforms != null)
			{
				for (JsonTransformConfigNamespace configNS : itsConfig.Transforms)
				{
					boolean scopeCheck = true;
					if (!Util.isBlank(theScope) && !Util.isBlank(configNS.Namespace))
					{
						scopeCheck = theScope.equalsIgnoreCase(configNS.Namespace);
					}

					if (scopeCheck)
					{
						for (JsonTransformConfigSpec configSpec : configNS.Transforms)
						{
							if (configSpec.Id.equalsIgnoreCase(theId))
							{
								match = configSpec;
								break;
							}
						}
					}
				}
			}
		}

		if (match != null)
		{
			result = match.JsonObj;
		}
		else
		{
			throw new Exception("Unable to find JSON transform with namespace [" + theScope + "] and Id [" + theId + "]");
		}

		return result;
	}
}
