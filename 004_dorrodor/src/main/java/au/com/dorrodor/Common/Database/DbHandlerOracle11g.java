package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;

/**
 * Database handler class for connecting to Oracle11g databases.
 */
public class DbHandlerOracle11g extends DbHandlerOracle
{
	private static final long serialVersionUID = 20250323130101L;

	/**
	 * Default constructor
	 * @param theConfig				database configuration settings
	 * @param theAppName			application name
	 * @param theAppVersion			application version
	 * @throws ApplicationException if unable to construct database handler
	 */
	public DbHandlerOracle11g(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException
	{
		super(theConfig,theAppName,theAppVersion);
	}	

	/**
	 * Returns true where the existence of rows should be checked using an EXISTS statement
	 * @return true where the existence of rows should be checked using an EXISTS statement
	 */
	@Override
	public boolean getPreferExistsStatement()
	{
		// Unlike the base Oracle handler, this one turns off EXISTS-based row checks for 11g
		// connections.
		return false;
	}
}
