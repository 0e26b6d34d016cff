/*
 * Holds one data source's discovered schema. DataDefinitions maps a root query field name or a
 * type name to its field list, and DataTimestamp is the age the manager compares with its metadata
 * timeout. The inner classes mirror the introspection response shapes.
 */
package au.com.dorrodor.Common.FileSystem.GraphQL;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for meta data returned by the GraphQL schema query.
 */
public class fsGraphQLMetaData {
	
	public Map<String,fsGraphQLObjectDefinitions> DataDefinitions;
	public Date DataTimestamp;
	
	public fsGraphQLMetaData() {
		DataDefinitions = new HashMap<String,fsGraphQLObjectDefinitions>();
		// Set at construction, so the age counts from before the discovery queries run.
		DataTimestamp = new Date();
	}
	
	@SuppressFBWarnings(value = { "SIC_INNER_SHOULD_BE_STATIC",
		"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" })
	public class fsGraphQLObjectOfType {
		public String name;	
	}
	
	@SuppressFBWarnings(value = { "SIC_INNER_SHOULD_BE_STATIC",
	"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" })
	public class fsGraphQLObjectType {
		public String kind;
		public String name;
		// For LIST kinds, names the element type used for recursion.
		public fsGraphQLObjectOfType ofType;
	}
	
	@SuppressFBWarnings(value = { "SIC_INNER_SHOULD_BE_STATIC",
		"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD" })
	public class fsGraphQLObjectDefinition {
		public String name;
		public String description;
		public fsGraphQLObjectType type;
	}
	
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	public class fsGraphQLObjectDefinitions {
		/**
		 * True for entries fetched from root query fields, false for entries from the full type
		 * list.
		 */
		public boolean isObject;
		public String name;
		public List<fsGraphQLObjectDefinition> fields;
	}
	
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	public class fsGraphQLTypeDefinitionsList {
		public List<fsGraphQLObjectDefinitions> types;		
	}
}
