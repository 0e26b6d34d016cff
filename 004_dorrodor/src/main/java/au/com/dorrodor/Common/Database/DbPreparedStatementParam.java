package au.com.dorrodor.Common.Database;

/**
 * The SQL placeholder text for one bind parameter (e.g. "?" or "to_date(?,'...')") and the JDBC
 * type (java.sql.Types) the value is bound with.
 */
public class DbPreparedStatementParam
{
	private String itsSQL;
	/**
	 * A java.sql.Types constant, e.g. Types.VARCHAR (12) or Types.DATE (91).
	 */
	private int itsParamType;

	public DbPreparedStatementParam(String theSQL, int theParamType)
	{
		itsSQL = theSQL;
		itsParamType = theParamType;
	}

	public String getSQL()
	{
		return itsSQL;
	}

	public int getParamType()
	{
		return itsParamType;
	}
}
