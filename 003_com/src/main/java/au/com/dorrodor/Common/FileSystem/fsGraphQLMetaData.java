/*
 * Holds the schema metadata discovered for one GraphQL data source. Its nested classes follow the
 * shape of introspection query results and are filled from that JSON. Each definition lists fields
 * with a type kind, a type name and, for lists, an element type name.
 */
package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold GraphQL object meta data
 *
 */
public class fsGraphQLMetaData {
	/**
	 * Root query entries are keyed by field name and types-query entries by type name; a later put
	 * with the same key replaces the earlier entry.
	 */
	public Map<String, fsGraphQLObjectDefinitions> DataDefinitions = new HashMap<String, fsGraphQLObjectDefinitions>();
	/**
	 * Set at creation; compared against a time to live, 1440 minutes by default, to decide when to
	 * rediscover.
	 */
	public Date DataTimestamp = new Date(); 
		
	/**
	 * Class to hold nested Object definitions
	 */
	@SuppressFBWarnings(value = {
			"SIC_INNER_SHOULD_BE_STATIC",
			"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
			"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD"
	})
	public class fsGraphQLObjectDefinition {		
		public String name;
		public String description;
		public fsGraphQLObjectType type;
	}
	
	@SuppressFBWarnings(value = {
			"SIC_INNER_SHOULD_BE_STATIC",
			"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"
	})
	public class fsGraphQLObjectType {
		public String kind;
		public String name;
		// Read only for LIST kinds, where it names the element type to expand.
		public fsGraphQLObjectOfType ofType;
	}
	
	@SuppressFBWarnings(value = {
			"SIC_INNER_SHOULD_BE_STATIC",
			"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
	})
	public class fsGraphQLObjectOfType {
		public String name;
	}
	
	
	/**
	 * Class to hold top level Object definitions
	 */
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	public class fsGraphQLObjectDefinitions {
		/**
		 * True for root query fields, false for entries from the types list.
		 */
		public boolean isObject;
		public String name;			// name of object
		public List<fsGraphQLObjectDefinition> fields;
	}
	
	
	/**
	 * Class to contain types information
	 */
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	public class fsGraphQLTypeDefinitionsList { 
		public List<fsGraphQLObjectDefinitions> types;
	}
}
