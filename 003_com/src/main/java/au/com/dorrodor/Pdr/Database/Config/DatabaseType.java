/*
 * Database platforms that package scripts and prerequisite SQL can target.
 */
package au.com.dorrodor.Pdr.Database.Config;

public enum DatabaseType
{
	ORACLE, 
	SQLSERVER, 
	MYSQL, 
	POSTGRESQL, 
	SNOWFLAKE, 
	UNKNOWN;
}
