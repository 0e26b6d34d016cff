/*
 * Reuses every SQL Server dialect method and changes only how space usage is measured: it reports
 * one figure for the current database instead of per-filegroup totals.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handler for SQL Server.
 *
 */

public class DbHandlerSqlServerAzure extends DbHandlerSqlServer {

    private static final long serialVersionUID = 20250323130128L;
    private static Logger logger = LoggerFactory.getLogger(DbHandlerSqlServerAzure.class);
	
	public DbHandlerSqlServerAzure(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
		super(theConfig, theAppName, theAppVersion);
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandlerSqlServer#getSpaceUsage()
	 */
	@Override
	public List<DbSpaceStats> getSpaceUsage() throws ApplicationException {
		List<DbSpaceStats> wDbSpaceStatsList = new ArrayList<DbSpaceStats>();
		
		DbSpaceStats wDbSpaceStats = null;
		Connection wConn = null;
		Statement wStmt = null;
		ResultSet wRs = null;
		
		try {
			// The finally block releases the connection, statement and result set through
			// freeDbConnection; any failure is passed to Util_Logger.error.
			wConn = DbManager.getDbConnection();
			wStmt = wConn.createStatement();

			// used_bytes is reserved pages across all partitions times 8192, so 1,000 pages give
			// 8,192,000 bytes. max_bytes is the database size limit from DATABASEPROPERTYEX. Each
			// derived table gives one row, so the cross join yields at most one row, which
			// getTablespaceToReportSQL can filter by the current database name.
			wRs = wStmt.executeQuery("SELECT\n" +
					                 "\tdb_name() as database_name, t1.used_bytes, t2.max_bytes\n" +
					                 "FROM\n" +
					                 "\t(SELECT TOP 1 SUM(reserved_page_count) * 8192 as used_bytes FROM sys.dm_db_partition_stats) t1,\n" +
					                 "\t(SELECT DATABASEPROPERTYEX(DB_NAME(), 'MaxSizeInBytes') as max_bytes) t2" +
							         getTablespaceToReportSQL("where", "db_name()") +
						             " order by db_name()");
			while (wRs.next()) {
				wDbSpaceStats = new DbSpaceStats(wRs.getString("database_name").toUpperCase());
				wDbSpaceStats.setUsedBytes(wRs.getLong("used_bytes"));
				
				// Unlike the parent, total bytes are set on every row, even when the reported
				// limit is zero.
				wDbSpaceStats.setTotalBytes(wRs.getLong("max_bytes"));
								
				wDbSpaceStatsList.add(wDbSpaceStats);
			}
			
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error extracting database space statistics: " + e.getMessage());
		} finally {
			DbManager.freeDbConnection(wConn, wStmt, wRs);
		}
		return wDbSpaceStatsList;
	}
}
