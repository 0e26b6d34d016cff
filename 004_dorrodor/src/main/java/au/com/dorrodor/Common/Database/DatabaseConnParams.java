/*
 * Holds the JDBC URL parts that DbHandler.getDatabaseConnParams extracts with a regex.
 */
package au.com.dorrodor.Common.Database;

public class DatabaseConnParams
{
	public String  URL;
	public String  DbType;
	public String  Host;
	public String  Port;
	public String  DbName;
}
