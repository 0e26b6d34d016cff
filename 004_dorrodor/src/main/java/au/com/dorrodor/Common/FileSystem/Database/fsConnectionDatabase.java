/*
 * Presents a relational table as a file source and sink: a row whose update column is null counts
 * as a pending file, named by the filename column, with the file-data column as its content.
 * listFiles turns pending rows into fsFileInfo objects that carry the primary key and the other
 * column values as event parameters, and getFile writes a row's payload to a local file. putFile
 * inserts a row from a local file, or updates a row whose key is already known. deleteFile marks a
 * row done by stamping its update column, while startProcess and endProcess bump an optional
 * attempt counter and write event parameters back. Every write is committed on the one shared
 * connection, and the constructor checks the configured column names so that the later column
 * lookups find them.
 */
package au.com.dorrodor.Common.FileSystem.Database;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which abstracts a database table as a file system connection.
 * 
 */
public class fsConnectionDatabase extends fsConnectionBase
{
	/**
	 * Parses the date strings that listFiles writes with the pattern yyyy-MM-dd'T'HH:mm:ss.SSSXXX
	 * back into OffsetDateTime when binding date columns.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
	private static Logger logger = LoggerFactory.getLogger(fsConnectionDatabase.class);
	/**
	 * Shared by all methods; writes are committed explicitly after each operation, and disconnect
	 * rolls back anything uncommitted before closing.
	 */
	private Connection itsConnection;
	private DbHandler itsHandler;
	private String itsSourceTable;
	private String itsSourceTableColCreationDate;
	private String itsSourceTableColFilename;
	private String itsSourceTableColFileData;
	private String itsSourceTableColUpdate;
	/**
	 * Not configured but read from table metadata in the constructor; it must be a single-column
	 * key.
	 */
	private String itsSourceTableColPK;
	private String itsSourceTableColSequence;
	private String itsSourceTableProcessAttemptCount;
	private String itsSourceTableMaxProcessAttemptCount;
	/**
	 * Keyed by upper-cased column name, so every lookup below upper-cases the name first.
	 */
	private Map<String, DbHandlerField> itsSourceTableCols;
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsConnectionDatabase(
			Connection conn,
			DbHandler theHandler,
			String theDataSourceId,
			String theSourceTable,
			String theSourceTableColCreationDate,
			String theSourceTableColFilename,
			String theSourceTableColFileData,
			String theSourceTableColUpdate,
			String theSourceTableColSequence,
			String theSourceTableProcessAttemptCount,
			String theSourceTableMaxProcessAttemptCount,
			String theScope) throws Exception
	{
		super(theDataSourceId, theScope);
		itsConnection = conn;
		itsHandler = theHandler;
		itsSourceTable = theSourceTable;
		itsSourceTableColCreationDate = theSourceTableColCreationDate;
		itsSourceTableColFilename = theSourceTableColFilename;
		itsSourceTableColFileData = theSourceTableColFileData;
		itsSourceTableColUpdate = theSourceTableColUpdate;
		itsSourceTableColSequence = theSourceTableColSequence;
		itsSourceTableProcessAttemptCount = theSourceTableProcessAttemptCount;
		itsSourceTableMaxProcessAttemptCount = theSourceTableMaxProcessAttemptCount;

		// Only a one-column key is accepted; a null list or a composite key leaves the key column
		// unset, so the blank check that follows throws.
		List<String> pkList = itsHandler.getPkList(itsConnection, null, itsSourceTable);
		
		if ((pkList != null) && (pkList.size() == 1))
			itsSourceTableColPK = pkList.get(0);
		
		if (Util.isBlank(itsSourceTableColPK))
			throw new Exception("Source table [" + itsSourceTable + "] for data source [" + getDataSourceId() + "] has no or composite primary key");
		
		itsSourceTableCols = DbHandlerMetadataManager.getInstance().getMetadata(itsConnection, itsHandler, null, itsSourceTable).getColumnList();
		
		// The filename, update and file-data columns are required; the creation date and attempt
		// columns are only checked when configured.
		if (!itsSourceTableCols.containsKey(itsSourceTableColFilename.toUpperCase()))
			throw new Exception("Source table [" + itsSourceTable + "] is missing configured column [" + itsSourceTableColFilename +"]");

		if (!itsSourceTableCols.containsKey(itsSourceTableColUpdate.toUpperCase()))
			throw new Exception("Source table [" + itsSourceTable + "] is missing configured column [" + itsSourceTableColUpdate +"]");
		
		if (!itsSourceTableCols.containsKey(itsSourceTableColFileData.toUpperCase()))
			throw new Exception("Source table [" + itsSourceTable + "] is missing configured column [" + itsSourceTableColFileData +"]");

		if (!Util.isBlank(itsSourceTableColCreationDate) && !itsSourceTableCols.containsKey(itsSourceTableColCreationDate.toUpperCase()))
			throw new Exception("Source table [" + itsSourceTable + "] is missing configured column [" + itsSourceTableColCreationDate +"]");
		
		if (!Util.isBlank(itsSourceTableProcessAttemptCount) && !itsSourceTableCols.containsKey(itsSourceTableProcessAttemptCount.toUpperCase()))
			throw new Exception("Source table [" + itsSourceTable + "] is missing configured column [" + itsSourceTableProcessAttemptCount +"]");
		
		if (!Util.isBlank(itsSourceTableMaxProcessAttemptCount) && !itsSourceTableCols.containsKey(itsSourceTableMaxProcessAttemptCount.toUpperCase()))
			throw new Exception("Source table [" + itsSourceTable + "] is missing configured column [" + itsSourceTableMaxProcessAttemptCount +"]");

		// The maximum is compared against the attempt count in listFiles, so it is meaningless
		// without a count column.
		if (Util.isBlank(itsSourceTableProcessAttemptCount) && !Util.isBlank(itsSourceTableMaxProcessAttemptCount))
			throw new Exception("Source table [" + itsSourceTable + "] has a max process attempts configured with no process count column defined");
	}
	
	@Override
	public boolean supportsFileTimestamps()
	{
		return true;
	}
	
	@Override
	public boolean supportsFileMasks()
	{
		return false;
	}
	
	@Override
	public boolean supportsRename()
	{
		return false;
	}
	
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		// No lookup is done; the name is wrapped as given because masks are not supported.
		fsFileInfo result = new fsFileInfo();
		result.setFilename(theFilename);
		return result;
	}
	
	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		throw new Exception("Database connection does not support a create directory operation");
	}
	
	/**
	 * Intentionally a no-op: the table is fixed at construction, so there is no directory to
	 * change to.
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception
	{
	}
	
	@Override
	public Map<String, fsFileInfo> listFiles(
			String sourceTable,
			fsConnectionFileFilterInt theFileFilter,
			List<fsEventData> events) throws Exception
	{
		// The sourceTable argument is only copied into each result's directory; the query always
		// reads the configured table.
		if (events != null)
			throw new Exception("Database connection does not support an event source binding");
		
		// Keyed by filename ignoring case, so when two pending rows share a name the row read
		// later replaces the earlier one.
		Map<String, fsFileInfo> resultFiles = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
		
		try (Statement statement = itsConnection.createStatement())
		{
			// A null update column is what marks a row as still pending; deleteFile sets it to
			// take the row out of this list.
			String sql = "select * from "
					+ itsSourceTable
					+ " where "
					+ itsSourceTableColUpdate
					+ " IS NULL";
			
			// A null count is read as 0 and compared against the max column of the same row, so
			// with a max of 3 a row whose count is 2 is listed but one whose count is 3 is not.
			if (!Util.isBlank(itsSourceTableProcessAttemptCount) && !Util.isBlank(itsSourceTableMaxProcessAttemptCount))
				sql += " and "
						+ itsHandler.ifNull(itsSourceTableProcessAttemptCount, "0")
						+ " < "
						+ itsSourceTableMaxProcessAttemptCount;
			
			try (ResultSet rs = statement.executeQuery(sql))
			{
				ResultSetMetaData md = rs.getMetaData();
				
				// For each row returned, add a fsFileInfo to the collection
				while (rs.next())
				{				
					fsFileInfo info = new fsFileInfo();
					
					// Build up the event parameters from the table information
					for (int idx = 1; idx <= md.getColumnCount(); idx++)
					{						
						String colName = md.getColumnName(idx);
						String colValue = null;
						// Result metadata names are upper-cased to match the column map; columns
						// missing from the table metadata are skipped.
						DbHandlerField colDefn = itsSourceTableCols.get(colName.toUpperCase());

						// Not interested in columns in the source database table that we don't know about
						if (colDefn == null)
							continue;
						
						else if (itsHandler.isDateField(colDefn))
						{
							Timestamp ts = rs.getTimestamp(idx);
							
							// Date columns become offset text so that putFile and
							// executeDatabaseSQL can parse them back with DATE_TIME_FORMATTER.
							colValue = rs.wasNull() ? null : Util.dateToStr(ts, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
						}
						else
							colValue = rs.getString(idx);
						
						// Null or blank values are dropped; the key goes to setPK rather than the
						// parameters, and the file data is left out because it travels as the
						// payload.
						if (!rs.wasNull() && !Util.isBlank(colValue))
						{						
							if (md.getColumnName(idx).equalsIgnoreCase(itsSourceTableColPK))
								info.setPK(colValue);
							
							// Ignore the file data column
							else if (!md.getColumnName(idx).equalsIgnoreCase(itsSourceTableColFileData))
								info.addEventParameter(md.getColumnName(idx), colValue);
						}
					}
					
					info.setDirectory(sourceTable);
					// Read by column name from the same row, separately from the metadata loop
					// above.
					info.setFilename(rs.getString(itsSourceTableColFilename));
					
					if (!Util.isBlank(itsSourceTableColCreationDate))
						info.setModifiedDate(rs.getTimestamp(itsSourceTableColCreationDate), true);
					
					String payload = rs.getString(itsSourceTableColFileData);
					
					// Event data is only created when none is attached yet, so parameters added in
					// the loop above are kept.
					fsEventData ed = info.getEventData();
					
					if (ed == null)
					{
						ed = new fsEventData();
						info.setEventData(ed);
					}
					
					if (!Util.isBlank(payload))
					{
						// getBytes uses the platform default charset, the same one getFile uses to
						// decode; the size is the byte count, so "abc" gives 3.
						ed.setEventPayload(payload.getBytes());
						info.setSize((long) payload.getBytes().length);
					}
					else
					{
						ed.setEventPayload(null);
						info.setSize(0L);
					}
	
					// Every unprocessed row is a candidate file, so apply the filter if one is given
					if (theFileFilter == null)
						resultFiles.put(info.getFilename(), info);
	
					else if (theFileFilter.accept(info))
						resultFiles.put(info.getFilename(), info);
				}
			}
		}
		
		return resultFiles;
	}
	
	@Override
	public fsFileInfo getFile(
				fsFileInfo sourceFile,
				String theLocalPath) throws Exception
	{
		// The target is the local path plus the row's filename, joined with the platform
		// separator.
		File downloadedFile = new File(theLocalPath + File.separatorChar + sourceFile.getFilename());
		Path localBase = new File(theLocalPath + File.separatorChar).toPath().toAbsolutePath().normalize();
		Path localTarget = downloadedFile.toPath().toAbsolutePath().normalize();
		
		// After normalising, the target must lie strictly below the local directory: a name such
		// as "../x" resolves outside it and an empty name or "." equals it, and both are rejected
		// before anything is written.
		if (!localTarget.startsWith(localBase) || localTarget.equals(localBase))
			throw new Exception("Filename [" + sourceFile.getFilename() + "] resolves outside of local path [" + theLocalPath + "]");
		
		String payload = null;
		fsEventData ed = sourceFile.getEventData();
		
		// Stored Event Data overrides database row image data
		if (ed != null)
		{
			if (ed.getEventPayload() != null)
				payload = new String(ed.getEventPayload());
		}
		else
		{
			ed = new fsEventData();
			sourceFile.setEventData(ed);
		}
		
		// Unable to get payload from stored event data object so reload from database
		if (Util.isBlank(payload))
		{
			// Looks the row up by filename among pending rows only; if several match, the payload
			// of the last row read is kept, and if none match the payload stays null.
			try (PreparedStatement statement = itsConnection.prepareStatement(
												"select * from "
												+ itsSourceTable
												+ " where "
												+ itsSourceTableColFilename
												+ " = ?"
												+ " and "
												+ itsSourceTableColUpdate
												+ " IS NULL"))
			{
				statement.setString(1, sourceFile.getFilename());
				
				try (ResultSet rs = statement.executeQuery())
				{
					while (rs.next())
					{
						payload = rs.getString(itsSourceTableColFileData);
						// Also refreshes the payload on the event data that is handed back with
						// the result.
						ed.setEventPayload(payload != null ? payload.getBytes() : null);
					}
				}
			}
		}
		
		// A null payload still produces a file, of zero length.
		byte[] byteArr = payload != null ? payload.getBytes() : new byte[0];	
		Files.write(downloadedFile.toPath(), byteArr);
		
		// If they gave us a date, and it wasn't null, then set the modified date
		if (sourceFile.getModifiedDate() != null)
		{
			// The modified date comes from the creation date column when listFiles set one;
			// failing to apply it only logs a warning.
			if (!downloadedFile.setLastModified(sourceFile.getModifiedDate().getTime()))
				Util_Logger.warning(logger, "Unable to set modified time on file [" + downloadedFile.getName() + "]");
		}
		
		if (downloadedFile.exists())
		{
			// The returned info describes the local copy but keeps the row's event data, including
			// its key and parameters.
			fsFileInfo result = new fsFileInfo(downloadedFile);
			result.setEventData(ed);
			return result;
		}
		
		throw new Exception("Failed to download file [" + sourceFile.getFilename() + "] from database source");
	}
	
	
	@SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification = "File will always have a parent directory and a filename so will never return null from either of these methods")
	@Override
	public void writeData(String destDirectory, String theFilename,
			byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock)
			throws Exception
	{
		// Always throws; rows are added through putFile, which reads a local file instead.
		throw new UnsupportedOperationException("Database connection does not support a writeData operation");
	}
	
	@Override
	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Generated from configuration and cleansed inputs")
	public fsProcessStatus putFile(
			fsFileInfo sourceFile,
			String destDirectory,
			boolean deleteSource,
			String ackDirectory) throws Exception
	{
		// Takes the update route or the insert route; both end in the same commit, and success is
		// reported unless an exception escapes.
		fsProcessStatus result = new fsProcessStatus();
		boolean isUpdate = false;
		
		fsEventData ed = sourceFile.getEventData();
		Map<String, String> events = null;
		
		if (ed != null)
			events = ed.getEventParameters();
		
		// Updating needs both event parameters and a known primary key; any other file is inserted
		// as a new row.
		if (events != null)
			isUpdate = !Util.isBlank(sourceFile.getPK());

		// Stays -1 when no statement runs, which suppresses the debug log below.
		int updateCount = -1;

		// Only go down the update route if the primary key of the record is already known
		if (isUpdate)
			updateCount = executeDatabaseSQL(sourceFile, new ArrayList<DbHandlerField>());

		// Go down the insert route instead
		else
		{
			// The order of this list fixes both the column list and the placeholder positions, so
			// the binding loop below must walk it in the same order.
			List<DbHandlerField> parms = new ArrayList<DbHandlerField>();

			// The key column is only inserted when a sequence supplies its value; otherwise the
			// database is left to generate it.
			if (!Util.isBlank(itsSourceTableColSequence))
				parms.add(itsSourceTableCols.get(itsSourceTableColPK.toUpperCase()));

			parms.add(itsSourceTableCols.get(itsSourceTableColFilename.toUpperCase()));
			parms.add(itsSourceTableCols.get(itsSourceTableColFileData.toUpperCase()));

			if (!Util.isBlank(itsSourceTableColCreationDate))
				parms.add(itsSourceTableCols.get(itsSourceTableColCreationDate.toUpperCase()));

			// Add all of the parameters originally included in the event
			if (events != null)
			{
				Set<String> keys = events.keySet();

				for (String key : keys)
				{
					// The event's own key is never copied, and the contains check stops a column
					// that is already listed, such as filename or file data, from being added
					// twice.
					if (!key.equalsIgnoreCase(itsSourceTableColPK))
					{
						DbHandlerField hf = itsSourceTableCols.get(key.toUpperCase());

						if (hf != null)
							if (!parms.contains(hf))
								parms.add(hf);
					}
				}
			}

			// Construct the assembled user SQL
			StringBuilder userSql = new StringBuilder();
			String separator = "";
			userSql.append("insert into ");
			userSql.append(itsSourceTable);
			userSql.append(" (");

			for (DbHandlerField parm : parms)
			{
				userSql.append(separator);
				userSql.append(parm.getFieldName());
				separator = ",";
			}

			userSql.append(") values (");
			// One placeholder per column, so four columns give "?,?,?,?".
			userSql.append(String.join(",", Collections.nCopies(parms.size(), "?")));
			userSql.append(")");

			Util_Logger.debug(logger, "Database creation SQL is: " + userSql.toString());

			// Need old school jdbc to get at the generated keys
			long receivedId = -1;
			// Generated keys are requested unless a sequence is configured, in which case the id
			// is fetched before the insert and bound directly.
			int genKeys = PreparedStatement.RETURN_GENERATED_KEYS;

			if (!Util.isBlank(itsSourceTableColSequence))
			{
				receivedId = itsHandler.getSequence(itsConnection, null, itsSourceTableColSequence);
				genKeys = PreparedStatement.NO_GENERATED_KEYS;
			}

			// The local file at the source path is opened for the data column; the statement and
			// the stream are both closed when the block ends.
			try (PreparedStatement ps = itsConnection.prepareStatement(userSql.toString(), genKeys);
					FileInputStream fis = new FileInputStream(sourceFile.getPath()))
			{
				// Pass central table column values into the statement
				int parmCount = 1;

				// Each branch binds one placeholder and advances the position, except the event
				// branch, which binds once for each event key that matches the column name
				// ignoring case.
				for (DbHandlerField parm : parms)
				{
					// Get the synthetic PK value
					if (parm.getFieldName().equalsIgnoreCase(itsSourceTableColPK))
						ps.setLong(parmCount++, receivedId);

					// Set the filename of the source file
					else if (parm.getFieldName().equalsIgnoreCase(itsSourceTableColFilename))
						ps.setString(parmCount++, sourceFile.getFilename());

					// Handle the creation date explicitly as this comes from the file system
					// Setting this on the stored procedure (via default value) will always give the same date
					// on each invocation
					else if (parm.getFieldName().equalsIgnoreCase(itsSourceTableColCreationDate))
					{
						if (sourceFile.getModifiedDate() != null)
							ps.setObject(parmCount++, Util.dateToOffsetDateTime(sourceFile.getModifiedDate()));
						else
							ps.setNull(parmCount++, Types.TIMESTAMP);
					}

					// Stamp the update column with the current time
					else if (parm.getFieldName().equalsIgnoreCase(itsSourceTableColUpdate))
						ps.setObject(parmCount++, TimeManager.getCurrOffsetDateTime());

					// Handle the LOB column separately as it needs to be set from a stream; it is
					// text, read back with getString
					else if (parm.getFieldName().equalsIgnoreCase(itsSourceTableColFileData))
						ps.setCharacterStream(parmCount++, new InputStreamReader(fis));

					else
					{
						// Find a matching event parameter and insert if the name matches
						for (Map.Entry<String, String> event : events.entrySet())
						{
							if (event.getKey().equalsIgnoreCase(parm.getFieldName()))
							{
								// Handle blanks/empties - must be interpreted as nulls
								if (Util.isBlank(event.getValue()))
									ps.setNull(parmCount++, parm.getFieldTypeId());
								// Handle embedded nulls
								else if (event.getValue().equalsIgnoreCase("NULL"))
									ps.setNull(parmCount++, parm.getFieldTypeId());
								// Handle date/time
								else if (itsHandler.isDateField(parm))
									ps.setObject(parmCount++, OffsetDateTime.parse(event.getValue(), DATE_TIME_FORMATTER));
								// Pass through values as string
								else
									ps.setString(parmCount++, event.getValue());
							}
						}

					}
				}

				updateCount = ps.executeUpdate();

				// If the trigger generated the primary key then we need to know what it was
				if (Util.isBlank(itsSourceTableColSequence))
				{
					// When generated keys are used, the last key row returned wins; if the driver
					// returns none, the recorded key stays -1.
					try (ResultSet rs = ps.getGeneratedKeys())
					{
						while (rs.next())
							receivedId = rs.getLong(1);
					}
				}

				// Remember the primary key of the inserted record
				sourceFile.setPK(Long.toString(receivedId));
			}
		}

		// One commit covers both the update and the insert route.
		itsConnection.commit();

		if (updateCount >= 0)
			Util_Logger.debug(logger,
					updateCount
							+ " row(s) %s in table [%s] for put operation on [%s]",
							isUpdate ? "updated" : "inserted",
									itsSourceTable,
									sourceFile.getFilename());

		result.setProcessSuccess();
		return result;
	}
	
	/*
	 * Returns true if the column being passed in is interesting (does not match defined process control columns).
	 */
	private boolean includeColumn(String theColName)
	{
		// Excludes the key, filename, update and attempt-count columns so that executeDatabaseSQL
		// never copies them from event parameters.
		boolean result = true;
		
		if (theColName.equalsIgnoreCase(itsSourceTableColPK)
				|| theColName.equalsIgnoreCase(itsSourceTableColFilename)
				|| theColName.equalsIgnoreCase(itsSourceTableColUpdate)
				|| theColName.equalsIgnoreCase(Util.noNull(itsSourceTableProcessAttemptCount)))
			result = false;
		
		return result;
	}
	
	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Generated from configuration and cleansed inputs")
	private int executeDatabaseSQL(
			fsFileInfo theSourceFile,
			List<DbHandlerField> parms) throws SQLException
	{
		StringBuilder userSql;
		
		fsEventData ed = theSourceFile.getEventData();
		Map<String, String> events = null;
		
		if (ed != null)
		{
			events = ed.getEventParameters();
			
			// Add all of the parameters originally included in the event
			if (events != null)
			{
				Set<String> keys = events.keySet();
				
				for (String key: keys)
				{
					if (includeColumn(key))
					{
						DbHandlerField hf = itsSourceTableCols.get(key.toUpperCase());
						
						if (hf != null)
							if (!parms.contains(hf))
								parms.add(hf);
					}
				}
			}
		}
		
		// Construct the SQL to perform the table update
		int updateCount = -1;
		
		// For two columns A and B, the statement built here reads "update T set A = ?,B = ? where
		// ID = ?" with ID as the key column.
		if (parms.size() > 0)
		{
			userSql = new StringBuilder();
			userSql.append("update ");
			userSql.append(itsSourceTable);
			String separator = " set ";
			
			for (DbHandlerField parm: parms)
			{
				userSql.append(separator);
				userSql.append(parm.getFieldName());
				userSql.append(" = ?");
				separator = ",";
			}
			
			// Decrement the process attempt counter for skipped files
			if (theSourceFile.isSkipped() && !Util.isBlank(itsSourceTableProcessAttemptCount))
			{
				userSql.append(separator);
				userSql.append(itsSourceTableProcessAttemptCount);
				userSql.append(" = ");
				userSql.append(itsSourceTableProcessAttemptCount);
				userSql.append("-1");
			}
			
			userSql.append(" where ");
			userSql.append(itsSourceTableColPK);
			userSql.append(" = ?");
					
			Util_Logger.debug(logger, "Database update SQL is: " + userSql.toString());
				
			// Run the database update
			try (PreparedStatement ps = itsConnection.prepareStatement(userSql.toString()))
			{
				// Pass central table column values into the statement
				int parmCount = 1;
	
				for (DbHandlerField parm : parms)
				{
					// The update column is always set to the current time; this is how deleteFile
					// takes a row out of the pending set.
					if (parm.getFieldName().equalsIgnoreCase(itsSourceTableColUpdate))
						ps.setObject(parmCount++, TimeManager.getCurrOffsetDateTime());
					else
					{
						// Find a matching event parameter and insert if the name matches
						for (Map.Entry<String, String> event: events.entrySet())
							if (event.getKey().equalsIgnoreCase(parm.getFieldName()))
							{
								// Handle blanks/empties - must be interpreted as nulls
								if (Util.isBlank(event.getValue()))
									ps.setNull(parmCount++, parm.getFieldTypeId());
								// Handle embedded nulls
								else if (event.getValue().equalsIgnoreCase("NULL"))
									ps.setNull(parmCount++, parm.getFieldTypeId());
								// Handle date/time
								else if (itsHandler.isDateField(parm))
									ps.setObject(parmCount++, OffsetDateTime.parse(event.getValue(), DATE_TIME_FORMATTER));
								// Pass through values as string
								else
									ps.setString(parmCount++, event.getValue());
							}
					}
				}
	
				// Update statement always gets the PK of the record
				ps.setString(parmCount++, theSourceFile.getPK());
				
				updateCount = ps.executeUpdate();
			}
		}

		return updateCount;
	}
	
	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Generated from configuration and cleansed inputs")
	@Override
	public void deleteFile(fsFileInfo sourceFile) throws Exception
	{
		// No row is removed; the row is marked done by stamping its update column and writing back
		// its event parameters.
		List<DbHandlerField> parms = new ArrayList<DbHandlerField>();
		
		parms.add(itsSourceTableCols.get(itsSourceTableColUpdate.toUpperCase()));
		
		int updateCount = executeDatabaseSQL(sourceFile, parms);
		
		itsConnection.commit();
		
		if (updateCount >= 0)
			Util_Logger.debug(logger, updateCount + " row(s) updated in table [%s] for delete operation on [%s]", itsSourceTable, sourceFile.getFilename());
	}
	
	@Override
	public void deleteFile(String sourceDirectory, String theFilename)
			throws Exception
	{
		// Rows can only be located through an fsFileInfo that carries a key or a filename, so this
		// form always throws.
		throw new UnsupportedOperationException("Database connection does not support a delete operation with directory and filename as parameters");
	}
	
	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// Not applicable
	}
	
	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		// Not applicable
	}
	
	@Override
	public void disconnect() throws Exception
	{
		try
		{
			// Rollback discards uncommitted work before closing; each failure is ignored so that
			// close is still attempted.
			itsConnection.rollback();
		}
		catch (Exception x)
		{
			// Ignored
		}
		
		// Disconnect from the database
		try
		{
			itsConnection.close();
		}
		catch (Exception x)
		{
			// Ignored
		}
	}
	
	@Override
	public boolean exists(String sourceDirectory, String theFilename)
			throws Exception
	{
		throw new UnsupportedOperationException("Database connection does not support an exists file operation with filename as a parameter");
	}
	
	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		// The primary key is used when known, and the filename otherwise; both checks only count
		// pending rows.
		boolean result = false;
		String sql = null;
		String keyValue = null;
		
		if (!Util.isBlank(sourceFile.getPK()))
		{
			sql = "select count(1) from "
				+ itsSourceTable
				+ " where "
				+ itsSourceTableColPK
				+ " = ?"
				+ " and "
				+ itsSourceTableColUpdate
				+ " IS NULL";
			keyValue = sourceFile.getPK();
		}
		else
		{
			sql = "select count(1) from "
					+ itsSourceTable
					+ " where "
					+ itsSourceTableColFilename
					+ " = ?"
					+ " and "
					+ itsSourceTableColUpdate
					+ " IS NULL";
			keyValue = sourceFile.getFilename();
		}
		
		Util_Logger.debug(logger, "Performing exists check: %s", sql);
		
		try (PreparedStatement statement = itsConnection.prepareStatement(sql))
		{		
			statement.setString(1, keyValue);
				
			try (ResultSet rs = statement.executeQuery())
			{
				while (rs.next())
					result = rs.getLong(1) > 0;
			}
		}
		
		return result;
	}
	
	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		throw new UnsupportedOperationException("Database connection does not support a rename file operation");
	}
	
	@Override
	public boolean logOperations()
	{
		return true;
	}
	
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		// No file level locking for database sources
		return new fsFileLockNone();
	}

	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Generated from configuration and cleansed inputs")
	@Override
	public void startProcess(fsFileInfo sourceFile) throws Exception
	{
		// Does nothing unless an attempt count column is configured.
		if (!Util.isBlank(itsSourceTableProcessAttemptCount))
		{
			String partialSql = " where " + itsSourceTableColPK + " = ?";
			
			// A null count is read as 0, so a row's first attempt stores 1.
			String sql = "update "
						+ itsSourceTable
						+ " set "
						+ itsSourceTableProcessAttemptCount
						+ " = "
						+ itsHandler.ifNull(itsSourceTableProcessAttemptCount, "0")
						+ " + 1"
						+ partialSql;
			
			int updateCount;
			
			try (PreparedStatement statement = itsConnection.prepareStatement(sql))
			{
				statement.setString(1, sourceFile.getPK());
				updateCount = statement.executeUpdate();
			}
			
			// Committed at once, so the attempt stays counted even if later processing fails and
			// its work is rolled back.
			itsConnection.commit();
		
			Util_Logger.debug(logger, updateCount + " row(s) updated in table [" + itsSourceTable + "] for update process attempts operation");
			
			// Re-reads the stored count into a lower-cased event parameter; includeColumn ignores
			// case, so executeDatabaseSQL never writes this parameter back over the count.
			try (PreparedStatement statement = itsConnection.prepareStatement("select " + itsSourceTableProcessAttemptCount + " from " + itsSourceTable + partialSql))
			{
				statement.setString(1, sourceFile.getPK());
				
				try (ResultSet rs = statement.executeQuery())
				{
					while (rs.next())
						sourceFile.addEventParameter(itsSourceTableProcessAttemptCount.toLowerCase(), rs.getString(1));
				}
			}
		}		
	}

	@Override
	public void endProcess(fsFileInfo sourceFile, boolean isSource)
			throws Exception
	{
		// Starts with no columns, and includeColumn drops the update column from the events, so
		// this writes the parameters back while leaving the row pending.
		int updateCount = executeDatabaseSQL(sourceFile, new ArrayList<DbHandlerField>());
		itsConnection.commit();
		
		if (updateCount >= 0)
			Util_Logger.debug(logger, updateCount + " row(s) updated in table [%s] for end process operation on [%s]", itsSourceTable, sourceFile.getFilename());		
	}
	
}
