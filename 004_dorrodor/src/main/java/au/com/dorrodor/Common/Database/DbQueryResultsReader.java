package au.com.dorrodor.Common.Database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds one record from the current row of a result set (DbManager.selectObjects).
 */
@FunctionalInterface
public interface DbQueryResultsReader<T>
{
	/**
	 * Declares SQLException so column getter failures pass straight up.
	 */
	public T loadFromRset(ResultSet theResultSet) throws SQLException;
}
