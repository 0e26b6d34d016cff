package au.com.dorrodor.Common.Database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds the parameter values of a query before DbManager.selectObjects runs it.
 */
@FunctionalInterface
public interface DbQuerySetParams
{
	/**
	 * Parameter indexes are 1-based, as in JDBC.
	 */
	public void setParameters(PreparedStatement theStatement) throws SQLException;
}
