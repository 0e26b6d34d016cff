package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.jayway.jsonpath.JsonPath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtilities {
    public final static String FIELDSET = "fieldset";
    public final static String FROM = "from";
    public final static String TO = "to";
    public final static String VIA = "via";
    public static final String FOR_EACH = "forEach";
    public static final String JSON_ELEMENT_ID = "__Id";
    public static final String JSON_PARENT_ELEMENT_ID = "__ParentId";
    public static final String JSON_TRANSFORM = "__XFORM";
    public static final String VARIBALE_DATE = "date";

    /**
     * This accepts ISO date-times with 0 to 8 fraction digits after an optional decimal point,
     * followed by a zone id and an optional offset. strToDate keeps the parsed zone or offset
     * when converting to an instant.
     */
    private static final DateTimeFormatter jsonDateFormat = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss")
            .appendFraction(ChronoField.MICRO_OF_SECOND, 0, 8, true).appendZoneId().optionalStart().appendPattern("XXX").optionalEnd().optionalStart()
            .appendPattern("X").optionalEnd().toFormatter();

    private static Logger logger = LoggerFactory.getLogger(JsonUtilities.class);

    // json tree representation of the data element hierarchy
    private JsonTree itsTree = new JsonTree();

    private static Gson GsonBuilder() {
        return GsonBuilder(true);
    }

    private static Gson GsonBuilder(boolean prettyPrint) {
        // Dates are written with millisecond precision and an ISO offset, for example
        // 2020-01-02T03:04:05.000Z.
        GsonBuilder builder = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        if (prettyPrint) {
            builder.setPrettyPrinting();
        }
        return builder.create();
    }

    // ------------------------------------------------------------------------------------
    // Return a pretty printed JSON representation of the supplied Object.
    //
    public static String toJson(Object o) {
        return GsonBuilder().toJson(o);
    }

    // work around for converting a list to a json object: the list is wrapped in a
    // container object before it is serialised
    //
    public static <T> String listToJson(List<T> ol) {
        listContainer<T> aContainer = new listContainer<T>();
        aContainer.list = ol;
        return GsonBuilder().toJson(aContainer);
    }

    // ------------------------------------------------------------------------------------
    // Convert the supplied json into an Object of type theClass.
    //
    public static <T> T fromJson(String theJsonData, Class<T> theClass) {
        return (T) GsonBuilder().fromJson(theJsonData, theClass);
    }

    public static <T> T fromJson(JsonElement theJsonData, Class<T> theClass) {
        return (T) GsonBuilder().fromJson(theJsonData, theClass);
    }

    public static <T> T fromJson(String theJsonData, Type theType) {
        return (T) GsonBuilder().fromJson(theJsonData, theType);
    }

    public static <T> T fromJson(JsonElement theJsonData, Type theType) {
        return (T) GsonBuilder().fromJson(theJsonData, theType);
    }

    // ------------------------------------------------------------------------------------
    // retrieve the value of a single member object for the supplied json object
    //
    public static String getJsonMember(String theJsonData, String theMemberName) {

        String aReturnValue = null;

        // Throws ClassCastException if the payload is not a JSON object. getAsString fails when
        // the member is an object or array.
        JsonObject aJsonElement = (JsonObject) JsonParser.parseString(theJsonData);
        JsonElement anEle = aJsonElement.get(theMemberName);
        if (anEle != null) {
            aReturnValue = anEle.getAsString();
        }

        return aReturnValue;
    }

    public static String getJsonObject(String theJsonData, String theMemberName) {

        String aReturnValue = null;
        JsonObject aJsonElement = (JsonObject) JsonParser.parseString(theJsonData);
        JsonElement anEle = aJsonElement.get(theMemberName);
        if (anEle != null) {
            // Unlike getJsonMember, this returns the member serialised as JSON text, so it works
            // for objects and arrays as well as primitives.
            aReturnValue = anEle.toString();
        }
        return aReturnValue;
    }

    // ========================================================================================
    // some bits and pieces for dealing with jsonObjects

    // ------------------------------------------------------------------------------------
    // invoke the gson JsonParser to convert the json into a dom like data structure
    //
    // Using this method requires the caller to parse the return value 'manually'
    //
    public static JsonObject getJsonObjectFromFile(String theFilename) throws Exception {

        JsonObject aJsonObj = null;

        try (BufferedReader aFileReader = Files.newBufferedReader(Paths.get(theFilename))) {
            aJsonObj = (JsonObject) JsonParser.parseReader(aFileReader);
        }

        return aJsonObj;
    }

    public static JsonObject getJsonObjectFromString(String theJsonPayload) throws Exception {
        // The cast fails with ClassCastException when the top-level value is an array or
        // primitive.
        return (JsonObject) JsonParser.parseString(theJsonPayload);
    }

    public static JsonObject getJsonObjectFromStream(JsonReader theReader) {

        return (JsonObject) JsonParser.parseReader(theReader);
    }

    // ------------------------------------------------------------------------------------
    // Write a json object to the specified file
    //
    public static void writeJsonObjectToFile(JsonObject theJsonObj, String theFilename, boolean prettyPrint) throws Exception {

        try (BufferedWriter aFileWriter = Files.newBufferedWriter(Paths.get(theFilename))) {
            GsonBuilder(prettyPrint).toJson(theJsonObj, aFileWriter);
            aFileWriter.flush();
        }
    }

    // ------------------------------------------------------------------------------------
    // Write a json object to the specified string
    //
    public static String writeJsonObjectToString(JsonObject theJsonObj, boolean prettyPrint) throws Exception {

        return GsonBuilder(prettyPrint).toJson(theJsonObj);

    }

    public static Date strToDate(String theValue) throws ParseException {
        // The zone in the text is honoured. For example, "2020-01-01T10:00:00Z" becomes 10:00
        // UTC. DateTimeParseException is thrown rather than the
        // declared ParseException.
        return Date.from(ZonedDateTime.parse(theValue, jsonDateFormat)
                        .toInstant()
                        );
    }

    // ========================================================================================
    // XFORM processing

    // ------------------------------------------------------------------------------------
    // processing for json denormalisation
    // 
    // traverse the supplied json tree 
    // denormalise down to the target json object
    //
    // add all primitive values of the supplied jsonObject and its ancestors to the target json object
    // 
    private JsonObject denormaliseData(JsonObject theJsonObject, JsonObject theAncestor) {
    	
    	// Walking from the nearest ancestor upward, a key already taken from a nearer ancestor
    	// is kept. The object's own primitives are added last,
    	// so they win over all ancestors.
    	JsonObject aDenormalizedJsonObject = new JsonObject();
        JsonObject aParent = theAncestor;

        while (aParent != null) {

             // This is always true because aParent is already typed as JsonObject.
             if (aParent.isJsonObject()) {
                 for (Map.Entry<String,JsonElement> anAttribute : aParent.getAsJsonObject().entrySet()) {
                     if (anAttribute.getValue().isJsonPrimitive() && !isInternalIndexingAttribute(anAttribute.getKey())
                             && !aDenormalizedJsonObject.has(anAttribute.getKey())) {
                    	 aDenormalizedJsonObject.add(anAttribute.getKey(), anAttribute.getValue());
                     }
                 }
            }

            // move up to the next ancestor
            aParent = itsTree.getParent(aParent);
        }
        
        // now add in all primitive attributes of the object of interest
        for (Map.Entry<String,JsonElement> anAttribute : theJsonObject.entrySet()) {
               // Unlike the ancestor loop, the object's own __Id and __ParentId are not filtered
               // here.
               if (anAttribute.getValue().isJsonPrimitive()) {
            	   aDenormalizedJsonObject.add(anAttribute.getKey(), anAttribute.getValue());
               }
        }
        return aDenormalizedJsonObject;
    }

    
    // ------------------------------------------------------------------------------------
    // process the top level JsonElement against the supplied spec and add a
    // transformed json attribute as per the supplied spec to the supplied JsonObject
    //
    private void buildTransformedObjectElement(JsonElement theJsonAttribute, JsonTransformSpec theTransformSpec, JsonObject theJsonObject,
            Map<String, Object> inVariables) {

        // Nulls and non-primitive values produce no output field at all.
        if ((theJsonAttribute != null) && theJsonAttribute.isJsonPrimitive()) {

            JsonElement aJsonEle = theJsonAttribute;
            String aChildValue = aJsonEle.getAsString();

            if (theTransformSpec.via != null) {
                try {
                    aChildValue = theTransformSpec.via.transformSourceValue(aChildValue, inVariables);
                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, "Invalid JSON transform: unable to transform [" + aChildValue + "] with type [" + theTransformSpec.via.type
                            + "] and soourceFormat [" + theTransformSpec.via.sourceFormat + "] : " + e.getMessage(), e);
                    // The error is logged and then rethrown, so one bad value fails the entire
                    // transformJson call.
                    throw new IllegalArgumentException("Invalid JSON transform", e);
                }
            }

            // Setting the same "to" key more than once overwrites the earlier value.
            theJsonObject.addProperty(theTransformSpec.to, aChildValue);
        }

    }

    // ------------------------------------------------------------------------------------
    // using the from property as a jsonPath, retrieve an array of elements that
    // match the transform
    private JsonArray getArrayElements(JsonElement theJsonObject, JsonTransformSpec theTransformSpec) {

        JsonArray aJsonArray = null;

        try {
            if (Util.isBlank(theTransformSpec.from)) {
                throw new IllegalArgumentException("Invalid JSON transform: missing from specification in forEach transform");
            }

            // With Gson as the JsonPath provider, the result is cast to JsonArray. A path that
            // yields a single object or primitive throws ClassCastException, which is then wrapped
            // below.
            aJsonArray = JsonPath.read(theJsonObject, theTransformSpec.from);

            // Because an empty match throws here, the size() > 0 checks in callers are always true
            // when they are reached.
            if (aJsonArray.size() == 0) {
                throw new IllegalArgumentException("Invalid JSON transform: unable to identify matching elements in forEach transform from ["
                        + theTransformSpec.from + "] in source JSON");
            }

        } catch (IllegalArgumentException e) {
            // Rethrowing first keeps these messages from being wrapped a second time by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid JSON transform: " + e.getMessage(), e);
        }
        return aJsonArray;

    }

    // ------------------------------------------------------------------------------------
    // identify a few special attributes that should be ignored unless explicitly
    // requested
    private boolean isInternalIndexingAttribute(String theAttributeName) {

        boolean aReturnValue = false;

        // Matching ignores case, so a source field named "__id" is also hidden from output.
        if (theAttributeName.equalsIgnoreCase(JsonUtilities.JSON_ELEMENT_ID)) {
            aReturnValue = true;
        } else if (theAttributeName.equalsIgnoreCase(JsonUtilities.JSON_PARENT_ELEMENT_ID)) {
            aReturnValue = true;
        }

        return aReturnValue;
    }

    // ------------------------------------------------------------------------------------
    // process the supplied object against the supplied transform
    // construct and return a copy of the object that respects the supplied spec.
    //
    // Override combinator: a matching fieldset entry overrides the inherited elements
    //
    // nb: if includeParentFields is set, the primitive fields of the ancestors are
    // added first.
    //
    // if a fieldset contains a forEach, it is processed after any
    // specified fields
    private JsonObject buildTransformedObjectNode(JsonElement theJsonObject, JsonTransformSpec theTransformSpec, Map<String, Object> inVariables) {

        JsonObject aTransformedJsonObject = new JsonObject();
        JsonObject aJsonRootObject = theJsonObject.getAsJsonObject();
        // The parent comes from itsTree, so it is only found for nodes that were indexed with
        // buildAncestry set to true.
        JsonObject aParent = itsTree.getParent(aJsonRootObject);

        // add all the inherited fields
        if (theTransformSpec.includeParentFields) {
            // The object passed to denormaliseData is the still-empty output, so only ancestor
            // primitives are gathered here, not the node's own fields.
            for (Map.Entry<String, JsonElement> aParentJsonEle : denormaliseData(aTransformedJsonObject, aParent).entrySet()) {

                // if a fieldset is defined, check for a corresponding entry for each ancestor
                // field to extract that we calculate to and via. this takes a
                // precedence over the default build
                JsonTransformSpec aJsonSpec = null;
                if (theTransformSpec.fieldset != null) {
                    // attempt to find the current element in the spec fieldset
                    for (JsonTransformSpec aCurrentFieldSetSpec : theTransformSpec.fieldset) {
                        // The first fieldset entry whose "from" matches the inherited key,
                        // ignoring case, takes precedence over copying the value through
                        // unchanged.
                        if (aCurrentFieldSetSpec.from != null && aCurrentFieldSetSpec.from.equalsIgnoreCase(aParentJsonEle.getKey())) {
                            aJsonSpec = aCurrentFieldSetSpec;
                            break;
                        }
                    }
                }

                if (aJsonSpec != null) {
                    // we have a custom specification for the inherited field on the current branch
                    // so use it instead of the inherited field
                    buildTransformedObjectElement(aParentJsonEle.getValue(), aJsonSpec, aTransformedJsonObject, inVariables);
                } else {
                    aTransformedJsonObject.add(aParentJsonEle.getKey(), aParentJsonEle.getValue());
                }

            }
        }

        // Primitives with no fieldset mapping are kept here and added only if includeAllFields is
        // set, so that mapped fields are written first.
        List<Map.Entry<String, JsonElement>> aUnprocessedElementAttributes = new ArrayList<Map.Entry<String, JsonElement>>();
        List<JsonTransformSpec> aProcessedForEachTransforms = new ArrayList<JsonTransformSpec>();
        // add in Attributes from the element
        for (Map.Entry<String, JsonElement> aCurrentJsonElement : aJsonRootObject.entrySet()) {

            // is the current element a primitive element. append to top
            if (aCurrentJsonElement.getValue().isJsonPrimitive()) {

                // ignore the implementation specific element refs
                if (!isInternalIndexingAttribute(aCurrentJsonElement.getKey())) {

                    // if a fieldset is defined, check for a corresponding entry for each current
                    // field to extract and an explicit mapping for that field and use it in place
                    // of the field
                    JsonTransformSpec aJsonSpec = null;
                    if (theTransformSpec.fieldset != null) {
                        // attempt to find the current element in the spec fieldset
                        for (JsonTransformSpec aFieldSetSpec : theTransformSpec.fieldset) {
                            if (aFieldSetSpec.from != null && aFieldSetSpec.from.equalsIgnoreCase(aCurrentJsonElement.getKey())) {
                                aJsonSpec = aFieldSetSpec;
                                break;
                            }
                        }
                    }

                    if (aJsonSpec != null) {
                        buildTransformedObjectElement(aCurrentJsonElement.getValue(), aJsonSpec, aTransformedJsonObject, inVariables);
                    } else {
                        // cache for later ...
                        aUnprocessedElementAttributes.add(aCurrentJsonElement);
                    }
                }
            }

            else if (aCurrentJsonElement.getValue().isJsonArray()) {

                // do we have a transform spec that matches
                if (theTransformSpec.fieldset != null) {
                    JsonTransformSpec aCurrenForEachtJsonTransform = null;
                    for (JsonTransformSpec aCurrentFieldSetSpec : theTransformSpec.fieldset) {
                        // This assumes every forEach defines "from", otherwise a
                        // NullPointerException is thrown. The check compares the path text to the
                        // bare array key, so a path such as "$.items" will not match "items".
                        if (aCurrentFieldSetSpec.forEach != null && aCurrentFieldSetSpec.forEach.from.equalsIgnoreCase(aCurrentJsonElement.getKey())) {
                            aCurrenForEachtJsonTransform = aCurrentFieldSetSpec.forEach;
                            break;
                        }
                    }

                    if (aCurrenForEachtJsonTransform != null) {
                        aProcessedForEachTransforms.add(aCurrenForEachtJsonTransform);
                        // nested array
                        JsonArray anArray = getArrayElements(theJsonObject, aCurrenForEachtJsonTransform);
                        if (anArray.size() > 0) {
                            buildTransformedObjectArray(anArray, aCurrenForEachtJsonTransform, aTransformedJsonObject, inVariables);
                        }
                    }
                }
            }
        }

        if (theTransformSpec.includeAllFields) {
            for (Map.Entry<String, JsonElement> aCachedEleAttrib : aUnprocessedElementAttributes) {
                // append all of the remaining json elements
                aTransformedJsonObject.add(aCachedEleAttrib.getKey(), aCachedEleAttrib.getValue());

            }
        }

        // now process any fieldset elements that were specified explicittly as array
        // forEach transforms and fixed value transforms

        if (theTransformSpec.fieldset != null) {

            // A forEach already handled in the array branch above is skipped here, because the
            // merge in buildTransformedObjectArray appends and would add the same elements twice.
            JsonTransformSpec aTransformSpec = null;
            for (JsonTransformSpec aCurrentFieldSetSpec : theTransformSpec.fieldset) {
                if (aCurrentFieldSetSpec.forEach != null) {
                    aTransformSpec = aCurrentFieldSetSpec.forEach;
                    if (aProcessedForEachTransforms.contains(aTransformSpec)) {
                        continue;
                    }
                    JsonArray aJsonEleArray = getArrayElements(theJsonObject, aTransformSpec);
                    if (aJsonEleArray.size() > 0) {
                        buildTransformedObjectArray(aJsonEleArray, aTransformSpec, aTransformedJsonObject, inVariables);
                    }
                } else if (aCurrentFieldSetSpec.dynamic != null) {

                    // fixed value transform
                    JsonElement aFixedJsonEle = buildDerivedObject(theJsonObject, aCurrentFieldSetSpec, aTransformedJsonObject, inVariables);
                    // buildDerivedObject is only reached for "dynamic" entries here, and a dynamic
                    // entry is handled before any "from" set on the same entry.
                    aTransformedJsonObject.add(aCurrentFieldSetSpec.to, aFixedJsonEle);

                }
            }
        }

        return aTransformedJsonObject;
    }

    // ------------------------------------------------------------------------------------
    // build a transformed version of the supplied jsonArray and add it to the
    // supplied transformed object
    //
    // note array merging will only occur for multiple forEach elements where the
    // TO is the same.
    private void buildTransformedObjectArray(JsonArray theJsonArray, JsonTransformSpec theTransformSpec, JsonObject theJsonObject,
            Map<String, Object> inVariables) {

        // define a container for the transformed from array
        JsonArray aJsonArray = new JsonArray();

        //// build a tranformed json array
        for (Iterator<JsonElement> iterator = theJsonArray.iterator(); iterator.hasNext();) {
            JsonElement aJsonArrayElement = iterator.next();

            JsonObject aTransformedJson = buildTransformedObjectNode(aJsonArrayElement, theTransformSpec, inVariables);
            aJsonArray.add(aTransformedJson);

        }

        JsonArray aResultArray = aJsonArray;

        // if a unique constraint is defined, enforce unique values for the constraint
        if (theTransformSpec.uniqueRecords) {
            // enforce unique json records in the output set
            Map<String, JsonElement> aUniqueElements = new HashMap<String, JsonElement>();
            JsonArray aUniqueJsonArray = new JsonArray();
            for (Iterator<JsonElement> iterator = aJsonArray.iterator(); iterator.hasNext();) {
                JsonElement aJsonArrayElement = iterator.next();
                // Duplicates are found by comparing the compact JSON text. This includes the
                // ordering of members, so two objects with the same fields in a different order
                // are kept as distinct records.
                if (!aUniqueElements.containsKey(aJsonArrayElement.toString())) {
                    // Mapped records to the object using json's string representation.
                    aUniqueElements.put(aJsonArrayElement.toString(), aJsonArrayElement);
                    aUniqueJsonArray.add(aJsonArrayElement);
                }
            }
            aResultArray = aUniqueJsonArray;
        }

        // if the array already exists in the output, merge into it
        JsonElement aJsonEle = theJsonObject.get(theTransformSpec.to);
        // An existing array under the same "to" key is appended to. Any existing non-array value
        // is replaced.
        if (aJsonEle != null && aJsonEle.isJsonArray()) {
            aJsonEle.getAsJsonArray().addAll(aResultArray);
        } else {
            theJsonObject.add(theTransformSpec.to, aResultArray);
        }

    }

    // ------------------------------------------------------------------------------------
    // build the transformed object. handle all supported transformations
    //
    private JsonElement buildDerivedObject(JsonElement theJsonObject, JsonTransformSpec theTransformSpec, JsonObject theJsonObjectOutput,
            Map<String, Object> inVariables) {
        // support for nested forEach applied to derived fields in fieldset.
        // from/to/transform via

        JsonElement aCachedJsonEle = null;
        // check forEach
        if (theTransformSpec.forEach != null) {

            // mandatory to attribute for derived forEach
            if (theTransformSpec.forEach.to == null) {
                // When derived through forEach, the array is added to the output as a side effect
                // and null is returned. The caller adds a JSON null under the outer "to" if one is
                // set.
                throw new IllegalArgumentException("Invalid JSON transform, to property is required");
            }

            JsonArray aJsonArray = getArrayElements(theJsonObject, theTransformSpec.forEach);
            if (aJsonArray.size() > 0) {
                buildTransformedObjectArray(aJsonArray, theTransformSpec.forEach, theJsonObjectOutput, inVariables);
            }

        } else if (theTransformSpec.from != null) {

            // mandatory to attribute for derived from
            if (theTransformSpec.to == null) {
                throw new IllegalArgumentException("Invalid JSON transform, to property is required");
            }

            // get the current json
            JsonElement aJsonEle = JsonPath.read(theJsonObject, theTransformSpec.from);
            String aChildValue = aJsonEle.getAsString();

            // perform any conversions
            if (theTransformSpec.via != null) {
                try {
                    aChildValue = theTransformSpec.via.transformSourceValue(aChildValue, inVariables);
                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, "Invalid JSON transform: unable to transform [" + aChildValue + "] with type [" + theTransformSpec.via.type
                            + "] and soourceFormat [" + theTransformSpec.via.sourceFormat + "] : " + e.getMessage(), e);
                    throw new IllegalArgumentException("Invalid JSON transform", e);
                }
            }

            JsonObject aJsonObj = new JsonObject();
            aJsonObj.addProperty(theTransformSpec.to, aChildValue);
            // Reading the value back turns a null result from "via" into JsonNull rather than a
            // Java null.
            aCachedJsonEle = aJsonObj.get(theTransformSpec.to);

        } else if (theTransformSpec.dynamic != null) {

            // mandatory to attribute for dynamic
            if (theTransformSpec.to == null) {
                throw new IllegalArgumentException("Invalid JSON transform, to property is required");
            }

            String aFixedValue = null;
            // support for a limited set of dynamic variables
            if (theTransformSpec.dynamic.toUpperCase().startsWith("DATE:")) {
                // Only the first ':' separates the format, so a date pattern may itself contain
                // ':' (for example HH:mm).
                String[] someProps = theTransformSpec.dynamic.split(":", 2);
                if (someProps.length != 2) {
                    throw new IllegalArgumentException("Invalid JSON transform, missing date format for dynamic date transform");
                }

                // The "date" variable defaults to the time transformJson ran, but a caller can
                // override it with something that is not a Date, which causes a ClassCastException
                // here.
                aFixedValue = Util.dateToStr((Date) inVariables.get(VARIBALE_DATE), someProps[1]);

            } else if (theTransformSpec.dynamic.toUpperCase().startsWith("STRING:")) {

                // support for fixed values
                if (theTransformSpec.dynamic.indexOf(":") < 0) {
                    throw new IllegalArgumentException("Invalid JSON transform, missing label for dynamic string transform");
                } else if (theTransformSpec.dynamic.indexOf(":") == theTransformSpec.dynamic.length() - 1) {
                    throw new IllegalArgumentException("Invalid JSON transform, missing label for dynamic string transform");
                }
                // Everything after the first colon is used as-is, so "STRING:a:b" gives "a:b".
                aFixedValue = theTransformSpec.dynamic.substring(theTransformSpec.dynamic.indexOf(":") + 1);

            } else {
                if (inVariables.containsKey(theTransformSpec.dynamic)) {
                    // A key that is present but mapped to null throws NullPointerException here.
                    aFixedValue = inVariables.get(theTransformSpec.dynamic).toString();
                } else {
                    throw new IllegalArgumentException("Invalid JSON transform, unsupported dynamic variable [" + theTransformSpec.dynamic + "]");
                }
            }

            JsonObject aJsonObj = new JsonObject();
            aJsonObj.addProperty(theTransformSpec.to, aFixedValue);
            aCachedJsonEle = aJsonObj.get(theTransformSpec.to);

        } else {
            throw new IllegalArgumentException("Invalid JSON transform, either from or forEach properties are required");
        }

        return aCachedJsonEle;
    }

    // ------------------------------------------------------------------------------------
    // processing for an acual JsonEement (primitive or otherwise).
    private void buildOutputObject(JsonObject theJsonObject, String theElement, JsonElement theJsonEle, JsonObject theOutPutObject,
            Map<String, Object> inVariables) {

        if (theJsonEle.isJsonPrimitive()) {
            theOutPutObject.add(theElement, theJsonEle);
        } else if (theJsonEle.isJsonObject()) {

            // create a new json object as a child of the output
            JsonObject aJsonObject = new JsonObject();
            theOutPutObject.add(theElement, aJsonObject);

            //// foreach attribute in theTransformSpec. build the output for the element of
            //// interest
            buildTransformedObject(theJsonObject, theJsonEle.getAsJsonObject(), aJsonObject, inVariables);

        }

    }

    // ------------------------------------------------------------------------------------
    // processing for an acual JsonEement (primitive or otherwise) within an array.
    private void buildOutputArray(JsonObject theJsonObject, String theElementKey, JsonElement theJsonEle, JsonArray theOutPutObject,
            Map<String, Object> inVariables) {

        if (theJsonEle.isJsonPrimitive()) {
            theOutPutObject.add(theJsonEle);
        } else if (theJsonEle.isJsonObject()) {

            // create a new json object as a child of the output
            JsonObject aJsonObject = new JsonObject();
            theOutPutObject.add(aJsonObject);
            buildTransformedObject(theJsonObject, theJsonEle.getAsJsonObject(), aJsonObject, inVariables);

        }

    }

    // ------------------------------------------------------------------------------------
    // build the transformed output from the main transform specification
    // based on the supplied full input json object
    private void buildTransformedObject(JsonObject theJsonObject, JsonObject theTransformSpec, JsonObject theTransformObject, Map<String, Object> theVariables) {

        // iterate the transform spec elements and build the output
        for (Map.Entry<String, JsonElement> anSpecObject : theTransformSpec.entrySet()) {

            // skip over the internal indexing attributes
            if (isInternalIndexingAttribute(anSpecObject.getKey())) {
                continue;
            }

            String aCurrentElementName = anSpecObject.getKey();
            JsonElement aCurrentElement = anSpecObject.getValue();

            if (aCurrentElement.isJsonPrimitive()) {
                Util_Logger.debug(logger, "Now processing attribute " + aCurrentElementName);
            } else if (aCurrentElement.isJsonObject()) {
                Util_Logger.debug(logger, "Now processing element " + String.valueOf(aCurrentElement.getAsJsonObject().get(JsonUtilities.JSON_ELEMENT_ID)));
            }

            // check to see if the current element is a transform spec
            if (aCurrentElementName.toUpperCase().startsWith(JsonUtilities.JSON_TRANSFORM.toUpperCase())) {

                JsonTransformSpec aTransformSpec = (JsonTransformSpec) JsonUtilities.fromJson(aCurrentElement, JsonTransformSpec.class);
                JsonElement aDerivedElement = buildDerivedObject(theJsonObject, aTransformSpec, theTransformObject, theVariables);

                if (aTransformSpec.to != null) {
                    theTransformObject.add(aTransformSpec.to, aDerivedElement);
                }
            }

            // is it a json array - eg start a new collection
            else if (aCurrentElement.isJsonArray()) {
                //// create the array in the transform document
                JsonArray aTxOutputarray = new JsonArray();
                // The array is added to the output before it is filled, so it is present even if
                // every item turns out to be a primitive.
                theTransformObject.add(aCurrentElementName, aTxOutputarray);

                //// add each element to the output
                JsonArray anInputJsonEle = aCurrentElement.getAsJsonArray();

                anInputJsonEle.forEach(e -> {
                    // buildOutputArray handles both primitive and object items.
                    buildOutputArray(theJsonObject, aCurrentElementName, e, aTxOutputarray, theVariables);
                });
            }

            // primitive or nested json object
            else {
                buildOutputObject(theJsonObject, aCurrentElementName, aCurrentElement, theTransformObject, theVariables);
            }
        }
    }

    // ========================================================================================
    // document tree indexing

    // add the element and parent identifiers to each nested json object and
    // optionally record the ancestry in the json tree
    public void walkJsonDocumentTree(JsonElement targetObject, String theArrayname, JsonObject theParent, boolean buildAncestry) {

        // The parent must already carry an __Id, which is why callers set "$" on the root first.
        String theParentId = theParent.get(JSON_ELEMENT_ID).getAsString();

        if (targetObject == null) {
            // no children of interest
        } else if (targetObject.isJsonObject()) {
            for (Map.Entry<String, JsonElement> anElement : targetObject.getAsJsonObject().entrySet()) {

                // if it is a json element, append to the json path. ignore primitives

                JsonElement e = anElement.getValue();
                if (e.isJsonObject()) {

                    // add source node information to allow us to
                    // traverse json arrays correctly later on
                    String anElementId = theParentId + "." + anElement.getKey();

                    JsonObject anElementJsonObject = e.getAsJsonObject();
                    anElementJsonObject.addProperty(JSON_PARENT_ELEMENT_ID, theParentId);
                    anElementJsonObject.addProperty(JSON_ELEMENT_ID, anElementId);
                    if (buildAncestry) {
                        itsTree.addNode(anElementJsonObject, anElement.getKey(), theParent);
                    }

                    // Keep traversing the array hierarchy
                    walkJsonDocumentTree(anElementJsonObject, null, anElementJsonObject, buildAncestry);

                } else if (e.isJsonArray()) {
                    // Arrays are not nodes in their own right; their items are given ids and
                    // parents relative to the object that holds the array.
                    walkJsonDocumentTree(e, anElement.getKey(), theParent, buildAncestry);
                }

            }
        } else if (targetObject.isJsonArray()) {

            // add source node information to allow us to
            // traverse json arrays correctly later on
            int aCount = 0;
            for (JsonElement anElement : targetObject.getAsJsonArray()) {

                // if it is a json element, append to the json path. ignore primitives
                if (anElement.isJsonObject()) {

                    // The counter also advances for primitive items, so the ids match real array
                    // positions, for example "$.items[2]".
                    String anElementId = theParentId + "." + theArrayname + "[" + aCount + "]";
                    

                    JsonObject anElementJsonObject = anElement.getAsJsonObject();
                    anElementJsonObject.addProperty(JSON_PARENT_ELEMENT_ID, theParentId);
                    anElementJsonObject.addProperty(JSON_ELEMENT_ID, anElementId);
                    if (buildAncestry) {
                        // Array items are added to the tree under the object holding the array, so
                        // an item's ancestors in itsTree skip the array level.
                        itsTree.addNode(anElementJsonObject, theArrayname + "[" + aCount + "]", theParent);
                    }

                    // Keep traversing the array hierarchy
                    walkJsonDocumentTree(anElementJsonObject, null, anElementJsonObject, buildAncestry);
                }

                aCount++;
            }
        }

    }

    // Apply the json transformation spec to the supplied json object
    /**
     *
     * @param jsonSource
     *            json object to transform
     * @param jsonTransformSpec
     *            json spec to apply to jsonSource
     * @param inVariables
     *            additional variables available to the transform
     */
    public JsonObject transformJson(JsonObject jsonSource, JsonObject jsonTransformSpec, Map<String, Object> inVariables) throws Exception {

        JsonObject aTransformedJsonObject = null;

        // perform any required transformations;
        if (jsonTransformSpec == null) {
            // no transform to apply, return the source unchanged
            aTransformedJsonObject = jsonSource;

        } else {
            try {

                // add internal source path element identifier to each node
                JsonObject aMutableSourceJsonObject = jsonSource.deepCopy();
                aMutableSourceJsonObject.addProperty(JsonUtilities.JSON_ELEMENT_ID, "$");
                walkJsonDocumentTree(aMutableSourceJsonObject, null, aMutableSourceJsonObject, true);

                // build a list of variables that can be used for variable interpolation in the
                // transform's.
                // inject a set of environment variable that be used to create formatted
                // potentional formatted strings that can be added to the resulting json object
                // (currently only supports current date".

                Map<String, Object> aDynamicVariableList = new HashMap<String, Object>();
                aDynamicVariableList.put(JsonUtilities.VARIBALE_DATE, new Date());

                // add the list of supplied variables. nb this will overwrite any local dynamic
                // variables of the same name
                if (inVariables != null) {
                    // Entries supplied by the caller replace the built-in "date" variable.
                    aDynamicVariableList.putAll(inVariables);
                }

                // obj to return - at this stage, just a stub
                aTransformedJsonObject = new JsonObject();
                buildTransformedObject(aMutableSourceJsonObject, jsonTransformSpec, aTransformedJsonObject, aDynamicVariableList);

            } catch (Exception e) {
                // Every failure, including IllegalArgumentException thrown for an invalid spec,
                // comes out as a plain Exception with the cause attached.
                throw new Exception("Error transforming JSON: " + e.getMessage(), e);
            }

        }

        return aTransformedJsonObject;

    }

}
