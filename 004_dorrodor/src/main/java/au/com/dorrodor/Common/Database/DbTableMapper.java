/*
 * Holds one table's name, its bean class and its column definitions keyed by name. The
 * LinkedHashMap keeps the columns in the order they were added.
 */
package au.com.dorrodor.Common.Database;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "TableName and ClassName are useful meta data to store for context")
public class DbTableMapper {

	/** Table Name */
	public String TableName;

	/** Bean */
	public Class<?> ClassName;

	/** Column Definitions */
	public Map<String, DbTableMapperColumn> Columns;

	public DbTableMapper() {
		super();
		this.Columns = new LinkedHashMap<>();
	}
}
