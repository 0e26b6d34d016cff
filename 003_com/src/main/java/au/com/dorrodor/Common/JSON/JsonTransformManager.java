/*
 * Loads JSON transform definitions from an XML file and serves them by Id and optional scope
 * through one lazily created shared instance. Creating the instance sets process-wide JsonPath
 * defaults to Gson providers. loadTransformConfig reads the file with XStream, checks each entry,
 * parses its Json text and tags the tree with element ids. getTransform then picks among the
 * entries held in itsTransforms, so it returns null until a load with a non-blank config path has
 * completed.
 */
package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.google.gson.JsonObject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.GsonJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ----------------------------------------
// singleton manager class for the json transform definitions

public class JsonTransformManager {

	private static Logger logger = LoggerFactory.getLogger(JsonTransformManager.class);
	private Transforms itsTransforms = null;

	// ----------------------------------------
	// singleton
	//
	private JsonTransformManager() {
		// These defaults are global to JsonPath, so JsonPath.read elsewhere returns Gson elements
		// such as the JsonArray that JsonUtilities expects; the empty option set keeps JsonPath's
		// default behaviour.
		Configuration.setDefaults(new Configuration.Defaults() {

			private final JsonProvider jsonProvider = new GsonJsonProvider();
			private final MappingProvider mappingProvider = new GsonMappingProvider();

			public JsonProvider jsonProvider() {
				return jsonProvider;
			}

			public MappingProvider mappingProvider() {
				return mappingProvider;
			}

			public Set<Option> options() {
				return EnumSet.noneOf(Option.class);
			}
		});
	}

	private static class SingletonHolder {
		/**
		 * The holder class is initialised on the first getInstance call, and JVM class
		 * initialisation makes that creation happen once.
		 */
		private static JsonTransformManager instance = new JsonTransformManager();
	}

	public static JsonTransformManager getInstance() {
		return SingletonHolder.instance;
	}

	// ----------------------------------------
	// Return the location of the transform config file
	//
	public String getConfigFile() {
		// An empty default means a missing setting makes loadTransformConfig a no-op.
		return FilesystemManager.getInstance().getConfig("json_transform_config", "");

	}

	// ----------------------------------------
	// method to load the transform configuration file
	//
	public void loadTransformConfig() throws Exception {

		String aConfigFile = getConfigFile();

		if (!Util.isBlank(aConfigFile)) {
			XStream aXStream = XmlUtilities.getConverter();
			aXStream.processAnnotations(Transform.class);
			aXStream.processAnnotations(Transforms.class);

			File aXmlFile = new File(aConfigFile);
			// The new set is assigned before validation, so an exception from a later entry leaves
			// a partly processed set in place.
			itsTransforms = (Transforms) aXStream.fromXML(aXmlFile);

			if (itsTransforms != null && itsTransforms.Transforms != null) {
				Util_Logger.info(logger, "Loaded " + itsTransforms.Transforms.size() + " JSON transforms from " + aConfigFile);

				for (Transform aTransform : itsTransforms.Transforms) {
					if (Util.isBlank(aTransform.Id)) {
						throw new Exception("Missing Id attribute in JSON transforn definition file " + aConfigFile);
					}

					if (Util.isBlank(aTransform.Json)) {
						throw new Exception("Missing JSON attribute in JSON transforn definition file " + aConfigFile);
					}

					// convert the individual Json transforms to a json object

					JsonObject aJsonObj = JsonUtilities.getJsonObjectFromString(aTransform.Json);

					// build side load of transform json object tree

					JsonUtilities itsJsonUtilities = new JsonUtilities();
					// walkJsonDocumentTree reads the parent's id, so the root needs "$"; nested
					// objects then get ids such as "$.a" or "$.items[0]", and no ancestry is
					// recorded.
					aJsonObj.addProperty(JsonUtilities.JSON_ELEMENT_ID, "$");
					itsJsonUtilities.walkJsonDocumentTree(aJsonObj, null, aJsonObj, false);

					aTransform.JsonObj = aJsonObj;
				}
			}
		}

	}

	// ----------------------------------------
	// method to return the specified json transform
	//
	public JsonObject getTransform(String theScope, String theId) {

		JsonObject aJsonObj = null;

		Transform aTransform = null;

		if (itsTransforms != null && itsTransforms.Transforms != null) {
			for (Transform aTx : itsTransforms.Transforms) {
				// Ids match ignoring case. With entries (A, no scope) and (A, "web"), scope "web"
				// returns the second and a blank scope returns the first; among several scoped
				// matches the last wins.
				if (aTx.Id.equalsIgnoreCase(theId)) {
					if (aTransform == null) {
						// grab first matching Id with any scope
						aTransform = aTx;
					} else {
						// grab the one with and matching scope
						if (!Util.isBlank(theScope) && Util.noNull(aTx.Scope).equalsIgnoreCase(theScope)) {
							aTransform = aTx;
						}
					}
				}
			}
		}

		if (aTransform != null) {
			// The cached object itself is returned, so changes made by a caller are seen by later
			// callers.
			aJsonObj = aTransform.JsonObj;
		} else {
			Util_Logger.debug(logger, "unable to find JSON transform with specification Id [" + theId + "] and Scope [" + theScope + "]");
		}

		return aJsonObj;
	}

}
