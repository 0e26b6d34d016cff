/*
 * Provides Gson-based helpers for converting objects to and from JSON, reading JSON files and
 * strings, parsing and formatting date-times, reading single values by JsonPath, checking JSON
 * against a schema, and a template-driven JSON transformer. transformJson deep-copies the input
 * and stamps every nested object with __Id and __ParentId through walkJsonDocumentTree, which also
 * registers each object in the instance's itsTree. buildTransformedObject then walks the transform
 * template, copying literal keys and handing keys that start with __XFORM to buildDerivedObject.
 * Array mapping flows through getArrayElements, buildTransformedObjectArray and
 * buildTransformedObjectNode, and relative "../" paths climb itsTree. The JsonPath reads on Gson
 * JsonObject trees expect init to have installed the Gson providers first.
 */
package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.GsonJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtilities {
	public static final String FIELDSET = "fieldset";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String VIA = "via";
	public static final String FOR_EACH = "forEach";
	/**
	 * walkJsonDocumentTree writes this key as a dotted path from the root "$", for example
	 * "$.order" or "$.order.items[0]". It writes __ParentId as the id of the enclosing object.
	 */
	public static final String JSON_ELEMENT_ID = "__Id";
	public static final String JSON_PARENT_ELEMENT_ID = "__ParentId";
	/**
	 * Template keys are upper-cased before the prefix test, so "__xform1" and "__XFORM_total" both
	 * count as transform entries.
	 */
	public static final String JSON_TRANSFORM = "__XFORM";
	/**
	 * This is the variable holding the current time, which transformJson adds before the caller's
	 * variables. A dynamic "DATE:" transform formats from it.
	 */
	public static final String VARIBALE_DATE = "date";

	/**
	 * Parses a seconds-precision date-time with an optional fraction of up to eight digits. A zone
	 * id is required, such as Z or +10:00, and optional offset patterns follow it.
	 */
	private static final DateTimeFormatter jsonDateFormat = new DateTimeFormatterBuilder()
	        .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
	        .appendFraction(ChronoField.MICRO_OF_SECOND, 0, 8, true)
	        .appendZoneId()
	        .optionalStart()
	        .appendPattern("XXX")
	        .optionalEnd()
	        .optionalStart()
	        .appendPattern("X")
	        .optionalEnd()
	        .toFormatter();

	/**
	 * Formats output. A whole-second value prints with no fraction, 500 ms prints ".5", and XXX
	 * prints the offset as Z or, for example, +10:00.
	 */
	private static final DateTimeFormatter jsonDateFormatStr =  new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd'T'HH:mm:ss")
			.appendFraction(ChronoField.MICRO_OF_SECOND, 0, 8, true)
            .appendPattern("XXX")
			.toFormatter();
	
	/**
	 * A parent registry filled by walkJsonDocumentTree during transformJson. denormaliseData,
	 * buildTransformedObjectNode and resolveJsonPath read it to find an object's enclosing object.
	 */
	private static Logger logger = LoggerFactory.getLogger(JsonUtilities.class);

	private JsonTree itsTree;

	// Set up JsonPath to use GSON
	public static void init() {
		// Sets process-wide JsonPath defaults so JsonPath reads and returns Gson JsonElement
		// trees. With an empty option set, no Option flags such as SUPPRESS_EXCEPTIONS are on
		// unless a caller adds them, as getValueFromJsonPath does.
		Configuration.setDefaults(new Configuration.Defaults() {
			private final JsonProvider jsonProvider = new GsonJsonProvider();
			private final MappingProvider mappingProvider = new GsonMappingProvider();

			@Override
			public JsonProvider jsonProvider() {
				return jsonProvider;
			}

			@Override
			public MappingProvider mappingProvider() {
				return mappingProvider;
			}

			@Override
			public Set<Option> options() {
				return EnumSet.noneOf(Option.class);
			}
		});
	}
	
	public JsonUtilities() {
		itsTree = new JsonTree();
	}

	/**
	 * Builds a Gson from a fresh default JsonOptions on each call. Every fromJson overload uses
	 * it, so deserialisation always runs with default options.
	 */
	private static Gson GsonBuilder() {
		JsonOptions options = new JsonOptions();
		return options.getGson();
	}

	
	public static String toJson(Object o) {
		return toJson(o, new JsonOptions());
	}
	public static String toJson(Object o, JsonOptions options) {
		return options.getGson().toJson(o);
	}
	public static <T> String listToJson(List<T> ol) {
		return listToJson(ol, new JsonOptions());
	}

	/**
	 * The list is wrapped in a listContainer, so the output is a JSON object holding the list
	 * rather than a bare array.
	 */
	public static <T> String listToJson(List<T> ol, JsonOptions options) {
		listContainer<T> lst = new listContainer<T>();
		lst.list = ol;
		return options.getGson().toJson(lst);
	}
	
	public static <T> T fromJson(String theJsonData, Class<T> theClass) {
		return GsonBuilder().fromJson(theJsonData, theClass);
	}
	
	public static <T> T fromJson(JsonElement theJsonData, Class<T> theClass) {
		return GsonBuilder().fromJson(theJsonData, theClass);
	}

	public static <T> T fromJson(String theJsonData, Type theType) {
		return GsonBuilder().fromJson(theJsonData, theType);
	}

	public static <T> T fromJson(JsonElement theJsonData, Type theType) {
		return GsonBuilder().fromJson(theJsonData, theType);
	}

	/**
	 * Returns the member as plain text, or null if the member is absent. For {"a":"x"} this gives
	 * x, while getJsonObject gives the raw JSON text "x" with its quotes. A top-level array or
	 * primitive fails the JsonObject cast.
	 */
	public static String getJsonMember(String theJsonData, String theMemberName) {
		String jsonMember = null;
		JsonElement element = ((JsonObject) JsonParser.parseString(theJsonData)).get(theMemberName);
		if (element != null) {
			jsonMember = element.getAsString();
		}
		return jsonMember;
	}

	public static String getJsonObject(String theJsonData, String theMemberName) {
		String jsonMember = null;
		JsonElement element = ((JsonObject) JsonParser.parseString(theJsonData)).get(theMemberName);
		if (element != null) {
			jsonMember = element.toString();
		}
		return jsonMember;
	}
	

	/**
	 * skipValue consumes exactly one complete value, so input such as "{} {}" fails the
	 * END_DOCUMENT check. Malformed text raises an IOException and yields false. Closing the
	 * JsonReader also closes the supplied Reader.
	 */
	public static boolean validateJson(Reader in) {
		try (JsonReader reader = new JsonReader(in)) {
			reader.skipValue();
			return reader.peek() == JsonToken.END_DOCUMENT;
		} catch (IOException e) {
			return false;
		}
	}	
	
	public static <T> T getObjectFromFile(String theFilename, Type theType) throws Exception {
		// Files.readString decodes the whole file as UTF-8.
		String data = Files.readString(Path.of(theFilename));
		return fromJson(data, theType);
	}

	public static JsonObject getJsonObjectFromFile(String theFilename) throws Exception {

		JsonObject setting = null;
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(theFilename))) {

			JsonElement e = JsonParser.parseReader(reader);
			// A root that is an array or primitive throws ClassCastException here instead of
			// returning null.
			setting = (JsonObject) e;
		}
		return setting;
	}

	public static JsonObject getJsonObjectFromString(String theJsonPayload) throws Exception {

		JsonElement e = JsonParser.parseString(theJsonPayload);
		return (JsonObject) e;
	}

	public static JsonObject getJsonObjectFromStream(JsonReader theStream) {
		return (JsonObject) JsonParser.parseReader(theStream);
	}

	public static void writeJsonObjectToFile(JsonObject theObject, String theFilename, JsonOptions options) throws Exception {
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(theFilename))) {
			options.getGson().toJson(theObject, writer);
			writer.flush();
		}
	}

	public static String writeJsonObjectToString(JsonObject theObject, JsonOptions options) throws Exception {
		return options.getGson().toJson(theObject);
	}

	public static OffsetDateTime strToOffsetDateTime(String theValue) throws DateTimeParseException {
		// The offset comes from the parsed zone, so "...+10:00" keeps +10:00.
		return ZonedDateTime.parse(theValue, jsonDateFormat).toOffsetDateTime();
	}

	public static LocalDateTime strToDateTime(String theValue) throws DateTimeParseException {
		// The formatter still requires the zone text, but LocalDateTime keeps only the wall-clock
		// fields and drops the zone.
		return LocalDateTime.parse(theValue, jsonDateFormat);
	}
	
	public static Date strToDate(String theValue) throws DateTimeParseException {
		// The wall-clock time is placed in the system default zone, not the parsed one. On a UTC
		// host, "T12:00:00+10:00" becomes an instant of 12:00Z.
		return Date.from(strToDateTime(theValue).atZone(ZoneId.systemDefault()).toInstant());
	}
	
	public static String dateToStr(Date theDate) throws DateTimeParseException {
		// The instant is printed in the system default zone with that zone's offset.
		return ZonedDateTime.ofInstant(theDate.toInstant(), ZoneId.systemDefault()).format(jsonDateFormatStr);
	}
	
	public static String offsetDateTimeToStr(OffsetDateTime theDate) throws DateTimeParseException {
		// withZone makes the instant be shown in the system default zone. The moment stays the
		// same, but the printed offset may differ from theDate's own offset.
		return theDate.format(jsonDateFormatStr.withZone(ZoneId.systemDefault()));
	}

	/**
	 * Collects primitive fields from theSource and then from each of its ancestors up to the root,
	 * skipping indexing attributes. When a key appears at several levels, the nearest level's value
	 * is kept. Primitive fields of inObject are applied at the end and override all inherited values.
	 */
	private JsonObject denormaliseData(JsonObject inObject, JsonObject theSource) {
		JsonObject denormalisedData = new JsonObject();

		// Walk through the tree collecting primitive type nodes
		JsonObject currNode = theSource;
		while (currNode != null) {
			if (currNode.isJsonObject()) {
				for (Entry<String, JsonElement> entry : currNode.getAsJsonObject().entrySet()) {
					if (entry.getValue().isJsonPrimitive()) {
						// The walk goes upward from theSource, so the first value seen for a key
						// is the nearest ancestor's, and farther ancestors cannot replace it.
						if ((!isInternalIndexingAttribute(entry.getKey())) && !denormalisedData.has(entry.getKey())) {
							denormalisedData.add(entry.getKey(), entry.getValue());
						}
					}
				}
			}
			// The loop ends when itsTree reports no parent for the current node.
			currNode = itsTree.getParent(currNode);
		}

		// add the normal fields overwriting any inherited value if required
		for (Entry<String, JsonElement> theItem : inObject.entrySet()) {
			if (theItem.getValue().isJsonPrimitive()) {
				denormalisedData.add(theItem.getKey(), theItem.getValue());
			}
		}

		return denormalisedData;
	}

	/**
	 * Writes one mapped primitive under tt.to. Null or non-primitive values are silently skipped.
	 * The output is always a string, so a number 5 becomes "5". A failure in the via transform is
	 * logged and rethrown as IllegalArgumentException.
	 */
	private void buildTransformedObjectElement(JsonElement fldEle, JsonTransformSpec tt, JsonObject outputObject, Map<String, Object> variables) {
		
		if ((fldEle!= null) && (fldEle.isJsonPrimitive())) {
			String value = fldEle.getAsString();
				
			// Apply transformations
			if (tt.via != null) {
				try {
					value = tt.via.transformSourceValue(value, variables);
				} catch (Exception e) {
					Util_Logger.errorNoRaise(logger, e, "Invalid JSON transform: unable to transform [" + value + "] with type [" + tt.via.type + "] and soourceFormat [" + tt.via.sourceFormat + "] : " + e.getMessage());
					throw new IllegalArgumentException("Invalid JSON transform", e);
				}
			}
			
			outputObject.addProperty(tt.to, value);
		}
	}
	
	/**
	 * Resolves a forEach "from" path to the array of elements it should map. A blank path or zero
	 * matches raises IllegalArgumentException. Any other failure, including a ClassCastException
	 * when the path selects a non-array, is wrapped in IllegalArgumentException with the original
	 * as cause.
	 */
	private JsonArray getArrayElements(JsonObject sourceObject, JsonObject currNode, JsonTransformSpec forEachTransform) {
		JsonArray arrayElements = null;
		
		// Extract the elements using the JSON path in the from specification
        try {
        	if(Util.isBlank(forEachTransform.from)) {
        		throw new IllegalArgumentException("Invalid JSON transform: missing from specification in forEach transform");
        	}

        	arrayElements = resolveJsonPath(sourceObject, currNode, forEachTransform.from);
        	
        	// Fail if specified element not found
        	if (arrayElements.size() == 0) {
        		throw new IllegalArgumentException("Invalid JSON transform: unable to identify matching elements in forEach transform from [" + forEachTransform.from + "] in source JSON");
        	}
        	
        	
        	
        	
        } 
        catch (IllegalArgumentException e) {
        	// Rethrown as is so the messages above are not wrapped a second time.
        	throw e;
        }
        catch (Exception e) {
        	throw new IllegalArgumentException("Invalid JSON transform: " + e.getMessage(), e);
        }
        
        return arrayElements;
	}

	/**
	 * Matches "__Id" and "__ParentId" ignoring case.
	 */
	private boolean isInternalIndexingAttribute(String theAttributeName) {
		boolean isInternalAttribute = false;
		if(theAttributeName.equalsIgnoreCase(JSON_ELEMENT_ID)) {
			isInternalAttribute = true;
		}
		else if(theAttributeName.equalsIgnoreCase(JSON_PARENT_ELEMENT_ID)) {
			isInternalAttribute = true;
		}
		return isInternalAttribute;
	}
	
	
	/**
	 * Builds one output object for one input array element. Writes happen in a fixed order:
	 * inherited ancestor fields, then the element's own primitives, then arrays matched by a
	 * forEach, then unmapped primitives if includeAllFields is set, and finally the fieldset's
	 * forEach, dynamic and jsonpath entries. JsonObject.add replaces existing keys, so later steps
	 * override earlier ones.
	 */
	private JsonObject buildTransformedObjectNode(JsonObject sourceObject, JsonObject inNode, JsonTransformSpec at, Map<String, Object> variables) {
		JsonObject outObject = new JsonObject();
		JsonObject inputObject  = inNode.getAsJsonObject();
		
		JsonObject parentObject = itsTree.getParent(inputObject);

		// Copy inherited fields with highest precedence first so they can be overwritten
		if(at.includeParentFields) {
			// outObject is still empty here, so only the ancestors' primitives are collected,
			// starting at the parent and with the nearest ancestor winning.
			JsonObject denormalisedData = denormaliseData(outObject, parentObject);
			for (Entry<String, JsonElement> theItem : denormalisedData.entrySet()) {
				
				// See if there is a field specific transform spec for this parent field
				JsonTransformSpec fldTransform = null;
		        if(at.fieldset != null) {
		        	for (JsonTransformSpec thefldTransform : at.fieldset) {
		        		// A key is matched to the first fieldset entry whose "from" equals it
		        		// ignoring case. A matched field is written under that entry's "to" name
		        		// instead of its own.
		        		if((thefldTransform.from != null) && (thefldTransform.from.equalsIgnoreCase(theItem.getKey()))) {
		        			fldTransform = thefldTransform;
		        			break;
		        		}
		        	}
		        }
		        if (fldTransform != null ) {
		        	buildTransformedObjectElement(theItem.getValue(), fldTransform, outObject, variables);
		        }
		        else {
		        	outObject.add(theItem.getKey(), theItem.getValue());
		        }
			}
		}

		// add the normal fields overwriting any inherited value if required
		List<Entry<String, JsonElement>> elementsAdded = new ArrayList<Entry<String, JsonElement>>();
		List<JsonTransformSpec> forEachDone = new ArrayList<JsonTransformSpec>();
		for (Entry<String, JsonElement> theItem : inputObject.entrySet()) {
			if (theItem.getValue().isJsonPrimitive()) {
				if ((!isInternalIndexingAttribute(theItem.getKey()))) {
			        boolean isValueTransformed = false;
			        
			        JsonTransformSpec tt = null;
			        // See if there is a transformation for this element
			        if(at.fieldset != null) {
				        for (JsonTransformSpec thett : at.fieldset) {
				        	if((thett.from != null) && (thett.from.equalsIgnoreCase(theItem.getKey()))) {
				        		tt = thett;
				        		break;
				        	}
				        }
			        }
			        if (tt != null ) {
			        	
			        	buildTransformedObjectElement(theItem.getValue(), tt, outObject, variables);
						isValueTransformed = true;
			        }
			        
			        
			        if(!isValueTransformed) {
			        	elementsAdded.add(theItem);
			        }
				}
			}
			else if (theItem.getValue().isJsonArray()) {
				if(at.fieldset != null) {
					
					
					JsonTransformSpec fldTransform = null;
				
					for (JsonTransformSpec thett : at.fieldset) {
			        	// Only a plain member name in forEach.from can match here. Path-style
			        	// sources such as "$.x" or "../y" are left to the fieldset pass below, and
			        	// forEachDone stops that pass from mapping the same spec twice.
			        	if((thett.forEach != null) && (thett.forEach.from.equalsIgnoreCase(theItem.getKey()))) {
			        		fldTransform = thett.forEach;
			        		break;
			        	}
					}
					
					if(fldTransform != null) {
						forEachDone.add(fldTransform);
						JsonArray arrayElements = getArrayElements(sourceObject, inputObject, fldTransform);
						if(arrayElements.size() > 0) {
				    		buildTransformedObjectArray(sourceObject, arrayElements, fldTransform, outObject, variables);
						}
					}
				}

			}
		}
		
		// If there are unmapped fields include them if required
		if (at.includeAllFields) {
				
			for (Entry<String, JsonElement> theItem : elementsAdded) {
		    	outObject.add(theItem.getKey(), theItem.getValue());
			}
		}
		
		// Process elements in the field set such as derived attributes
		if(at.fieldset != null) {
			
			for (JsonTransformSpec tt : at.fieldset) {
				if(tt.forEach != null) {
					
					JsonTransformSpec forEachTransform = tt.forEach;
					// The path is resolved before the forEachDone check, so a forEach already
					// mapped above must still match at least one element or getArrayElements
					// throws.
					JsonArray arrayElements = getArrayElements(sourceObject, inputObject, forEachTransform);
					
					if(arrayElements.size() > 0 && !forEachDone.contains(forEachTransform)) {
			    		buildTransformedObjectArray(sourceObject, arrayElements, forEachTransform, outObject, variables);
					}
				}
				else if (tt.dynamic != null) {
					JsonElement derivedNode = buildDerivedObject(sourceObject,inputObject, tt, outObject, variables);
					outObject.add(tt.to, derivedNode);
				}
				else if (tt.jsonpath != null) {
					// A jsonpath entry never overwrites a key already written, for example by a
					// field mapping with the same "to".
					if(!outObject.has(tt.to)) {
						JsonElement derivedNode = resolveJsonPath(sourceObject, inputObject, tt.jsonpath);
						outObject.add(tt.to, derivedNode);
					}
				}
			}
		}
		return outObject;
	}

	/**
	 * Maps each input element through buildTransformedObjectNode; an element that is not an object
	 * fails the cast. Duplicates are compared by serialised text, so {"a":1,"b":2} and
	 * {"b":2,"a":1} both survive. If outputObject already has an array under at.to, the new
	 * elements are appended, so two forEach specs with the same "to" merge into one array.
	 */
	private void buildTransformedObjectArray(JsonObject sourceObject, JsonArray theInputElements, JsonTransformSpec at, JsonObject outputObject, Map<String, Object> variables) {

		JsonArray arrayElements = new JsonArray();
		for(JsonElement inputElement :  theInputElements) {
			arrayElements.add(buildTransformedObjectNode(sourceObject, (JsonObject) inputElement, at, variables));
		}

		// Prune duplicates if required
		if(at.uniqueRecords) {
			Map<String, JsonElement> theElemList = new HashMap<String, JsonElement>();
			JsonArray reducedArrayElements = new JsonArray();
			for(JsonElement element :  arrayElements) {	
				if(!theElemList.containsKey(element.toString())) {
					theElemList.put(element.toString(), element);
					reducedArrayElements.add(element);
				}
			}
			arrayElements = reducedArrayElements;
		}
		
		// Insert or Overwrite the elements in the array with the values extracted from the source JSON
		JsonElement existingArrayElement = outputObject.get(at.to);
		if(existingArrayElement != null) {
			existingArrayElement.getAsJsonArray().addAll(arrayElements);
		}
		else {
			outputObject.add(at.to, arrayElements);
		}
	}
	/**
	 * Strips __Id and __ParentId from an object, its nested objects and object elements of its
	 * arrays. Arrays directly inside arrays are not descended into.
	 */
	private void removeIndexingAttributes(JsonObject theJsonObject) {
	
		List<String> elementsToRemove = new ArrayList<String>();
		for (Entry<String, JsonElement> theItem : theJsonObject.entrySet()) {
			if(theItem.getValue().isJsonPrimitive()) {
				if(isInternalIndexingAttribute(theItem.getKey()) ) {
					elementsToRemove.add(theItem.getKey());
				}
			}
			else if (theItem.getValue().isJsonObject()) {
				removeIndexingAttributes(theItem.getValue().getAsJsonObject());
			}
			else if (theItem.getValue().isJsonArray()) {
				theItem.getValue().getAsJsonArray().forEach(element -> {
					if(element.isJsonObject()) {
						removeIndexingAttributes(element.getAsJsonObject());
					}
				});
			}

		}
		
		// Removal is deferred until after the entrySet loop so the map is not modified while being
		// iterated.
		for (String elementToRemove : elementsToRemove) {
			theJsonObject.remove(elementToRemove);
		}

	}
	
	
	
	/**
	 * A path starting with "$" is read from sourceObject, the indexed copy of the whole input. Any
	 * other path is read from currNode after each leading "../" moves one parent up. For example,
	 * "../../name" from $.order.items[0] climbs to $.order, then to $, and reads "name" there.
	 * Results carry the indexing attributes added by walkJsonDocumentTree.
	 */
	private <T> T resolveJsonPath(JsonObject sourceObject, JsonObject currNode, String thePath) {
		T result = null;
		
		
		if(thePath.startsWith("$")) {
			result = JsonPath.<T>read(sourceObject, thePath);
		}
		else {
			Util_Logger.debug(logger, "Evaluating relative JsonPath [%s]", thePath);
			JsonObject thePathRoot = currNode;
			while (thePath.startsWith("../")) {
				Util_Logger.debug(logger, "JsonPath is [%s] object is [%s]", thePath, thePathRoot.toString());
				thePathRoot = itsTree.getParent(thePathRoot);
				thePath = thePath.substring(3);
			}
			Util_Logger.debug(logger, "Resolved relative JsonPath is [%s] from object [%s]", thePath, thePathRoot.toString());
			result = JsonPath.<T>read(thePathRoot, thePath);
			
		}
		return result;
	}
	
	/**
	 * Computes one derived value, choosing its mode by checking forEach, then from, then dynamic.
	 * forEach mode writes its array straight into outputObject under forEach.to and returns null.
	 * The other modes return a single element and leave placing it to the caller. A missing "to"
	 * or an absent mode raises IllegalArgumentException.
	 */
	private JsonElement buildDerivedObject(JsonObject sourceObject, JsonObject thePathRoot, JsonTransformSpec ts, JsonObject outputObject, Map<String, Object> variables) {
		JsonElement outputElement = null;
		if(ts.forEach != null) {
			if (ts.forEach.to != null) {
				JsonArray arrayElements = getArrayElements(sourceObject, thePathRoot, ts.forEach);
				buildTransformedObjectArray(sourceObject, arrayElements, ts.forEach, outputObject, variables);
			}
			else {
        		throw new IllegalArgumentException("Invalid JSON transform, to property is required");
			}
		}
		else if(ts.from != null) {
			if (ts.to != null) {
				JsonElement derivedElement = resolveJsonPath(sourceObject, thePathRoot, ts.from);
				
				if (derivedElement.isJsonPrimitive()) {
					String value = derivedElement.getAsString();
					if (ts.via != null) {
						try {
							value = ts.via.transformSourceValue(value, variables);
						} catch (Exception e) {
							Util_Logger.errorNoRaise(logger, e, "Invalid JSON transform: unable to transform [" + value + "] with type [" + ts.via.type + "] and soourceFormat [" + ts.via.sourceFormat + "] : " + e.getMessage());
							throw new IllegalArgumentException("Invalid JSON transform", e);
						}
					}

					// Wrapping through a temporary object turns the string into a JsonPrimitive,
					// so from-mode primitives always come out as strings.
					JsonObject dd = new JsonObject();
					dd.addProperty(ts.to, value);
					outputElement = dd.get(ts.to);
				}
				else if(derivedElement.isJsonObject()) {
							
					// Copy the object
					JsonObject derivedObject = derivedElement.getAsJsonObject().deepCopy();
					
					// Remove any indexing attributes
					removeIndexingAttributes(derivedObject);
					
					// makeArray wraps the single object in a one-element array.
					if(ts.makeArray) {
						JsonArray arr = new JsonArray();
						arr.add(derivedObject);
						outputElement = arr;
					}
					else {
						outputElement = derivedObject;
					}
				}
				else {
					throw new IllegalArgumentException("Invalid JSON from transform, only primitive and objects are supported");
				}
			}
			else {
        		throw new IllegalArgumentException("Invalid JSON transform, to property is required");
			}
		}
		else if(ts.dynamic != null ) {
			if (ts.to != null) {
				String value = null;
				if(ts.dynamic.toUpperCase().startsWith("DATE:")) {
					// The text after the prefix is taken as the date format, quoted or not; an
					// unquoted format may itself hold ':' (for example HH:mm). The value is formatted
					// from the "date" variable, which is the current time unless the caller supplied its own.
					String fmtStrs[] = Util.getColumns(ts.dynamic, ':');
					// This split keeps everything after the first ':' as the pattern, so
					// "DATE:HH:mm" gives the pattern "HH:mm". The cast requires any
					// caller-supplied "date" variable to be a Date.
					if(fmtStrs.length > 2) fmtStrs = ts.dynamic.split(":", 2);
					if(fmtStrs.length == 2) {
						value = Util.dateToStr((Date) variables.get("date"), fmtStrs[1]);
					}
					else {
						throw new IllegalArgumentException("Invalid JSON transform, missing date format for dynamic date transform");
					}
				}
				else if (ts.dynamic.toUpperCase().startsWith("STRING:")) {
					
					if(ts.dynamic.indexOf(":")>=0)
					{
						if(ts.dynamic.indexOf(":")==(ts.dynamic.length()-1)) {
							throw new IllegalArgumentException("Invalid JSON transform, missing label for dynamic string transform");
						}
					}
					else {
						throw new IllegalArgumentException("Invalid JSON transform, missing label for dynamic string transform");
					}
					// Everything after the first colon is kept literally, so "STRING:Active" gives
					// "Active" and "STRING:a:b" gives "a:b".
					value = ts.dynamic.substring(ts.dynamic.indexOf(":")+1);
				}
				else {
					// Any other text is an exact variable name. For example, "date" yields
					// Date.toString() of the stored time.
					if(variables.containsKey(ts.dynamic)) {
						value = variables.get(ts.dynamic).toString();
					}
					else {
						throw new IllegalArgumentException("Invalid JSON transform, unsupported dynamic variable [" + ts.dynamic + "]");
					}
				}
				JsonObject dd = new JsonObject();
				dd.addProperty(ts.to, value);
				outputElement = dd.get(ts.to);
			}
			else {
        		throw new IllegalArgumentException("Invalid JSON transform, to property is required");
			}
		}
		else {
			throw new IllegalArgumentException("Invalid JSON transform, either from or forEach properties are required");
		}
		
		return outputElement;
	}
	/**
	 * A primitive template value is copied into the output literally. An object value becomes a
	 * nested output object filled recursively with the same path root. Other kinds, such as JSON
	 * null, are dropped.
	 */
	private void  buildOutputObject(JsonObject sourceObject, JsonObject thePathRoot, String key, JsonElement je, JsonObject outputObject, Map<String, Object> variables) {
		
		if(je.isJsonPrimitive()) {
			outputObject.add(key, je);
		}
		else if(je.isJsonObject()) {
			JsonObject dd = new JsonObject();
			outputObject.add(key, dd);
			buildTransformedObject(sourceObject, thePathRoot, je.getAsJsonObject(), dd, variables);
		}
	}
	
	/**
	 * The same handling applies to array items. An array nested directly in an array is dropped.
	 */
	private void  buildOutputArray(JsonObject sourceObject, JsonObject thePathRoot, String key, JsonElement je, JsonArray outputObject, Map<String, Object> variables) {
		
		if(je.isJsonPrimitive()) {
			outputObject.add(je);
		}
		else if(je.isJsonObject()) {
			JsonObject dd = new JsonObject();
			outputObject.add(dd);
			buildTransformedObject(sourceObject, thePathRoot, je.getAsJsonObject(), dd, variables);
		}	
	}
	
	
	/**
	 * Walks the template in key order, so output keys follow the template. thePathRoot is passed
	 * unchanged at every depth, so relative paths in nested template objects always resolve from
	 * the document root, not from the template's nesting.
	 */
	private void buildTransformedObject(JsonObject sourceObject, JsonObject thePathRoot, JsonObject theTransformSpec, JsonObject outputObject, Map<String, Object> variables) {
		
		for (Entry<String, JsonElement> theItem : theTransformSpec.entrySet()) {
			String key = theItem.getKey();
			JsonElement je = theItem.getValue();

			if((!isInternalIndexingAttribute(key))) {
				
				if(je.isJsonPrimitive()) {
					Util_Logger.debug(logger, "Now processing attribute " + key);
				}
				else if(je.isJsonObject()) {
					Util_Logger.debug(logger, "Now processing element " + je.getAsJsonObject().get(JSON_ELEMENT_ID));
				}
				
				if(key.toUpperCase().startsWith(JSON_TRANSFORM)) {
					
					// The entry's value is parsed into a JsonTransformSpec with default Gson
					// options.
					JsonTransformSpec ts = fromJson(je,JsonTransformSpec.class);
					JsonElement derivedObject = buildDerivedObject(sourceObject,thePathRoot,ts,outputObject,variables);
					
					// A forEach-mode spec usually has no top-level "to", since it has already
					// written its array itself, so nothing is added here.
					if(ts.to != null) {
						outputObject.add(ts.to, derivedObject);
					}
				}
				else {
					if(je.isJsonArray()) {
						
						JsonArray outputArray = new JsonArray();
						outputObject.add(key, outputArray);
						
						// Process all elements in array
						je.getAsJsonArray().forEach(element -> {
							// buildOutputArray handles both primitive and object items.
							buildOutputArray(sourceObject, thePathRoot, key, element, outputArray, variables);
						});
					}
					else {		
						buildOutputObject(sourceObject, thePathRoot, key, je, outputObject, variables);
					}
				}
			}
		}
	}

	/**
	 * Requires parentNode to already carry a primitive __Id. transformJson sets the root's id to
	 * "$" before the first call. Objects are annotated in place. Array members recurse with the
	 * array's name and the same parentNode, so array elements get the object holding the array as
	 * their parent. With buildTree false, ids are written but itsTree is not changed.
	 */
	public void walkJsonDocumentTree(JsonElement currentNode, String arrayName, JsonObject parentNode, boolean buildTree) {
		String parentId = parentNode.get(JSON_ELEMENT_ID).getAsString();

		if (currentNode!=null) {
			if (currentNode.isJsonObject()) {
				
				for (Entry<String, JsonElement> entry : currentNode.getAsJsonObject().entrySet()) {
					JsonElement je = entry.getValue();

					if (je.isJsonObject()) {
						String id = parentId + "." + entry.getKey();
						JsonObject objectToIndex = je.getAsJsonObject();
						objectToIndex.addProperty(JSON_PARENT_ELEMENT_ID, parentId);
						objectToIndex.addProperty(JSON_ELEMENT_ID, id);

						if(buildTree) {
							itsTree.addNode(objectToIndex, entry.getKey(), parentNode);
						}
						
						walkJsonDocumentTree(objectToIndex, null,  objectToIndex, buildTree); // Pass the current node as the parent for the next level
					}
					else if (je.isJsonArray()) {
						// Check if the element is an array, if so walk the child node with the parent
						walkJsonDocumentTree(je, entry.getKey(), parentNode, buildTree);
					}
				}
			} 
			else  if(currentNode.isJsonArray()) {
				int idx = 0;
				
				for (JsonElement je : currentNode.getAsJsonArray()) {
					if (je.isJsonObject()) {
						
						// idx counts every array item, including non-objects, so the id keeps the
						// true position. In [1,{...}], the object is items[1].
						String id = parentId + "." + arrayName + "[" +  idx + "]";
						JsonObject objectToIndex = je.getAsJsonObject();
						objectToIndex.addProperty(JSON_PARENT_ELEMENT_ID, parentId);
						objectToIndex.addProperty(JSON_ELEMENT_ID, id);

						if(buildTree) {
							itsTree.addNode(objectToIndex, arrayName + "[" + idx +"]", parentNode);
						}
						

						walkJsonDocumentTree(objectToIndex, null,  objectToIndex, buildTree);  // Pass the current node as the parent for the next level
					}
					idx++;
				}
			} 
		}
	}
	
	/**
	 * A null spec returns inputJson itself, not a copy. Otherwise the deep copy keeps the caller's
	 * object free of indexing attributes. Caller variables are added after "date", so a
	 * caller-supplied "date" replaces the current time. Any failure is rethrown as an Exception
	 * whose message is prefixed with "Error transforming JSON: ".
	 */
	public JsonObject transformJson(JsonObject inputJson, JsonObject transformSpec, Map<String, ?> inVariables) throws Exception {
		
		JsonObject outputObject = null;
		
		// No transform then just return original JSON
		if(transformSpec == null) {
			outputObject = inputJson;
		}
		else {
			try {
				
				// Clone the source object before adding indexing metadata
				outputObject = inputJson.deepCopy();
				outputObject.addProperty(JSON_ELEMENT_ID, "$");
				
				// Walk the tree to add additional fields so we can get the parent
				walkJsonDocumentTree(outputObject, null, outputObject, true);
				
				// Add the date variable
				Map<String, Object> variables = new HashMap<String, Object>();
				variables.put(VARIBALE_DATE, new Date());
				
				// Add provided variables if supplied
				if(inVariables != null) {
					variables.putAll(inVariables);
				}
				
				JsonObject outTree = new JsonObject();
				buildTransformedObject(outputObject, outputObject, transformSpec, outTree, variables);
				
				outputObject = outTree;
			}catch (Exception e) {
				throw new Exception("Error transforming JSON: " + e.getMessage(), e);
			}
		}
	
		return outputObject;
	}
	
	public static String unescapeString(String val) {
		return StringEscapeUtils.unescapeJson(val);
	}

	public static String escapeString(String val) {
		return StringEscapeUtils.escapeJson(val);
	}

	
	public static String getValueFromJsonPath(File value, String template) throws IOException {
		try {
			// SUPPRESS_EXCEPTIONS is added on top of the process defaults, so evaluation problems
			// tend to give an empty result instead of throwing. The catches below turn parse and
			// path errors into null.
			DocumentContext doc = JsonPath.using(Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS)).parse(value);
			return getValueFromJsonPath(doc.read(template));		
		} catch (JsonSyntaxException e) {
			return null;
		} catch (InvalidJsonException e) {
			return null;
		} catch (JsonPathException e) {
			return null;
		}
	}

	public static String getValueFromJsonPath(String value, String template) {
		try {
			DocumentContext doc = JsonPath.using(Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS)).parse(value);
			return getValueFromJsonPath(doc.read(template));		
		} catch (JsonSyntaxException e) {
			return null;
		} catch (InvalidJsonException e) {
			return null;
		} catch (JsonPathException e) {
			return null;
		}
	}
	
	/**
	 * null stays null. A List gives its first element's text unchanged, or null if empty. Anything
	 * else has one leading and one trailing double quote stripped, so a Gson string primitive
	 * printing as "abc" becomes abc and 5 stays 5.
	 */
	private static String getValueFromJsonPath(Object read) {
		
		if(read == null) {
			return null;
		}
		else if(read instanceof List) {
			List<?> readValue = (List<?>)read;
			if(readValue.isEmpty())
				return null;
			else
				return readValue.get(0).toString();
		}
		else {
			return read.toString().replaceAll("^\"|\"$", "");
		}			
	}
	
	public static boolean hasSchema(String theConfig, String theResource) {
		// True whenever the schema manager has a validator registered for this config and resource
		// pair.
		return (JsonSchemaManager.getInstance().getValidator(theConfig, theResource) != null);
	}
	
	public static boolean validateSchema(File absoluteFileName, String theConfig, String theResource, ValidationModuleResult result) throws ApplicationException {
		
		
		boolean isValid = false;
		try {
			// If no validator is registered, calling validate on null throws. That exception is
			// caught below like any other, so the method returns false instead of propagating.
			JsonValidator validator  = JsonSchemaManager.getInstance().getValidator(theConfig, theResource);
			isValid = validator.validate(absoluteFileName, result);
			// Logged once validate returns, whatever result it gave.
			Util_Logger.info(logger, "validated the content against the schema %s and is valid", validator.schemaFileName);
		} catch (final Exception e) {
			Util_Logger.error(logger, e, "Detected invalid json against schema %s : %s", theConfig, e.getMessage());
		}
		return isValid;
	}
	
	public static boolean validateSchema(String content, String theConfig, String theResource, ValidationModuleResult result) throws ApplicationException {
		
		
		boolean isValid = false;
		try {
			// Behaves like the File overload, but validates text content and logs nothing on
			// success.
			JsonValidator validator  = JsonSchemaManager.getInstance().getValidator(theConfig, theResource);
			isValid = validator.validate(content, result);
		} catch (final Exception e) {
			Util_Logger.error(logger, e, "Detected invalid json against schema %s : %s", theConfig, e.getMessage());
		}
		return isValid;
	}
	
	
	
}
