package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for handling general Database tasks
 */
public class DbUtilities {

	private static Logger logger = LoggerFactory.getLogger(DbUtilities.class);

	/**
	 * Null safe method for reading a date value from the database
	 * 
	 * Will return null object if the database field is null
	 * 
	 * @param theResultSet
	 * @param theColumnName
	 * @return
	 * @throws SQLException
	 */
	public static Date readDate(ResultSet theResultSet, String theColumnName) throws SQLException {
		Timestamp timestamp = theResultSet.getTimestamp(theColumnName);
		// wasNull must be checked before using timestamp, which is null for an SQL NULL.
		return theResultSet.wasNull() ? null : new Date(timestamp.getTime());
	}

	/**
	 * Export a table through ResultSet
	 * 
	 * @param theTableName The table to export
	 * @param theWhereClause Optional Where clause
	 * @param theOrderClause Optional Order clause
	 * @param pw print writer
	 */
	public static int tableExport(Connection conn, List<String> theKey, String theDateFormat, String theTableName, String theWhereClause, String theOrderClause, PrintWriter pw)
			throws ApplicationException {

		int total = 0;
		CsvWriter csvWriter = null;
		try {
			String sql = "select * from " + theTableName;

			if (!Util.isBlank(theWhereClause)) {
				sql += " where " + theWhereClause;
			}

			if (!Util.isBlank(theOrderClause)) {
				sql += " order by " + theOrderClause;
			}

			try (Statement stmt = conn.createStatement();
					ResultSet rset = stmt.executeQuery(sql);) {

				csvWriter = new CsvWriter(pw);

				// Dump heading
				ResultSetMetaData rsetMetaData = rset.getMetaData();

				// Column Headings - record type "I"
				csvWriter.put("I");
				for (String keyColumn : theKey) {
					csvWriter.put(keyColumn);
				}

				for (int col = 1; col <= rsetMetaData.getColumnCount(); col++) {
					csvWriter.put(rsetMetaData.getColumnName(col));
				}
				csvWriter.nl();

				// Data Values - record type "D"
				while (rset.next()) {
					csvWriter.put("D");

					// The key values are written as given, the same on every row, not read from
					// the result set.
					for (String keyColumn : theKey) {
						csvWriter.put(keyColumn);
					}

					for (int col = 1; col <= rsetMetaData.getColumnCount(); col++) {
						// TIME, DATE and TIMESTAMP columns are all read as timestamps and
						// formatted with theDateFormat.
						if (rsetMetaData.getColumnType(col) == java.sql.Types.TIME || rsetMetaData.getColumnType(col) == java.sql.Types.DATE
								|| rsetMetaData.getColumnType(col) == java.sql.Types.TIMESTAMP) {
							csvWriter.put(Util.dateToStr(rset.getTimestamp(col), theDateFormat));
						} else {
							csvWriter.put(rset.getString(col));
						}
					}

					csvWriter.nl();
					total++;
				}

				csvWriter.flush();
			}

		} catch (Exception e) {
			if (csvWriter != null) {
				csvWriter.close();
			}

			Util_Logger.error(logger, e, "Error exporting " + theTableName + ": " + e.getMessage());
		}

		return total;
	}

	/**
	 * Method to export a table through ResultSet
	 * 
	 * using default formats which are
	 * dd/MM/yyyy HH:mm:ss
	 * 
	 * @param theTableName
	 * @param theOrderClause
	 * @param pw
	 * @throws ApplicationException
	 */
	public static int tableExport(Connection conn, String theTableName, String theOrderClause, PrintWriter pw) throws ApplicationException {
		return tableExport(conn, theTableName, null, theOrderClause, pw);
	}

	/**
	 * Method to export a table through ResultSet
	 * 
	 * using default formats which are
	 * dd/MM/yyyy HH:mm:ss
	 * 
	 * @param theTableName
	 * @param theWhereClause
	 * @param theOrderClause
	 * @param pw
	 * @throws ApplicationException
	 */
	public static int tableExport(Connection conn, String theTableName, String theWhereClause, String theOrderClause, PrintWriter pw) throws ApplicationException {
		return tableExport(conn, "dd/MM/yyyy HH:mm:ss", theTableName, theWhereClause, theOrderClause, pw);
	}

	/**
	 * Method to export a table through ResultSet
	 * 
	 * 
	 * @param theDateFormat - Date Format to use when extracting a Date column
	 * @param theTableName - Table name to extract from
	 * @param theWhereClause - Optional Where clause
	 * @param theOrderClause - Optional Order clause
	 * @param pw print writer
	 */
	public static int tableExport(Connection conn, String theDateFormat, String theTableName, String theWhereClause, String theOrderClause, PrintWriter pw)
			throws ApplicationException {

		// The key becomes an empty first field and the table name, so each line starts as action,
		// table, schema, matching the layout tableImport reads.
		List<String> keyList = new ArrayList<>();
		keyList.add("");
		keyList.add(theTableName);

		return tableExport(conn, keyList, theDateFormat, theTableName, theWhereClause, theOrderClause, pw);
	}

	/**
	 * Read emulated CSV file and rebuild the table data. File must contain the CSV line format containing the first
	 * three columns as follows: [action,table_name,schema_name]. Where action is "I" for insert (column headings) and
	 * "D" for data.
	 * 
	 * @param theFilename
	 * @param clearTable
	 * @throws ApplicationException
	 */
	@SuppressFBWarnings(value = { "DE_MIGHT_IGNORE", "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" }, justification = "Ignoring any exception in closing prepared statement is OK")
	public static int tableImport(Connection conn, String theFilename, boolean clearTable) throws ApplicationException {

		// Transaction count
		int total = 0;

		int nextLine = 0;

		// PreparedStatement parameters
		int batchCount = 0;

		String action = "";
		String tableName = null;
		List<DbPreparedStatementParam> insertParam = null;
		PreparedStatement pstmt = null;

		DbHandler dbm = null;

		dbm = DbManager.getDbHandler();

		try {

			// Clearing reads the whole file once first; failures are only logged and the import
			// still goes ahead.
			if (clearTable) {
				// Delete the existing rows of every table named in the file
				try (BufferedReader br = new BufferedReader(new FileReader(theFilename));) {

					List<String> tableDeleteList = new ArrayList<>();

					String fileResults;

					// Check File for Table and Schema names
					while ((fileResults = br.readLine()) != null) {
						if (!Util.isBlank(fileResults)) {
							String record[] = Util.getColumns(fileResults, ',');

							// Tables are cleared in the reverse of file order, so tables listed
							// later are emptied first.
							if (record[0].equalsIgnoreCase("I")) {
								// put at start so tables are deleted in reverse order
								tableDeleteList.add(0, dbm.getTableReference(record[1], record[2]));
							}
						}
					}

					// delete existing rows
					for (String table : tableDeleteList) {

						try (Statement stmt = conn.createStatement();) {
							stmt.executeUpdate("delete from " + table);
						}
					}

				} catch (Exception e) {
					Util_Logger.error(logger, e, "Error clearing data from tables: " + e.getMessage());
				}
			}

			try (BufferedReader br = new BufferedReader(new FileReader(theFilename));) {

				String fileResults;

				// process field data
				while ((fileResults = br.readLine()) != null) {
					// next line reading
					nextLine++;

					// Columns from index 3 on are data; 0 to 2 hold action, table and schema.
					String record[] = Util.getColumns(fileResults, ',');

					if (record[0].equalsIgnoreCase("I")) {
						// Column Heading Details
						if (pstmt != null) {
							pstmt.executeBatch();
							pstmt.close();
							pstmt = null;
						}

						tableName = record[1];
						String schemaName = record[2];

						Map<?, ?> dbFields = DbHandlerMetadataManager.getInstance().getMetadata(conn, dbm, tableName, schemaName).getColumnList();

						List<DbHandlerField> insertFields = new ArrayList<>();
						for (int i = 3; i < record.length; i++) {
							// Column names are looked up in upper case; a name not found gives
							// null and fails when the SQL is built.
							insertFields.add((DbHandlerField) dbFields.get(record[i].toUpperCase()));
						}

						StringBuilder sqlInsert = new StringBuilder();
						sqlInsert.append("insert into ");
						sqlInsert.append(dbm.getTableReference(tableName, schemaName));
						sqlInsert.append(" (");
						String delim = "";

						for (DbHandlerField thisField : insertFields) {
							sqlInsert.append(delim);
							sqlInsert.append(thisField.getFieldName());
							delim = ",";
						}

						sqlInsert.append(") values (");
						delim = "";
						insertParam = new ArrayList<>();

						for (DbHandlerField thisField : insertFields) {
							sqlInsert.append(delim);

							DbPreparedStatementParam sqlFormat = dbm.getSqlPreparedStatementFormat(thisField);
							insertParam.add(sqlFormat);
							sqlInsert.append(sqlFormat.getSQL());

							delim = ",";
						}

						sqlInsert.append(")");

						pstmt = conn.prepareStatement(sqlInsert.toString());
					} else if (record[0].equalsIgnoreCase("D")) {
						// write data to database
						for (int i = 3; i < record.length; i++) {
							DbPreparedStatementParam param = insertParam.get(i - 3);
							// JDBC parameters start at 1, so record index 3 is parameter 1.
							dbm.setSqlPreparedStatementFormat(pstmt, i - 2, record[i], param.getParamType());
						}

						pstmt.addBatch();
						batchCount++;
						total++;
						// The batch is sent once it holds more than 1000 rows, that is every 1001
						// rows.
						if (batchCount > 1000) {
							pstmt.executeBatch();
							batchCount = 0;
						}

					}
				}
				if (pstmt != null) {
					if (batchCount > 0) {
						pstmt.executeBatch();
					}
					pstmt.close();
					pstmt = null;
				}

				// Commits only after every line is loaded; errors are logged and not thrown, so
				// the returned total can include rows never committed.
				conn.commit();

				Util_Logger.info(logger, "Loaded " + total + " rows from [" + theFilename + "]");

			}

		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error importing file on line " + nextLine + ": " + e.getMessage());
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
			}
		}

		return total;
	}
}
