/*
 * Caches, per data source ID, a GraphQL schema found by introspection and a set of report
 * definitions read from an XML file, then uses them to build query text and report file
 * descriptors. configure must run first for an ID, because discoverAvailableObjects and
 * getGraphQLConfig look up that ID's DataSourceGraphQLConfig for the metadata timeout and the XML
 * path. discoverAvailableObjects loads the report XML. If the cached schema is missing or older
 * than the timeout, it sends introspection queries through the connection and replaces the cached
 * fsGraphQLMetaData as a whole. buildObjectAttributes and buildGetObjectQuery walk the cached
 * schema recursively to produce selection sets, while getReport reads only the cached report list,
 * so it finds reports only after discovery has loaded them.
 */
package au.com.dorrodor.Common.FileSystem.GraphQL;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

/**
 * Manages GraphQL data source meta data and the configured GraphQL report definitions.
 */
public class fsGraphQLDataManager {
	
	private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(fsGraphQLDataManager.class);
	
	/**
	 * Compared case-insensitively against the kind strings returned by introspection: OBJECT and
	 * LIST fields are expanded recursively, and any other kind is written as a plain field name.
	 */
	public static final String TYPE_SCALAR = "SCALAR";
	public static final String TYPE_OBJECT = "OBJECT";
	public static final String TYPE_LIST = "LIST";

	/**
	 * Map of GraphQL data source definitions obtained from GraphQL data source itself.
	 */
	private Map<String,fsGraphQLMetaData> DataDefinitions;
	/**
	 * Map of configured GraphQL reports
	 */
	private Map<String,fsGraphQLConfig> QueryConfig;
	/**
	 * Configuration information about each data source
	 */
	private Map<String,DataSourceGraphQLConfig> Config;

	/**
	 * Private, so the only instance is the one held by SingletonHolder and shared by every caller
	 * of getInstance.
	 */
	private fsGraphQLDataManager() {
		DataDefinitions = new HashMap<String,fsGraphQLMetaData>();
		QueryConfig = new HashMap<String,fsGraphQLConfig>();
		Config = new HashMap<String,DataSourceGraphQLConfig>();
	}
	
	/**
	 * JVM class initialisation creates the instance once, on the first getInstance call, with no
	 * explicit locking.
	 */
	private static class SingletonHolder {
		static private fsGraphQLDataManager instance = new fsGraphQLDataManager();		
	}
	
	/**
	 * Return the singleton instance of the class
	 * @return
	 */
	public static fsGraphQLDataManager getInstance() {
		return SingletonHolder.instance;
	}
	
	/**
	 * Configure parameters of class
	 * @param c
	 */
	protected void configure(DataSourceGraphQLConfig c) {
		// Keyed by c.Name, which is the data source ID later passed to discovery; registering the
		// same name again replaces the earlier entry.
		this.Config.put(c.Name, c);
	}
	
	/**
	 * Runs a __type introspection query for one type name and maps data.__type into a field list.
	 * Any failure, whether a non-200 status, an unparsable body or missing fields, is logged and
	 * yields null, so callers must handle null.
	 */
	private fsGraphQLMetaData.fsGraphQLObjectDefinitions fetchObjectMetaData(fsConnectionGraphQL gql, fsGraphQLMetaData.fsGraphQLObjectType theObjectType) {
		fsGraphQLMetaData.fsGraphQLObjectDefinitions response = null;
		try {
			Util_Logger.debug(logger,"Querying schema definition for object type ["+theObjectType.name+"]");
			fsGraphQLPayload query = new fsGraphQLPayload();
			query.query = "{\n" + "  __type(name: \"" + theObjectType.name + "\") {\n" + "    fields {\n" + "      name\n"
					+ "      description\n" + "      type {\n" + "        kind\n" + "        name\n"
					+ "        description\n" + "      }\n" + "    }\n" + "  }\n" + "}";
			String body = JsonUtilities.toJson(query);
			Util_Logger.debug(logger,"GraphQL Schema query request: "+body);
			WebHttpResponse raw_response = gql.readData(body);
			if (raw_response.ReturnCode != 200) {
				throw new Exception("Error extracting meta data, return code = " + raw_response.ReturnCode + ": "
						+ raw_response.Body);
			}

			Util_Logger.debug(logger,"GraphQL schema query response: "+raw_response.Body);

			response = JsonUtilities.fromJson(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(raw_response.Body, "data"), "__type"), fsGraphQLMetaData.fsGraphQLObjectDefinitions.class);
			if (response == null) {
				throw new Exception("Unable to deserialize schema definition");
			}
			if (response.fields == null) {
				throw new Exception("Unable to deserialize schema definition fields");
			}			
		}
		catch (Exception ex) {
			Util_Logger.errorNoRaise(logger, ex, "error fetching GraphQL schema definition for object ["+theObjectType.name+"]: "+ex.getMessage());
		}			
		
		return response;
	}
	
	/**
	 * Only fields whose type kind is OBJECT trigger a per-type fetch. The result is stored under
	 * the field's name, not its type name, and carries the isObject flag. A name already present
	 * in md is not fetched again.
	 */
	private void processSchemaObjectDefinition(fsConnectionGraphQL gql, fsGraphQLMetaData md, fsGraphQLMetaData.fsGraphQLObjectDefinition obj, boolean isObject) {
		// fetch JSON object definition for the object
		if (obj.type != null && obj.type.kind != null) {
			if (obj.type.kind.equalsIgnoreCase(TYPE_OBJECT)) {
				if (md.DataDefinitions.get(obj.name) == null) {
					fsGraphQLMetaData.fsGraphQLObjectDefinitions def = fetchObjectMetaData(gql, obj.type);
					if (def != null) {
						def.isObject = isObject;
						md.DataDefinitions.put(obj.name, def);						
					}
				}
			}
		}
	}
	
	/**
	 * Returns the cached report set for an ID. On first use it parses the XML file named by that
	 * source's GraphQLConfig, stamps it with the ID and caches it, so the file is read once per
	 * ID.
	 */
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Data is populate via XML serialisation")
	private synchronized fsGraphQLConfig getGraphQLConfig(String theId) {
		fsGraphQLConfig results = QueryConfig.get(theId);		
		if (results == null) {
			synchronized (QueryConfig) {
				String fn = Config.get(theId).GraphQLConfig;				
				
				XStream xstream = XmlUtilities.getConverter();				
				// Both classes' annotations are registered before fromXML, so XStream maps the XML
				// element names declared on them.
				xstream.processAnnotations(fsGraphQLConfig.class);
				xstream.processAnnotations(fsGraphQLConfig.fsGraphQLReport.class);
				results = (fsGraphQLConfig)xstream.fromXML(new File(fn));
				// Set after parsing, so it always holds the lookup ID whatever the file contains.
				results.DataSourceId = theId;
				QueryConfig.put(theId, results);
				Util_Logger.info(logger,"Loaded [%d] GraphQL report definitions for data source [%s]",results.Reports.size(),theId);
			}		
		}
		return results;		
	}
	
	/**
	 * Failures, including a blank ID, are logged rather than thrown, so a caller cannot tell
	 * whether discovery succeeded except by using the cache afterwards.
	 */
	public void discoverAvailableObjects(String theId, fsConnectionGraphQL gql) {	
		try {
			if (Util.isBlank(theId)) {
				throw new Exception("Data source ID must be specified");
			}

			// Minutes, as the Calendar.MINUTE offset below shows.
			int metadata_timeout = Config.get(theId).MetadataTimeout;

			// Get report definition details
			getGraphQLConfig(theId);

			// See if the cached data definition has expired
			boolean refresh_metadata = false;
			// Example: a timestamp of 10:00 with a 30 minute timeout triggers a refresh only once
			// the current time is after 10:30. A missing entry or a missing timestamp always
			// triggers a refresh.
			fsGraphQLMetaData dsMetaData = DataDefinitions.get(theId);
			if (dsMetaData == null) {
				refresh_metadata = true;
			} else {
				Date dt_expire = dsMetaData.DataTimestamp;
				if (dt_expire == null) {
					refresh_metadata = true;
				} else {
					Date dt_chk = Util.dateOffset(dt_expire, metadata_timeout, Calendar.MINUTE);
					refresh_metadata = (new Date().after(dt_chk));
				}
			}
			
			if (refresh_metadata) {
				Util_Logger.debug(logger,"Preparing GraphQL Schema query request to : " + gql.getBaseURL());
				// Built separately and published only after both queries succeed, so an exception
				// leaves any earlier cached schema in place.
				fsGraphQLMetaData dsMetaData1 = new fsGraphQLMetaData();
				// Query GraphQL data source for object definitions. We have to do this in two steps, first by querying
				// all query objects, then query each object for its type definition
				fsGraphQLPayload query1 = new fsGraphQLPayload();
				// First step: root query fields with their type kind, name and element type name.
				query1.query = "{\n" + 
						"  __schema {\n" + 
						"    queryType {\n" + 
						"      fields {\n" + 
						"        name\n" + 
						"        description\n" + 
						"        type{\n" + 
						"          kind\n" + 
						"          name\n" + 
						"          ofType {\n" + 
						"            name          }\n" + 
						"        }\n" + 
						"      }\n" + 
						"    }\n" + 
						"  }\n" + 
						"}";
				String body1 = JsonUtilities.toJson(query1);
				Util_Logger.debug(logger,"GraphQL Schema query request: "+body1);
				WebHttpResponse response1 = gql.readData(body1);
				if (response1.ReturnCode != 200) {
					throw new Exception("Error extracting meta data, return code = " + response1.ReturnCode + ": "
							+ response1.Body);
				}

				Util_Logger.debug(logger,"GraphQL schema query response: "+response1.Body);

				// Unwraps data, then __schema, then queryType; its fields are the root query
				// fields.
				fsGraphQLMetaData.fsGraphQLObjectDefinitions objDef1 = JsonUtilities.fromJson(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(response1.Body, "data"), "__schema"), "queryType"), fsGraphQLMetaData.fsGraphQLObjectDefinitions.class);
				if (objDef1 == null) {
					throw new Exception("Unable to deserialize schema definition");
				}
				if (objDef1.fields == null) {
					throw new Exception("Unable to deserialize schema definition fields");
				}

				// Each OBJECT-kind root field costs one extra __type request, so the number of
				// requests grows with the number of such fields.
				for (fsGraphQLMetaData.fsGraphQLObjectDefinition obj : objDef1.fields) {
					processSchemaObjectDefinition(gql, dsMetaData1, obj, true);
				}
				
				// Now get all type definitions
				fsGraphQLPayload query2 = new fsGraphQLPayload();
				// Second step: every type in the schema together with its fields.
				query2.query = "{\n" + 
						"  __schema {\n" + 
						"    types {\n" + 
						"      name\n" + 
						"      fields {\n" + 
						"        name\n" + 
						"        type {\n" + 
						"          kind\n" + 
						"          name\n" + 
						"          ofType {\n" + 
						"            name          }\n" + 
						"        }\n" + 
						"      }\n" + 
						"    }\n" + 
						"  }\n" + 
						"}";
				String body2 = JsonUtilities.toJson(query2);
				Util_Logger.debug(logger,"GraphQL Schema query request: "+body2);
				WebHttpResponse response2 = gql.readData(body2);
				if (response2.ReturnCode != 200) {
					throw new Exception("Error extracting meta data, return code = " + response2.ReturnCode + ": "
							+ response2.Body);
				}

				Util_Logger.debug(logger,"GraphQL schema query response: "+response2.Body);

				fsGraphQLMetaData.fsGraphQLTypeDefinitionsList objDef2 = JsonUtilities.fromJson(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(response2.Body, "data"), "__schema"), fsGraphQLMetaData.fsGraphQLTypeDefinitionsList.class);
				if (objDef2 == null) {
					throw new Exception("Unable to deserialize schema definition");
				}
				if (objDef2.types == null) {
					throw new Exception("Unable to deserialize schema definition fields");
				}				
				// Stored by type name with isObject false. A type whose name matches a root field
				// name overwrites the first-step entry and is then counted as a type.
				for (fsGraphQLMetaData.fsGraphQLObjectDefinitions obj : objDef2.types) {
					obj.isObject = false; // indicate this object was not a top-level GraphQL object definition
					dsMetaData1.DataDefinitions.put(obj.name, obj);
				}

				// Save data source meta-data
				synchronized (DataDefinitions) {
					DataDefinitions.put(theId, dsMetaData1);
				}

				// Print audit
				int iObjects = 0;
				int iTypes = 0;
				for (fsGraphQLMetaData.fsGraphQLObjectDefinitions obj : dsMetaData1.DataDefinitions.values()) {
					if (obj.isObject) {
						iObjects++;
					} else {
						iTypes++;
					}
				}
				Util_Logger.info(logger,"Discovered "+iObjects+" GraphQL objects and "+iTypes+" type definitions available from data source ["+theId+"]");
			}						
		}
		catch (Exception ex) {
			Util_Logger.errorNoRaise(logger, ex, "Error extracting meta data from "+gql.getBaseURL()+": "+ex.getMessage());
		}
	}
	
	/**
	 * Appends the selection for theObjectId to sb. Each field name is written, and OBJECT fields,
	 * or LIST fields through their element type, recurse into that type inside braces.
	 * theExpandingTypes holds the types on the current recursion path, and a field whose type is
	 * already on it is omitted, which stops cycles. Removing theObjectId at the end lets the same
	 * type appear again in sibling branches. Example: Order with id (SCALAR) and customer (OBJECT
	 * Customer with name) gives "{ id customer { name } } ". It throws if the source or type has
	 * not been discovered.
	 */
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by JSON serialisation")
	private void buildObjectAttributes(String theDataSourceId, String theObjectId, StringBuilder sb, boolean isFirst, HashSet<String> theExpandingTypes) throws Exception {
		if (DataDefinitions != null) {
			fsGraphQLMetaData gql = DataDefinitions.get(theDataSourceId);
			if (gql == null) {
				throw new Exception("GraphQL data definitions not available for data source ["+theDataSourceId+"]");
			}
			if (gql.DataDefinitions == null) {
				throw new Exception("GraphQL data definitions not available for data source ["+theDataSourceId+"]");
			}
			
			fsGraphQLMetaData.fsGraphQLObjectDefinitions obj_type = gql.DataDefinitions.get(theObjectId);
			if (obj_type == null) {
				throw new Exception("GraphQL data definitions not available for object ["+theObjectId+"] in data source ["+theDataSourceId+"]");
			}
			if (obj_type.fields == null) {
				throw new Exception("GraphQL data definitions not available for object ["+theObjectId+"] in data source ["+theDataSourceId+"]");
			}
			
			theExpandingTypes.add(theObjectId);
			// Only nested calls pass isFirst true. The public overload passes false to get the
			// bare field list without outer braces.
			if (isFirst) sb.append("{ ");
			
			for (fsGraphQLMetaData.fsGraphQLObjectDefinition obj : obj_type.fields) {
				if (obj.type.kind.equalsIgnoreCase(TYPE_OBJECT)) {
					// A field whose type is already being expanded on this path is left out
					if (theExpandingTypes.contains(obj.type.name)) continue;
					sb.append(obj.name);
					sb.append(" ");
					
					buildObjectAttributes(theDataSourceId, obj.type.name, sb, true, theExpandingTypes);
				}
				else if (obj.type.kind.equalsIgnoreCase(TYPE_LIST)) {
					// LIST fields recurse into the element type named by ofType.
					if (theExpandingTypes.contains(obj.type.ofType.name)) continue;
					sb.append(obj.name);
					sb.append(" ");
					
					buildObjectAttributes(theDataSourceId, obj.type.ofType.name, sb, true, theExpandingTypes);
				}
				else {
					sb.append(obj.name);
					sb.append(" ");					
				}
				
			}
			
			if (isFirst) sb.append("} ");
			theExpandingTypes.remove(theObjectId);
		}
		else {
			throw new Exception("GraphQL data definitions not available");
		}
	}
	
	/**
	 * Returns the top-level fields without enclosing braces, for example "id customer { name } ".
	 */
	public StringBuilder buildObjectAttributes(String theDataSourceId, String theObjectId) throws Exception {
		StringBuilder results = new StringBuilder();
		buildObjectAttributes(theDataSourceId, theObjectId, results, false, new HashSet<String>());
		return results;
	}
	
	/**
	 * Only the first entry of the parameter map, in the map's iteration order, becomes the query
	 * argument, and its value is inserted as written. Example: object order with {id=42} gives
	 * "{\norder(id: 42)\n{ ... } }". An empty map makes Optional.get throw NoSuchElementException.
	 */
	public String buildGetObjectQuery(String theDataSourceId, String theObjectId, Map<String,String> theEventParameters) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		Optional<Map.Entry<String, String>> idParam = theEventParameters.entrySet().stream().findFirst();
		sb.append("{\n"+theObjectId+"("+ idParam.get().getKey() + ": " + idParam.get().getValue()+")"+"\n");
		buildObjectAttributes(theDataSourceId, theObjectId, sb, true, new HashSet<String>());
		sb.append("}");
		
		return sb.toString();
	}
	
	
	
	/**
	 * Builds a file descriptor for a report without fetching any data. The report is found
	 * case-insensitively by ID in the cached report set, and the first match wins.
	 */
	public fsFileInfo getReport(String theDataSource, 
								String theReportId, 
								Integer theURLVersion, 
								fsEventData theEventDetail) throws Exception {
	
		// Get report definition from configuration details
		fsGraphQLConfig rep_config = QueryConfig.get(theDataSource);
		if (rep_config == null) {
			throw new Exception("Unable to fetch GraphQL report definition for data source ["+theDataSource+"]");
		}
		
		fsGraphQLConfig.fsGraphQLReport report = null;
		if (rep_config.Reports != null) {
			for (fsGraphQLConfig.fsGraphQLReport r : rep_config.Reports) {
				if (r.Id.equalsIgnoreCase(theReportId)) {
					report = r;
					break;
				}
			}
		}
						
		if (report == null) {
			throw new Exception("Unable to fetch GraphQL report definition ["+theReportId+"]");
		}
		
		String fileName_format = report.Filename;
		// Used when the report definition has no Filename: the report ID token plus a millisecond
		// timestamp keep names distinct.
		String BUILT_IN_FILENAME_FORMAT = "public_{report_id}_{date:yyyyMMddHHmmssSSS}.json";
		if (Util.isBlank(fileName_format)) {
			Util_Logger.warning(logger, "Missing Filename attribute for GraphQL report ["+report.Id+"], applying default output filename");
			fileName_format = BUILT_IN_FILENAME_FORMAT;
		}
		
		// Prepare file item for the report
		fsFileInfo item = new fsFileInfo();
	
		// Size and modified date stay unknown (null) until the report is produced.
		item.setFileType(fsFileTypeEnum.FILE);
		item.setSize(null);
		item.setModifiedDate(null, false);	
		fsEventData eventData = theEventDetail;
		if (eventData == null) {
			eventData = new fsEventData();
		}
		// The report definition travels with the event data. When the caller supplies
		// theEventDetail, that object itself is modified.
		eventData.setMessageObject(report);
		item.setEventData(eventData);
		
		Map<String,String> params = new HashMap<String,String>();
				
		// add report ID
		params.put("report_id", report.Id);

		// Add the URL version
		if (theURLVersion != null) {
			params.put("version", theURLVersion.toString());
		}			
		
		// add all the parameter key-value pairs to the resolved token values
		if (theEventDetail != null && theEventDetail.getEventParameters() != null) {
			// Added last, so an event parameter named report_id or version overrides the built-in
			// value.
			params.putAll(theEventDetail.getEventParameters());
		}	
				
		// substitute properties and date expressions in file-name
		String filename_expanded = ConfigTokenResolver.process(fileName_format, params);
		
		item.setFilename(filename_expanded);	
		
		return item;
	}
}
