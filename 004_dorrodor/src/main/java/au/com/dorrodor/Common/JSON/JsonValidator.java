/*
 * Validates JSON text against one schema held in a json-schema Validator under a fixed URI, and
 * reports the outcome to the log and, when given, to a ValidationModuleResult. The file overload
 * only reads the file and hands its text to the string overload, so both report the same way. Each
 * schema error gives one warning and one error event; a valid payload gives one INFO event.
 */
package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEvent;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEventTypeEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleSeverityEnum;

import dev.harrel.jsonschema.Error;
import dev.harrel.jsonschema.Validator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One registered JSON schema of a schema configuration, ready to validate payloads.
 */
public class JsonValidator
{
	private static Logger logger = LoggerFactory.getLogger(JsonValidator.class);

	public String id;
	public String schemaFileName;
	/**
	 * The URI the schema is registered under in itsValidator; validate looks the schema up by it.
	 */
	private URI itsSchemaUri;
	private Validator itsValidator;

	public JsonValidator(String theId, URI theSchemaUri, Validator theValidator, String theSchemaFileName)
	{
		id = theId;
		itsSchemaUri = theSchemaUri;
		itsValidator = theValidator;
		schemaFileName = theSchemaFileName;
	}

	public boolean validate(File theFile, ValidationModuleResult theResult) throws IOException
	{
		// Files.readString decodes the whole file as UTF-8, so bytes that are not valid UTF-8
		// throw before any validation.
		return validate(Files.readString(theFile.toPath()), theResult);
	}

	/**
	 * Each schema error is added to the optional result as a SCHEMA error event; a valid payload
	 * adds one INFO event. Text that is not JSON at all throws.
	 */
	public boolean validate(String theJson, ValidationModuleResult theResult)
	{
		Validator.Result result = itsValidator.validate(itsSchemaUri, theJson);

		for (Error e : result.getErrors())
		{
			// Prefixing the instance location tells apart errors on different values of one
			// payload.
			String message = "[" + e.getInstanceLocation() + "] " + e.getError();
			Util_Logger.warning(logger, "Payload invalid against JSON schema %s: %s", schemaFileName, message);
			if (theResult != null)
			{
				theResult.addEvent(new ValidationModuleEvent("JSON_SCHEMA", "JSON_INVALID", ValidationModuleSeverityEnum.ERROR, ValidationModuleEventTypeEnum.SCHEMA, message));
			}
		}

		if (result.isValid() && theResult != null)
		{
			theResult.addEvent(new ValidationModuleEvent("JSON_SCHEMA", "JSON_VALID", ValidationModuleSeverityEnum.INFO, ValidationModuleEventTypeEnum.SCHEMA, "Payload is schema valid"));
		}

		return result.isValid();
	}
}
