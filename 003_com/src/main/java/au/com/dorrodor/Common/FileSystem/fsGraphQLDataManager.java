package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsGraphQLConfig.fsGraphQLEvent;
import au.com.dorrodor.Common.FileSystem.fsGraphQLConfig.fsGraphQLReport;
import au.com.dorrodor.Common.FileSystem.fsGraphQLMetaData.fsGraphQLObjectDefinition;
import au.com.dorrodor.Common.FileSystem.fsGraphQLMetaData.fsGraphQLObjectDefinitions;
import au.com.dorrodor.Common.FileSystem.fsGraphQLMetaData.fsGraphQLObjectType;
import au.com.dorrodor.Common.FileSystem.fsGraphQLMetaData.fsGraphQLTypeDefinitionsList;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that caches, per data source ID, the GraphQL schema metadata, the parsed query
 * configuration and the list of event reports still waiting to complete.
 */
public class fsGraphQLDataManager {
	private static Logger logger = LoggerFactory.getLogger(fsGraphQLDataManager.class);
	
	public static final String TYPE_SCALAR = "SCALAR";
	public static final String TYPE_OBJECT = "OBJECT";
	public static final String TYPE_LIST = "LIST";
		
	/**
	 * Keyed by data source ID and replaced as a whole on each refresh, so readers see either the
	 * old or the new set of definitions, never a partly built one.
	 */
	private Map<String, fsGraphQLMetaData> DataDefinitions = new HashMap<String, fsGraphQLMetaData>();
	private Map<String, fsGraphQLConfig> QueryConfig = new HashMap<String, fsGraphQLConfig>();
	/**
	 * Keyed by data source ID; each list holds reports from earlier notifications that have not
	 * yet completed, expired or run out of attempts.
	 */
	private Map<String, List<fsFileInfo>> ReportingEvents = new HashMap<String, List<fsFileInfo>>();
	
	private fsGraphQLDataManager() {
	}

	private static class SingletonHolder {
		/**
		 * Holder idiom: the instance is created when getInstance first touches this class, and
		 * class initialisation makes that creation thread-safe without locking.
		 */
		private static fsGraphQLDataManager instance = new fsGraphQLDataManager(); 
	}

	public static fsGraphQLDataManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Method to extract the field metadata details for an object type
	 * @param theConnection GraphQL connection
	 * @param theObjectType the object type to extract the details
	 */
	private fsGraphQLObjectDefinitions fetchObjectMetaData(fsConnectionGraphQL theConnection, fsGraphQLObjectType theObjectType) {
		// Stays null on any failure, because the catch below logs and swallows the exception and
		// callers test for null.
		fsGraphQLObjectDefinitions metadata = null;
		
		try {
			Util_Logger.debug(logger, "Querying schema definition for object type [" + theObjectType.name + "]");
						
			// Populate initial query
			fsGraphQLPayload payload = new fsGraphQLPayload();
			// The type name is spliced into the query text directly, so a name containing a quote
			// would break the query.
			payload.query = "{\n"+
							"  __type(name: \"" + theObjectType.name +"\") {\n"+
							"    fields {\n"+
							"      name\n"+
							"      description\n"+
							"      type {\n"+
							"        kind\n"+
							"        name\n"+
							"        description\n"+
							"      }\n"+
							"    }\n"+
							"  }\n"+
							"}";
			
			String json = JsonUtilities.toJson(payload);
			Util_Logger.debug(logger, "GraphQL Schema query request: " + json);
			
			// Execute the query to extract the meta data
			WebHttpResponse response = theConnection.readData(json);
			
			if (response.ReturnCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("Error extracting meta data, return code = " + response.ReturnCode + ": " + response.Body);
			}
			
			Util_Logger.debug(logger, "GraphQL schema query response: " + response.Body);
			
			// Convert the JSON response into an internal format
			metadata = JsonUtilities.fromJson(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(response.Body, "data"), "__type"), fsGraphQLObjectDefinitions.class);
			
			if (metadata == null) {
				throw new Exception("Unable to deserialize schema definition");
			}
			
			if (metadata.fields == null) {
				throw new Exception("Unable to deserialize schema definition fields");
			}
		}
		catch (Exception ex) {
			Util_Logger.errorNoRaise(logger, "error fetching GraphQL schema definition for object [" + theObjectType.name + "]: " + ex.getMessage(), ex);
		}
		return metadata;
	}
	
	/**
	 * Method to process each object returned from the schema query, and any child lookup if required
	 * @param theConnection GraphQL connection
	 * @param theMetaData the meta data container
	 * @param theObjectDefinition the definition to process
	 * @param isObject true if root node, false if the data is an inner type
	 */
	private void processSchemaObjectDefinition(fsConnectionGraphQL theConnection, fsGraphQLMetaData theMetaData, fsGraphQLObjectDefinition theObjectDefinition, boolean isObject) {
		// Only OBJECT-kind fields trigger an extra __type query; scalars and lists are skipped
		// here and picked up later from the full types query.
		if (theObjectDefinition.type != null) {
			if (theObjectDefinition.type.kind != null) {
				if (theObjectDefinition.type.kind.equalsIgnoreCase(TYPE_OBJECT)) {
					// Keyed by field name rather than type name, so a field already recorded is
					// not fetched again within the same discovery run.
					if (theMetaData.DataDefinitions.get(theObjectDefinition.name) == null) {
						fsGraphQLObjectDefinitions objDef = fetchObjectMetaData(theConnection, theObjectDefinition.type);
						if (objDef != null) {
							objDef.isObject = isObject;
							theMetaData.DataDefinitions.put(theObjectDefinition.name, objDef);
						}
					}
				}
			}
		}
	}
		
	/**
	 * The method is already synchronized on this object, so the inner lock on QueryConfig only
	 * matters for code that locks that map elsewhere.
	 */
	private synchronized fsGraphQLConfig getGraphQLConfig(String theDataSourceId) {
		// Once a data source's config is cached it is never reloaded, and changes to the XML file
		// take effect only after a restart.
		fsGraphQLConfig config = this.QueryConfig.get(theDataSourceId);
		
		// Loading the data source meta details and cache them for later use
		if (config == null) {
			synchronized (this.QueryConfig) {
				FilesystemManager fsMgr = FilesystemManager.getInstance();
				// An unset config key yields an empty path, so fromXML on new File("") fails and
				// the exception goes to the caller.
				String configName = fsMgr.getConfig(theDataSourceId + "_graphql_config", "");
				
				XStream xStream = XmlUtilities.getConverter();
				xStream.processAnnotations(fsGraphQLConfig.class);
				xStream.processAnnotations(fsGraphQLConfig.fsGraphQLEvent.class);
				xStream.processAnnotations(fsGraphQLConfig.fsGraphQLReport.class);
				
				fsGraphQLConfig newConfig = (fsGraphQLConfig) xStream.fromXML(new File(configName));
				
				newConfig.DataSourceId = theDataSourceId;
				
				if (newConfig.EventMessageTimeoutSecs == null) {
					// Only used when the XML gives no timeout; the config key name is kept exactly
					// as written because it is the key that gets looked up.
					newConfig.EventMessageTimeoutSecs = Integer.parseInt(fsMgr.getConfig(theDataSourceId + "_graphql_event_messaage_timeout", "120"));
				}
				QueryConfig.put(theDataSourceId, newConfig);
				config = newConfig;
			}
		}
		return config;
	}
	
	/**
	 * Method to extract object and metadata from the schema information
	 * @param theDataSourceId unique data source identifier
	 * @param theConnection the target source to query to get the GraphQL meta data
	 */
	public void discoverAvailableObjects(String theDataSourceId, fsConnectionGraphQL theConnection) {
		try {
			if (Util.isBlank(theDataSourceId)) {
				throw new Exception("Data source ID must be specified");
			}
			
			// Default of one day - information expected to change infrequently ...
			int metaDataTTLMins = Integer.parseInt(FilesystemManager.getInstance().getConfig(theDataSourceId + "_metadata_timeout", "1440"));		
			
			// Loads the query config as a side effect, so the config-dependent methods can find it
			// after discovery.
			getGraphQLConfig(theDataSourceId);
			
			boolean areNewObjectsNeeded = false;

			fsGraphQLMetaData metaData = DataDefinitions.get(theDataSourceId);
			if (metaData == null) {
				areNewObjectsNeeded = true;
			}
			else if(metaData.DataTimestamp == null) {
				areNewObjectsNeeded = true;
			}
			else {
				// More than defined TTL? Refresh stale connect definition
				areNewObjectsNeeded = new Date().after(Util.dateOffset(metaData.DataTimestamp, metaDataTTLMins, Calendar.MINUTE));
			}
			
			if (areNewObjectsNeeded) {	
				Util_Logger.debug(logger, "Preparing GraphQL Schema query request to : " + theConnection.getBaseURL());

				// New definitions collected before adding to the DataDefinitions map
				fsGraphQLMetaData newObjects = new fsGraphQLMetaData();
				
				// Populate initial query
				fsGraphQLPayload payload = new fsGraphQLPayload();
				payload.query = "{\n"+
								"  __schema {\n"+
								"    queryType {\n"+
								"      fields {\n"+
								"        name\n"+
								"        description\n"+
								"        type{\n"+
								"          kind\n"+
								"          name\n"+
								"          ofType {\n"+
								"            name"+
								"          }\n"+
								"        }\n"+
								"      }\n"+
								"    }\n"+
								"  }\n"+
								"}";
				
				String json = JsonUtilities.toJson(payload);
				
				Util_Logger.debug(logger, "GraphQL Schema query request: " + json);
								
				// Execute the query to extract the meta data
				WebHttpResponse response = theConnection.readData(json);
				
				if (response.ReturnCode != HttpURLConnection.HTTP_OK) {
					throw new Exception("Error extracting meta data, return code = " + response.ReturnCode + ": " + response.Body);
				}
				
				Util_Logger.debug(logger, "GraphQL schema query response: " + response.Body);
				
				// Convert the JSON response into an internal format
				fsGraphQLObjectDefinitions schemaDefinition = JsonUtilities.fromJson(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(response.Body, "data"), "__schema"), "queryType"), fsGraphQLObjectDefinitions.class);
				
				if (schemaDefinition == null) {
					throw new Exception("Unable to deserialize schema definition");
				}
				
				if (schemaDefinition.fields == null) {
					throw new Exception("Unable to deserialize schema definition fields");
				}
				
				// First process details from the initial query
				for (fsGraphQLObjectDefinition field: schemaDefinition.fields) {
					// Root query fields are flagged isObject=true, and the summary count below
					// uses this flag.
					processSchemaObjectDefinition(theConnection, newObjects, field, true);
				}
				
				// Query for type information
				payload = new fsGraphQLPayload();
				payload.query = "{\n"+
								"  __schema {\n"+
								"    types {\n"+
								"      name\n"+
								"      fields {\n"+
								"        name\n"+
								"        type {\n"+
								"          kind\n"+
								"          name\n"+
								"          ofType {\n"+
								"            name"+
								"          }\n"+
								"        }\n"+
								"      }\n"+
								"    }\n"+
								"  }\n"+
								"}";
				
				json = JsonUtilities.toJson(payload);
				
				Util_Logger.debug(logger, "GraphQL Schema query request: " + json);
								
				// Execute the query to extract the meta data
				response = theConnection.readData(json);
				
				if (response.ReturnCode != HttpURLConnection.HTTP_OK) {
					throw new Exception("Error extracting meta data, return code = " + response.ReturnCode + ": " + response.Body);
				}
				
				Util_Logger.debug(logger, "GraphQL schema query response: " + response.Body);
				
				// Convert the JSON response into an internal format
				fsGraphQLTypeDefinitionsList metadataTypes = JsonUtilities.fromJson(JsonUtilities.getJsonObject(JsonUtilities.getJsonObject(response.Body, "data"), "__schema"), fsGraphQLTypeDefinitionsList.class);
				
				if (metadataTypes == null) {
					throw new Exception("Unable to deserialize schema definition");
				}
				
				if (metadataTypes.types == null) {
					throw new Exception("Unable to deserialize schema definition fields");
				}
				
				// Runs after the root pass and uses put, so any entry with the same name is
				// replaced and its isObject is set to false, which can lower the object count.
				for (fsGraphQLObjectDefinitions definition: metadataTypes.types) {
					definition.isObject = false;
					newObjects.DataDefinitions.put(definition.name, definition);
				}
				
				// Only the map put is locked; readers such as buildObjectAttributes access
				// DataDefinitions without this lock.
				synchronized (this.DataDefinitions) {
					DataDefinitions.put(theDataSourceId, newObjects);
				}
				
				// Get a summary of the results
				int objCount = 0;
				int typeCount = 0;
				for (fsGraphQLObjectDefinitions def: newObjects.DataDefinitions.values()) {
					if (def.isObject) {
						objCount++;
					}
					else {
						typeCount++;
					}
				}
				
				Util_Logger.info(logger, "Discovered " + objCount + " GraphQL objects and " + typeCount + " type definitions available from data source [" + theDataSourceId + "]");
			}
		}
		catch (Exception ex) {
			// Any failure is logged but not rethrown, so callers can't tell a failed discovery
			// from a fresh cache; the old definitions, if any, stay in place.
			Util_Logger.errorNoRaise(logger, "Error extracting meta data from " + theConnection.getBaseURL() + ": " + ex.getMessage(), ex);
		}
	}
	
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",justification = "Objects populated by JSON serialisation")	
	private void buildObjectAttributes(String theDataSourceId, String theObjectId, StringBuilder theDataAttributes, boolean theEncloseInBrackets) throws Exception {
		buildObjectAttributes(theDataSourceId, theObjectId, theDataAttributes, theEncloseInBrackets, new HashSet<String>());
	}
	
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",justification = "Objects populated by JSON serialisation")
	private void buildObjectAttributes(String theDataSourceId, String theObjectId, StringBuilder theDataAttributes, boolean theEncloseInBrackets, Set<String> theExpandingTypes) throws Exception {
		// Recursively appends field names in GraphQL selection-set syntax; object and list fields
		// recurse into their type's fields, wrapped in braces.
		if (DataDefinitions != null) {
			fsGraphQLMetaData md = DataDefinitions.get(theDataSourceId);
			if (md == null) {
				throw new Exception("GraphQL data definitions not available for data source [" + theDataSourceId + "]");
			}
			if (md.DataDefinitions == null) {
				throw new Exception("GraphQL data definitions not available for data source [" + theDataSourceId + "]");
			}
			fsGraphQLObjectDefinitions od = md.DataDefinitions.get(theObjectId);
			if (od == null) {
				throw new Exception("GraphQL data definitions not available for object [" + theObjectId + "] in data source [" + theDataSourceId + "]");
			}
			if (od.fields == null) {
				throw new Exception("GraphQL data definitions not available for object [" + theObjectId + "] in data source [" + theDataSourceId + "]");
			}
			
			theExpandingTypes.add(theObjectId);
			if (theEncloseInBrackets) {
				theDataAttributes.append("{ ");
			}
			for (fsGraphQLObjectDefinition f: od.fields) {
				// Assumes every field has a type with a non-null kind; a null there throws
				// NullPointerException to the caller.
				if (f.type.kind.equalsIgnoreCase(TYPE_OBJECT)) {
					// A field whose type is already being expanded on this path is left out.
					if (theExpandingTypes.contains(f.type.name)) {
						continue;
					}
					theDataAttributes.append(f.name);
					theDataAttributes.append(" ");
					// OBJECT fields look up definitions by type name, as stored from the types
					// query.
					buildObjectAttributes(theDataSourceId, f.type.name, theDataAttributes, true, theExpandingTypes);
				}
				else if (f.type.kind.equalsIgnoreCase(TYPE_LIST)) {
					if (theExpandingTypes.contains(f.type.ofType.name)) {
						continue;
					}
					theDataAttributes.append(f.name);
					theDataAttributes.append(" ");
					// LIST fields look up definitions by element type name, read from ofType,
					// which must be present.
					buildObjectAttributes(theDataSourceId, f.type.ofType.name, theDataAttributes, true, theExpandingTypes);
				}
				else {
					theDataAttributes.append(f.name);
					theDataAttributes.append(" ");
				}
			}
			if (theEncloseInBrackets) {
				theDataAttributes.append("} ");
			}
			theExpandingTypes.remove(theObjectId);
		}
		else {
			throw new Exception("GraphQL data definitions not available");
		}
	}
	
	/**
	 * Method to build the data attributes list required to fetch the object and any of its child data attributes
	 * @param theDataSourceId unique data source identifier
	 * @param theObjectId the object to fetch
	 * @return the data attributes list
	 * @throws Exception on error
	 */
	public StringBuilder buildObjectAttributes(String theDataSourceId, String theObjectId) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Root attributes are left unbraced, so the caller supplies the surrounding selection
		// syntax.
		buildObjectAttributes(theDataSourceId, theObjectId, sb, false);
		return sb;
	}	
	
	/**
	 * Constructs the query for a single object
	 * @param theDataSourceId
	 * @param theObjectId
	 * @param theEventParameters
	 * @return
	 * @throws Exception
	 */
	public String buildGetObjectQuery(String theDataSourceId, String theObjectId, Map<String, String> theEventParameters) throws Exception {
		StringBuilder sb = new StringBuilder();
		
		// Only the first map entry becomes the query argument and the rest are ignored; an empty
		// map makes get() throw NoSuchElementException.
		Optional<Entry<String, String>> firstKey = theEventParameters.entrySet().stream().findFirst();
		
		// The value is inserted as is, with no quoting. For example, id and 5 give "{\nObj(id:
		// 5)\n", and string values need their quotes already included.
		sb.append("{\n" + theObjectId +"("+ firstKey.get().getKey() +": "+ firstKey.get().getValue() +")\n");
		this.buildObjectAttributes(theDataSourceId, theObjectId, sb, true);
		sb.append("}");

		return sb.toString();
	}
	
	/**
	 * Method to return the list of events to subscribe to
	 * @param theDataSourceId unique data source identifier
	 * @return list the event list
	 * @throws Exception on error
	 */
	public List<String> getEventSubscriptionList(String theDataSourceId) throws Exception {
		List<String> eventList = new ArrayList<String>(); 
		
		// Reads the cache without the config lock; the config must already be loaded by
		// getGraphQLConfig through discovery.
		if (QueryConfig != null) {
			fsGraphQLConfig config = QueryConfig.get(theDataSourceId);
			if (config != null) {
				if (config.Events != null) {
					for (fsGraphQLEvent event: config.Events) {
						// Blank notification messages belong to periodic events, so they are not
						// subscribed to.
						if (!Util.isBlank(event.NotificationMessage)) {
							eventList.add(event.NotificationMessage);
						}
					}
				}
				else {
					throw new Exception("GraphQL query configuration missing Events definitions for data source [" + theDataSourceId + "]");
				}
			}
			else {
				throw new Exception("GraphQL query configurations not loaded for data source [" + theDataSourceId + "]");
			}
		}
		else {
			throw new Exception("GraphQL query configurations not loaded");
		}
		
		return eventList;
	}
	
	private fsGraphQLEvent getEventConfigForNotification(String theDataSourceId, String theNotificationMessage) throws Exception {
		fsGraphQLEvent eventConfig = null;
		
		// Get the resulting report configurations
		if (QueryConfig != null) {
			fsGraphQLConfig config = QueryConfig.get(theDataSourceId);
			if (config != null) {
				if (config.Events != null) {
					for (fsGraphQLEvent event: config.Events) {
						// Periodic events may have no notification message
						if (event.NotificationMessage != null && event.NotificationMessage.equalsIgnoreCase(theNotificationMessage)) {
							eventConfig = event;
							break;
						}
					}
					
					if (eventConfig == null) {
						throw new Exception("GraphQL query configuration missing Notification Message [" + theNotificationMessage + "] definitions for data source [" + theDataSourceId + "]");
					}
				}
				else {
					throw new Exception("GraphQL query configuration missing Events definitions for data source [" + theDataSourceId + "]");
				}
			}
			else {
				throw new Exception("GraphQL query configurations not loaded for data source [" + theDataSourceId + "]");
			}
		}
		else {
			throw new Exception("GraphQL query configurations not loaded");
		}
		
		return eventConfig;
	}
	
	private fsFileInfo getNewReport(fsGraphQLReport report, String theEventId, Integer theUrlVersion, fsEventData theEventData) throws ApplicationException {
		String outputFilenamePattern = report.Filename;
		
		if (Util.isBlank(outputFilenamePattern)) {
			Util_Logger.warning(logger, "Missing Filename attribute for GraphQL report [" + report.Id + "], applying default output filename");
			// Tokens in braces are resolved by FileNameTokenResolver; event_id is missing for an
			// event with a blank ID.
			outputFilenamePattern = "public_{event_id}_{date:yyyyMMddHHmmssSSS}.json";				
		}
		
		fsFileInfo fi = new fsFileInfo();
		fi.setFileType(fsFileTypeEnum.FILE);
		
		// NOTE these will be updated at runtime
		fi.setSize(null);
		// Size and modified date are left unknown until a worker produces the report.
		fi.setModifiedDate(null, false);
		
		if (theEventData != null) {
			theEventData.setEventData(report);
			fi.setEventData(theEventData);
		}
		
		// Construct a set of tokens to be replaced within the filename pattern
		Map<String, String> tokens = new HashMap<String, String>();
		if (!Util.isBlank(theEventId)) {
			tokens.put("event_id", theEventId);
		}
		tokens.put("report_id", report.Id);
		if (theUrlVersion != null) {
			tokens.put("version", theUrlVersion.toString());
		}
		
		if (theEventData != null) {
			if (theEventData.getEventParameters() != null) {
				// Event parameters are added last, so a parameter named event_id, report_id or
				// version overrides the built-in token.
				tokens.putAll(theEventData.getEventParameters());
			}
		}
		
		// Construct the dynamic file name according to conventions
		fi.setFilename(FileNameTokenResolver.process(outputFilenamePattern, tokens));
		
		return fi;
	}
	
	/**
	 * Method to return a comprehensive list of reports needing processing
	 * This merges the list of new event originated reports with those still waiting to complete
	 * @param theEventConsumerId unique event consumer identifier
	 * @param theNotifiedEvents list of notification details
	 * @param theDataSourceId unique data source identifier
	 * @param theUrlVersion version used in the report filenames
	 * @param theMaxProcessAttempts maximum process attempts before a report is expired
	 * @return List of fsFileInfo items
	 * @throws Exception on error
	 */
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by XML serialisation")
	public List<fsFileInfo> getNewReportsForEvent(String theEventConsumerId, List<fsEventData> theNotifiedEvents, String theDataSourceId, Integer theUrlVersion, int theMaxProcessAttempts) throws Exception {
		List<fsFileInfo> newFileEvents = new ArrayList<fsFileInfo>();
				
		if (theNotifiedEvents != null) {
			for (fsEventData notifiedEvent: theNotifiedEvents) {
				Util_Logger.debug(logger, "Detected event : " + notifiedEvent.getEventId());
				
				// Throws if any notification has no matching event config, and the whole batch is
				// abandoned before anything is merged.
				fsGraphQLEvent config = getEventConfigForNotification(theDataSourceId, notifiedEvent.getEventId());
								
				// Build the queries to extract the data
				for (fsGraphQLReport report: config.Reports) {							
					fsFileInfo newReport = getNewReport(report, notifiedEvent.getEventId(), theUrlVersion, notifiedEvent);
					
					newFileEvents.add(newReport);
				}
			}
		}
		
		// New reports are built. Now merge the latest list with those waiting to complete 
		List<fsFileInfo> reports = null;
		synchronized (this.ReportingEvents) {
			// Get updated expiration times
			this.getGraphQLConfig(theDataSourceId);
			// Field 13 is Calendar.SECOND; the default is 120 seconds ago, matching the config
			// default.
			Date expiryDate = Util.dateOffset(new Date(), -120, 13);
			fsGraphQLConfig eventConfig = QueryConfig.get(theDataSourceId);
			if (eventConfig != null) {
				// A negative timeout gives an expiry date that is now or later, while
				// EventMessageTimeoutSecs is always filled in by getGraphQLConfig.
				expiryDate = Util.dateOffset(new Date(), eventConfig.EventMessageTimeoutSecs * -1, 13);
			}
			
			List<fsFileInfo> expiredEvents = new ArrayList<fsFileInfo>();
			List<fsFileInfo> maxAttemptEvents = new ArrayList<fsFileInfo>();
			List<fsFileInfo> staleEvents = new ArrayList<fsFileInfo>();
			
			reports = this.ReportingEvents.get(theDataSourceId);
			
			if (reports != null) {
				// Put any completed reports/events (success or failure) in the expired list
				for (fsFileInfo report: reports) {
					// The checks are ordered so each report lands in at most one removal list:
					// completed first, then too many attempts, then never attempted and older than
					// the timeout.
					if (report.isCompleted()) {
						expiredEvents.add(report);
					}
					else if (report.getProcessAttempts() > theMaxProcessAttempts) {
						maxAttemptEvents.add(report);
					}
					else if (report.getEventData() != null) {
						if (report.getProcessAttempts() == 0) {
							// Only reports never picked up can go stale; reports already attempted
							// are left to the attempt limit instead.
							if (report.getEventData().getEventDate().before(expiryDate)) {
								staleEvents.add(report);
							}
						}
					}
				}
				
				// Remove any expired reports
				if (!expiredEvents.isEmpty()) {
					for (fsFileInfo event: expiredEvents) {
						// remove uses equals, so if fsFileInfo equality is looser than identity,
						// the first equal entry is removed.
						reports.remove(event);
					}
				}
				
				// Remove any reports that have exceeded maximum process attempts
				if (!maxAttemptEvents.isEmpty()) {
					for (fsFileInfo event: maxAttemptEvents) {
						Util_Logger.warning(logger, "Expiring GraphQL event based report [" + event.getFilename() + "] as it has exceeded maximum process attempts [" + theMaxProcessAttempts + "] without successfully completing");
						reports.remove(event);
					}
				}
				
				// Remove any reports that weren't processed by workers
				if (!staleEvents.isEmpty()) {
					for (fsFileInfo event: staleEvents) {
						Util_Logger.info(logger, "Expiring GraphQL event based report [" + event.getFilename() + "] as it has not been processed by a worker thread. Check worker thread include/exclude masks");
						reports.remove(event);
					}
				}
			}
			
			if (reports == null) {
				reports = new ArrayList<fsFileInfo>();
				this.ReportingEvents.put(theDataSourceId, reports);
			}
			reports.addAll(newFileEvents);
			reports = new ArrayList<fsFileInfo>(reports);
		}
		// Runs outside the lock; a null event list is passed on unchanged.
		FilesystemManager.getInstance().processedNewFileEvent(theEventConsumerId, theNotifiedEvents);
		
		// Place reports that have been tried before at the end of the list for reprocessing
		List<fsFileInfo> orderedReports = new ArrayList<fsFileInfo>();
		// This reads a copy of the shared list taken while the lock was held.
		for (fsFileInfo rpt: reports) {
			// Fresh reports come first and retries last, keeping their existing order within each
			// group.
			if (rpt.getProcessAttempts() == 0) {
				orderedReports.add(rpt);
			}
		}
		for (fsFileInfo rpt: reports) {
			if (rpt.getProcessAttempts() > 0) {
				orderedReports.add(rpt);
			}
		}
		
		return orderedReports;
	}
	
	/**
	 * Method to return the list of reports defined as non event based
	 * @param theDataSourceId unique data source identifier
	 * @param theUrlVersion version used in the report filenames
	 * @return List of fsFileInfo items
	 * @throws Exception on error
	 */
	public List<fsFileInfo> getNewReportsPeriodic(String theDataSourceId, Integer theUrlVersion) throws Exception {
		List<fsFileInfo> reports = new ArrayList<fsFileInfo>();
		
		reports.addAll(getNonEventReports(theDataSourceId, theUrlVersion));
						
		return reports;
	}
	
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by XML serialisation")
	private List<fsFileInfo> getNonEventReports(String theDataSourceId, Integer theUrlVersion) throws Exception {
		List<fsFileInfo> nonEventReports = new ArrayList<fsFileInfo>();

		if (QueryConfig != null) {
			fsGraphQLConfig config = QueryConfig.get(theDataSourceId);
			if (config != null) {
				if (config.Events != null) {
					for (fsGraphQLEvent event: config.Events) {
						
						// Only process those with no notification message for an event otherwise treat as event driven
						if (Util.isBlank(event.NotificationMessage)) {							
							// Build the queries to extract the data
							for (fsGraphQLReport report: event.Reports) {
								nonEventReports.add(getNewReport(report, event.Id, theUrlVersion, null));
							}
						}
					}
				}
				else {
					throw new Exception("GraphQL query configuration missing Events definitions for data source [" + theDataSourceId + "]");
				}
			}
			else {
				throw new Exception("GraphQL query configurations not loaded for data source [" + theDataSourceId + "]");
			}
		}
		else {
			throw new Exception("GraphQL query configurations not loaded");
		}
		
		return nonEventReports;
	}
		
}
