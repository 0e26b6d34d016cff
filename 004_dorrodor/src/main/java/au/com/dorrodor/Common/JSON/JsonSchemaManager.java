/*
 * Loads JSON Schema files into validators and finds them by schema set, resource and version.
 * loadConfigFromProperties turns properties into a JsonSchemaManagerConfig, and configureSchemas
 * rebuilds the validator map from it. getValidator then fetches a validator by key, and hasConfig
 * tells whether any validator belongs to a given set. Keys come from getLookupId, and each
 * resource also gets a LATEST alias that points at its last listed version. The map lives in the
 * singleton, so every caller sees the most recent configuration.
 */
package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import dev.harrel.jsonschema.SchemaResolver;
import dev.harrel.jsonschema.Validator;
import dev.harrel.jsonschema.ValidatorFactory;
import dev.harrel.jsonschema.providers.GsonNode;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSchemaManager
{
	public static final String LATEST = "LATEST";

	private static Logger logger = LoggerFactory.getLogger(JsonSchemaManager.class);
	private Map<String, JsonValidator> validators;

	private JsonSchemaManager()
	{
		// The case-insensitive order makes MDM~HeaderMessage~V100 and mdm~headermessage~v100 the
		// same key, both for storing and for lookup.
		validators = new TreeMap<String, JsonValidator>(String.CASE_INSENSITIVE_ORDER);
	}

	private static class SingletonHolder
	{
		private static JsonSchemaManager instance = new JsonSchemaManager();
	}

	public static JsonSchemaManager getInstance()
	{
		return SingletonHolder.instance;
	}

	public void init()
	{
		validators.clear();
	}

	public void configureSchemas(JsonSchemaManagerConfig theConfig) throws ApplicationException
	{
		try
		{
			validators.clear(); // Could be being re-configured

			if (theConfig != null)
			{
				for (final JsonSchemaConfig config : theConfig.Config)
				{
					// Maps any IRI that starts with the set's BaseURL, compared ignoring case, to
					// the file in BaseCache named by the IRI's last path segment. For example, an
					// IRI ending in /HeaderMessage_V100.json is read from
					// BaseCache/HeaderMessage_V100.json. Other IRIs get an empty result, and a
					// read error becomes a RuntimeException.
					SchemaResolver resolver = new SchemaResolver()
					{
						@Override
						public Result resolve(String theIRI)
						{
							boolean useResolver = false;
							if (!Util.isBlank(config.BaseURL))
							{
								useResolver = theIRI.toLowerCase().startsWith(config.BaseURL.toLowerCase());
							}
							
							if (useResolver)
							{
								// Schemas under the base URL are loaded from the local cache folder
								int index = theIRI.lastIndexOf('/');
								String fileName = theIRI.substring(index + 1);

								Path path = Path.of(config.BaseCache, fileName);
								try
								{
									return Result.fromString(Files.readString(path));
								}
								catch (IOException ex)
								{
									throw new RuntimeException(String.format("Cannot load schema file [%s]: %s", path, ex.getMessage()));
								}
							}
							else
							{
								return Result.empty();
							}
						}
					};
					for (int i = 0; i < config.Files.size(); i++)
					{
						JsonSchemaConfig.JsonSchemaFile file = config.Files.get(i);

						Path path = Paths.get(config.BaseCache, file.File);
						String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);

						// A separate validator is built for each file, and registerSchema returns
						// the URI under which that schema is validated.
						GsonNode.Factory factory = new GsonNode.Factory();

						// The Gson JsonNode factory plus the schema resolver functions allows
						// validations to succeed across schema with cross references
						Validator validator = new ValidatorFactory().withJsonNodeFactory(factory).withSchemaResolver(resolver).createValidator();

						URI uri = validator.registerSchema(json);
						JsonValidator jsonValidator = new JsonValidator(config.Id, uri, validator, file.File);
						
						String lookupId = getLookupId(config.Id, file.Resource, file.Version);
						validators.put(lookupId, jsonValidator);
						
						// The LATEST alias goes to the last entry in each run of the same
						// resource. With entries V100 then V110 for HeaderMessage, LATEST points
						// at V110. This works only because loadConfigFromProperties adds entries
						// in sorted key order, which keeps each resource's versions together.
						if (i == (config.Files.size() - 1) || !config.Files.get(i + 1).Resource.equals(file.Resource))
						{
							// Last one configured updates the latest/default reference
							String latestId = getLookupId(config.Id, file.Resource, LATEST);
							validators.put(latestId, jsonValidator);
						}
					}
					
					Util_Logger.info(logger, "Successfully loaded JSON schema [%s] with [%d] versions", config.Id, config.Files.size());
				}
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Failed to load JSON schemas: %s", e.getMessage());
		}
	}

	/**
	 * Builds keys of the form config~resource~version, for example MDM~HeaderMessage~V100.
	 */
	private String getLookupId(String theConfig, String theResource, String theVersion)
	{
		return theConfig + "~" + theResource + "~" + Util.isBlank(theVersion, LATEST);
	}
	
	public JsonValidator getValidator(String theConfig, String theResource)
	{
		return getValidator(theConfig, theResource, LATEST);
	}

	public JsonValidator getValidator(String theConfig, String theResource, String theVersion)
	{
		String keyString = getLookupId(theConfig, theResource, theVersion);
		// Returns null when no validator was registered under the key.
		return this.validators.get(keyString);
	}
	
	public static JsonSchemaManagerConfig loadConfigFromProperties(Properties p)
	{
		JsonSchemaManagerConfig config = new JsonSchemaManagerConfig();

		// Example: json_schema_configurations=MDM

		String json_schema_configurations = p.getProperty("json_schema_configurations");
		if (!Util.isBlank(json_schema_configurations))
		{
			String[] ids = Util.getColumns(json_schema_configurations, ',');
			if (ids != null)
			{
				for (String id : ids)
				{
					if (!Util.isBlank(id))
					{
						JsonSchemaConfig ss = new JsonSchemaConfig();
						ss.Id = id;

						// Example: json_schema_MDM_base_cache=$APP_INSTALL/Config/Schemas/MDM
						ss.BaseCache = p.getProperty("json_schema_" + id + "_base_cache");
						ss.BaseURL = p.getProperty("json_schema_" + id + "_base_url");

						// Sorting the keys fixes the order in which files are added, which the
						// LATEST alias in configureSchemas depends on.
						List<String> keys = new ArrayList<String>(p.stringPropertyNames());
						Collections.sort(keys);

						for (String key : keys)
						{
							// Example: json_schema_MDM_HeaderMessage_V100_schema=HeaderMessage_V100.json
							// Example: json_schema_MDM_HeaderMessage_V100_schema=HeaderMessage_V100L.json

							// Staging Legacy files
							// Example: json_schema_MDM_V100_error_schema=GenericResults_V100.json
							// Example: json_schema_MDM_V100_response_schema=GenericResults_V100.json

							// Localization Legacy files
							// Example: json_schema_MDM_V100_error_schema=GenericResults_V100L.json
							// Example: json_schema_MDM_V100_response_schema=GenericResults_V100L.json

							if (key.startsWith("json_schema_" + id + "_") && key.endsWith("_schema"))
							{
								// The fixed indices assume that neither the id nor the resource
								// contains an underscore. For
								// json_schema_MDM_HeaderMessage_V100_schema this gives resource
								// HeaderMessage and version V100. For
								// json_schema_MDM_V100_error_schema it gives resource V100 and
								// version error.
								List<String> parts = Util.getList(key, '_');
								String resource = parts.get(3);
								String version = parts.get(4);

								String fileName = p.getProperty(key);
								Util_Logger.debug(logger, "Detected schema [" + fileName + "]");
								
								ss.addSchemaFile(resource, version, fileName);
							}
						}
						config.Config.add(ss);
					}
				}
			}
		}

		return config;
	}
	
	/**
	 * Scans every validator, aliases included, for one whose set id matches, ignoring case.
	 */
	public boolean hasConfig(String theSchemaConfig)
	{
		boolean hasConfig = false;
		
		if (validators != null)
		{
			for (JsonValidator jv : validators.values())
			{
				if (jv.id.equalsIgnoreCase(theSchemaConfig))
				{
					hasConfig = true;
					break;
				}
			}
		}
		
		return hasConfig;
	}
}
