package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxNone;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process staging csv file into target Snowflake table using "merge into" SQL functionality.
 */
public class pdrLoaderSQLSnowflakeMergeV2 implements pdrLoaderSQLStagingMergeInt
{
	private static Logger logger = LoggerFactory.getLogger( pdrLoaderSQLSnowflakeMergeV2.class );

	// variables
	private String itsSQLStage;
	private String itsSQLInsert;
	private String itsSQLUpdate;
	private List<String> itsCsvColumns;
	

	/**
	 * @return the identifier of this implementation
	 */
	@Override
	public String getIdentifier()
	{
		return "Snowflake merge v2";
	}


	
	/**
	 * Builds the "with <alias> as (select ...)" CTE that reads the staged csv. Each csv column
	 * becomes "<expr> as <column>", where every "?" in the transform's insert format is replaced
	 * by $N, N being the column's 1-based position in itsCsvColumns. For example, the third column
	 * "?" becomes "$3".
	 */
	private String getSourceSQL(String theAlias, DbHandler theDb, pdrReportRecord theReportRecord, DbHandlerMetadata md, String theStageName, String theStagingFile, boolean theMultipleStageFlag) throws Exception {
		int paramIndex = 1;
		StringBuilder sb = new StringBuilder("");
		
		// build sql for source alias
        sb.append("with "+theAlias+" as (select ");
        
		// add select clause to sql statement
        String joiner = "";
		for( String columnName : itsCsvColumns )
		{
			DbHandlerField thisField = md.getColumnList().get( columnName );
			
	        sb.append(joiner);
	        
	        // check if we need to wrap the source field
			// find transform for the source field
			pdrFieldTxInt rowFilterObj = new pdrFieldTxNone();
			// The first mapping whose destination column matches, ignoring case, supplies the
			// transform. With no match the column passes through pdrFieldTxNone.
			for( pdrReportRecordMapping rm : theReportRecord.getColumnMapping() )
			{
				if( rm.getDestinationColumn().equalsIgnoreCase( columnName ) )
				{
					rowFilterObj = pdrConfigManager.getInstance().getColumnTransform( rm.getTransformType() );
					break;
				}
			}
			// apply the pdr transform, using the csv column position as the parameter
			sb.append( rowFilterObj.getSqlPreparedStatementInsertFormat( theDb, thisField ).getSQL().replace("?", "$" + paramIndex ) );
			paramIndex++;

			
        	sb.append(" as "+columnName);
			joiner = ",";
		}
        sb.append(" from @"+theStageName);
		
		// restrict to the stage file or file pattern
		if (theMultipleStageFlag)
		{
			// Pattern mode matches any staged file whose path contains the value. Single quotes
			// are doubled so the value stays inside the SQL literal, and dollar signs are escaped
			// before they reach the regular expression.
			sb.append(" (pattern=>'.*"+Util.replaceAll(Util.replaceAll(theStagingFile,"'","''"),"$","\\\\$")+".*') ");
		}
		else
		{
			// Single-file mode addresses the file directly as @stage/file.
			sb.append("/"+theStagingFile);
		}
        // Only the CTE is closed here; callers append the select that consumes it.
        sb.append(")");

		return sb.toString();
	}

	
	/**
	 * Create prepared statement for processing
	 * 
	 * @param theDb
	 * @param theRowFilter
	 * @throws Exception
	 */
	private void createPreparedStatementStage(Connection conn, DbHandler theDb, pdrReportRecord theReportRecord, List<pdrRowFilterInt> theRowFilter, String theStageName, String theStagingFile, boolean theMultipleStageFlag) throws Exception {
		//
		// get metadata for target table
		//
		DbHandlerMetadata targetMd = DbHandlerMetadataManager.getInstance().getMetadata(conn, theDb, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable() );
		// An empty key list switches both builders to their no-key forms.
		List<String> primaryKey = targetMd.getPkList();
		boolean hasPrimaryKey = ( primaryKey.size() > 0 );
		
		// identify timestamp column, if available
		String timestampColumnName = null;
		// Only the first row filter with a non-blank timestamp column is used.
		if( theRowFilter.size() > 0 ) {
			// we have a filter, check if we can find the timestamp column
			for( pdrRowFilterInt rf : theRowFilter  ) {
				if( !Util.isBlank( rf.getTimestampColumn() ) ) {
					timestampColumnName = rf.getTimestampColumn();
					break;
				}
			}
		}
		
		//
		// build main merge sql.
		//
		StringBuilder sql = new StringBuilder("");
		// This is only the merge head and its ON clause. The WHEN clauses come from itsSQLInsert
		// and itsSQLUpdate and are appended in executeBatch.
		sql.append("merge into ");
		if (!Util.isBlank(theReportRecord.getDestinationSchema()))
			sql.append(theReportRecord.getDestinationSchema() + ".");
		sql.append(theReportRecord.getDestinationTable());
		sql.append(" using (");
		sql.append("\r\n");
		
		// add source select
		sql.append( getSourceSQL("src_raw", theDb, theReportRecord, targetMd, theStageName, theStagingFile, theMultipleStageFlag) );
		sql.append("\r\n");
		
        // add any additional criteria to select clause
		if( hasPrimaryKey ) 
		{
			/*
			 * If this table has a timestamp column selected, keep only
			 * the records with the latest timestamp for each primary key
			 */
			if( !Util.isBlank( timestampColumnName ) ) {
				// For each primary key, keeps the rows whose timestamp equals the newest one for
				// that key. The distinct then drops exact duplicates, but rows that tie on the
				// newest timestamp and differ in other columns all remain.
				sql.append(",src_latest as (select * from src_raw t");
	
				sql.append(" where t."+timestampColumnName+" = ");
				sql.append(" ( select max("+timestampColumnName+") from src_raw ");

				String prefix = " where "; 
				for( String pkColumn : primaryKey ) {
					sql.append(prefix);
					sql.append("t."+pkColumn+" = src_raw."+pkColumn);
					
					prefix = " and ";
				}
				sql.append("))");
				sql.append("\r\n");
				sql.append("select distinct * from src_latest) as src");
			} else {
				// there is no timestamp column, so we use the distinct data set
				sql.append("select distinct * from src_raw) as src");
			}
			
			// add match on column criteria for merge
			String each = " on ";
			for( String pkColumn : primaryKey ) {
				// check if pk column is found
				if( this.getDestColumnIndex(pkColumn) < 0 ) {
					Util_Logger.error( logger, "Unable to find data for primary key column " + pkColumn + " in " + theReportRecord.getDestinationTable());
				}
				sql.append(each);
				if (!Util.isBlank(theReportRecord.getDestinationSchema()))
					sql.append(theReportRecord.getDestinationSchema() + ".");
				sql.append(theReportRecord.getDestinationTable()+ ".");
				sql.append(pkColumn);
				sql.append(" = src." + pkColumn);
				
				each = " and ";
			}
		} else {
			// no primary key, so we don't filter out any records and just make sure we never match
			sql.append("select * from src_raw) as src");
			// With no key, the condition never matches. Every source row goes to WHEN NOT MATCHED,
			// and any update clause never fires.
			sql.append(" on 1 = 2 ");
		}
		
		// save to instance
		itsSQLStage = sql.toString();
		Util_Logger.debug( logger, "SQL Statement stage template: " + sql.toString() );

	}
	
	
	/**
	 * Create prepared statement for processing
	 * 
	 * @param theDb
	 * @param theRowFilter
	 * @throws Exception
	 */
	private void createPreparedStatementInsert(Connection conn, DbHandler theDb, pdrReportRecord theReportRecord, List<pdrRowFilterInt> theRowFilter, String theStageName, String theStagingFile, boolean theMultipleStageFlag) throws Exception {
		
		// check if we have a stage statement
		if( Util.isBlank( itsSQLStage ) ) {
			// we don't, so create it
			createPreparedStatementStage(conn, theDb, theReportRecord, theRowFilter, theStageName, theStagingFile, theMultipleStageFlag);
		}

		// build sql
		StringBuilder sql = new StringBuilder("");
	
		// add insert if no match found in target
		sql.append(" WHEN NOT MATCHED THEN INSERT (");
		// The insert writes every csv column in itsCsvColumns order from the merge source alias.
		String strInsertColumnPlaceHolder = "";
		for( String columnName : itsCsvColumns )
		{
			sql.append(strInsertColumnPlaceHolder);
			sql.append(columnName);
			
			strInsertColumnPlaceHolder = ",";
		}
		sql.append(") VALUES (");
		
		String strInsertParameterPlaceHolder = "";
		for( String columnName : itsCsvColumns )
		{
			sql.append(strInsertParameterPlaceHolder);
			sql.append( "src." + columnName);
			
			strInsertParameterPlaceHolder = ",";
		}
		// terminate sql statement
        sql.append(")");

		
		// save to instance
		itsSQLInsert = sql.toString();
		Util_Logger.debug( logger, "SQL Statement insert template: " + sql.toString() );
	}
	
	
	/**
	 * Create prepared statement for processing
	 * 
	 * @param theDb
	 * @param theRowFilter
	 * @throws Exception
	 */
	private void createPreparedStatementInsertOnly(Connection conn, DbHandler theDb, pdrReportRecord theReportRecord, List<pdrRowFilterInt> theRowFilter, String theStageName, String theStagingFile, boolean theMultipleStageFlag) throws Exception {
		//
		// get metadata for target table
		//
		DbHandlerMetadata targetMd = DbHandlerMetadataManager.getInstance().getMetadata(conn, theDb, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable() );
		// The plain insert path never builds itsSQLStage. executeBatch runs this statement on its
		// own when the insert-only flag is set.
		List<String> primaryKey = targetMd.getPkList();
		boolean hasPrimaryKey = ( primaryKey.size() > 0 );
		
		//
		// build main merge insert sql.
		//
		StringBuilder sql = new StringBuilder("");
		sql.append("INSERT INTO ");
		if (!Util.isBlank(theReportRecord.getDestinationSchema()))
			sql.append(theReportRecord.getDestinationSchema() + ".");
		sql.append(theReportRecord.getDestinationTable());
		
		sql.append(" (");
		String prefix = "";
		for( String columnName : itsCsvColumns ) {
			sql.append(prefix);
			sql.append(columnName);
			
			prefix = ",";
		}
		sql.append(") ");
		sql.append("\r\n");

		// add source select
		sql.append( getSourceSQL("src", theDb, theReportRecord, targetMd, theStageName, theStagingFile, theMultipleStageFlag) );
		sql.append("\r\n");
		
        // add any additional criteria to select clause
		if( hasPrimaryKey ) 
		{
			// add not exist check
			sql.append(" select * from src WHERE NOT EXISTS (");
			sql.append(" select 1 from ");
			if (!Util.isBlank(theReportRecord.getDestinationSchema()))
				sql.append(theReportRecord.getDestinationSchema() + ".");
			sql.append(theReportRecord.getDestinationTable() + " b ");

			String each = " WHERE ";
			// Rows are inserted only when no target row has the same key values.
			for( String pkColumn : primaryKey ) {
				// check if pk column is found
				if( this.getDestColumnIndex(pkColumn) < 0 ) {
					Util_Logger.error( logger, "Unable to find data for primary key column " + pkColumn + " in " + theReportRecord.getDestinationTable());
				}
				sql.append(each);
				sql.append("b."+pkColumn);
				sql.append(" = src." + pkColumn);
				
				each = " AND ";
			}
		
			// complete not exist
			sql.append(")");

        } else {
        	// no primary key, so we don't filter out any records
        	
			sql.append(" select * from src");
		}
		
		// save to instance
		itsSQLInsert = sql.toString();
		Util_Logger.debug( logger, "SQL Statement insert only template: " + sql.toString() );
	}
	
	
	/**
	 * Create prepared statement for processing
	 * 
	 * @param theDb
	 * @param theRowFilter
	 * @throws Exception
	 */
	private void createPreparedStatementUpdate(Connection conn, DbHandler theDb, pdrReportRecord theReportRecord, List<pdrRowFilterInt> theRowFilter, String theStageName, String theStagingFile, boolean theMultipleStageFlag) throws Exception {
		
		// check if we have a stage statement
		if( Util.isBlank( itsSQLStage ) ) {
			// we don't, so create it
			createPreparedStatementStage(conn, theDb, theReportRecord, theRowFilter, theStageName, theStagingFile, theMultipleStageFlag);
		}

		// Produces the WHEN MATCHED clause that executeBatch appends after the insert clause.
		StringBuilder sql = new StringBuilder();
		
		// identify any row filter to apply
		String timestampColumnName = null;
		List<pdrRowFilterInt> secondaryFilters = new ArrayList<pdrRowFilterInt>();
		// Row criteria are collected only from filters before the first timestamp filter, because
		// the loop stops there.
		if( theRowFilter.size() > 0 ) {
			// we have a filter, check if we can find the timestamp column
			for( pdrRowFilterInt rf : theRowFilter  ) {
				if( !Util.isBlank( rf.getTimestampColumn() ) ) {
					timestampColumnName = rf.getTimestampColumn();
					break;
				} else if( !Util.isBlank( rf.getRowSqlCriteria() ) ) {
					secondaryFilters.add(rf);
				}
			}
		}

		sql.append(" when matched ");
		if( !Util.isBlank( timestampColumnName ) ) {
			// add in timestamp data to prevent bad data from being updated
			sql.append(" and src."+timestampColumnName+" > ");
			if (!Util.isBlank(theReportRecord.getDestinationSchema()))
				sql.append(theReportRecord.getDestinationSchema() + ".");
			sql.append(theReportRecord.getDestinationTable()+"."+timestampColumnName+" ");

		} 
		for( pdrRowFilterInt rf : secondaryFilters  ) {
			// add any additional filters
			sql.append(" and ");
			if (!Util.isBlank(theReportRecord.getDestinationSchema()))
				sql.append(theReportRecord.getDestinationSchema() + ".");
			// Each criteria string follows "table.", so it must begin with a column of the target
			// table.
			sql.append(theReportRecord.getDestinationTable()+"."+rf.getRowSqlCriteria());
		}

		sql.append(" then UPDATE SET ");
		String strUpdateColumnPlaceHolder = "";
		// Every csv column is overwritten, key columns included.
		for( String columnName : itsCsvColumns )
		{

			sql.append(strUpdateColumnPlaceHolder);
        	if (!Util.isBlank(theReportRecord.getDestinationSchema()))
        		sql.append(theReportRecord.getDestinationSchema() + ".");
			sql.append(theReportRecord.getDestinationTable()+ ".");
        	sql.append(columnName + " = " );
        	
        	sql.append("src." + columnName);
			
			strUpdateColumnPlaceHolder = ",";
		}

		// save to instance
		itsSQLUpdate = sql.toString();
		Util_Logger.debug( logger, "SQL Statement update template: " + sql.toString() );
	}

	
	/**
	 * Find the index for the specified column
	 * 
	 * @param theColumnName
	 * @return
	 */
	private int getDestColumnIndex( String theColumnName )
	{
		int retval = -1;
		// Matching ignores case. With duplicate names the last index wins; -1 means not found.
		for( int i=0; i < itsCsvColumns.size(); i++ )
		{
			String thisColumn = itsCsvColumns.get(i);
			if( thisColumn.equalsIgnoreCase( theColumnName ) )
			{
				retval = i; 
			}
		}
		return retval;
	}
	
	
	/**
	 * Process staging database records to target table
	 * 
	 * @throws Exception
	 */
	private int executeBatch( Connection conn , boolean theInsertOnlyFlag ) throws ApplicationException, SQLException {
		int count = 0;
		String sql = null;
		// Insert-only runs the standalone INSERT. Otherwise the merge head is followed by the NOT
		// MATCHED clause and then the MATCHED clause, each present only if its builder ran.
		if (theInsertOnlyFlag ) {
			sql = itsSQLInsert;
		} else {
			sql = itsSQLStage;
			
			// add insert
			if( !Util.isBlank( itsSQLInsert ) ) {
				sql = sql + "\r\n" + itsSQLInsert;
			}
			
			// add update
			if( !Util.isBlank( itsSQLUpdate ) ) {
				sql = sql + "\r\n" + itsSQLUpdate;
			}
			
		}
		
		try (Statement s = conn.createStatement()) {
			Util_Logger.debug( logger, "SQL to execute is: " + sql );
			// Returns the affected-row count reported by the driver for the whole statement.
			count = s.executeUpdate(sql);
			
			Util_Logger.debug( logger, "Applied updates to database, "+ count + " rows affected" );
		}
		
		return count;
	}

	
	
	/**
	 * Process staging table.
	 * 
	 * 
	 * @param theStageName database name of table with target fields.  All fields in the csv must be in the target table
	 * @return number of rows processed
	 */
	private int processStaging( Connection conn, String theStageName, String theStagingFile, boolean theMultipleStageFlag, List<String> theCsvColumns ) throws Exception {
        //
        // Discover parameters about the files being processed
		//
		int rows = 0;
		
        // extract filename parameters
		String[] fileParms = Util.getColumns(theStagingFile, '$');
		
		// staging parameters
		String prefix = fileParms[2].replace("\\","");
		// A prefix with three or more dashes loses its first segment, so "A-B-C-D" becomes
		// "B-C-D". "B-C-D", with two dashes, is kept as is.
		if( prefix.chars().filter( (ch) -> ch == '-' ).count() > 2 ) {
			// more than two dashes, so drop the part before the first dash
			prefix = prefix.substring(prefix.indexOf("-")+1);
		}
		// Fields 2 and 3 (zero-based) of the '$'-separated name give the report prefix and target
		// table. Backslashes are stripped because pattern names escape their dollar signs.
		String targetTableName = fileParms[3].replace("\\","");

		pdrConfigManager mgr = pdrConfigManager.getInstance();
		
		// lookup primary record to perform conversion into
        Map<String,pdrReportRecord> identifierObj = mgr.getConfig().getReportRecordConfig().get( prefix );
        // An unknown prefix or table is only logged. No SQL runs, and 0 is returned.
        if( identifierObj == null ) {
        	// report not found
        	Util_Logger.error( logger, "Unable to identify mapping record for identifier ["+prefix+"] in staging file ["+theStagingFile+"]" );
        } else {
	        // get list of configured columns read from file
	        pdrReportRecord conversionObj = identifierObj.get(targetTableName);
	        if( conversionObj == null ) {
	        	// report table not found
	        	Util_Logger.error( logger, "Unable to identify mapping record for identifier ["+prefix+"] to table ["+targetTableName+"] in staging file ["+theStagingFile+"]" );
	        } else {
				// initialise functions
				itsCsvColumns = theCsvColumns;
				
				//
	    		// determine all row filter objects.  This includes both columns filtered for changes and also mappings
				//
				List<pdrRowFilterInt> rowFilterArray = new ArrayList<pdrRowFilterInt>();
				for( String name : conversionObj.getRowFilterClass() )
				{
					// add the object to the processing filters
					rowFilterArray.add( mgr.getRowFilter( name ) );
				}

				DbHandler dbh = DbManager.getDbHandler();
				
				//
				// check what actions we need to perform
				//
				boolean insertOnlyFlag = false;
				// "INSERT" alone selects the plain insert. "INSERT-UPDATE" builds a merge with
				// both clauses, and "UPDATE" alone a merge with the update clause only.
				// Unrecognised actions are ignored.
				List<String> actions = Util.getList(conversionObj.getTransactionType(),'-');
				for( String action : actions ) {
					if( action.equalsIgnoreCase("INSERT") && actions.size() == 1 ) {
						// special case, we only need to perform a insert
						insertOnlyFlag = true;
						createPreparedStatementInsertOnly(conn, dbh, conversionObj, rowFilterArray, theStageName, theStagingFile, theMultipleStageFlag);
					} else if( action.equalsIgnoreCase("INSERT") ) {
						createPreparedStatementInsert(conn, dbh, conversionObj, rowFilterArray, theStageName, theStagingFile, theMultipleStageFlag);
					} else if( action.equalsIgnoreCase("UPDATE") ) {
						createPreparedStatementUpdate(conn, dbh, conversionObj, rowFilterArray, theStageName, theStagingFile, theMultipleStageFlag);
					} 
				}
				rows = executeBatch(conn, insertOnlyFlag);
				
	        }
        }
		
		return rows;
	}

	
	
	@Override
	public int processSingleStageFile( Connection conn, String theStageName, String theStagingFile, List<String> theCsvColumns ) throws ApplicationException {
		int rows = 0;
		
		// Failures are logged, not thrown, so the caller receives 0 rows.
		try
		{
			Util_Logger.debug( logger, "Processing staging file [" + theStagingFile + "]" );

			rows = processStaging(conn, theStageName, theStagingFile, false, theCsvColumns);

			Util_Logger.debug( logger, "Completed processing of staging file [" + theStagingFile + "]");
		}
		catch( Exception e )
		{
			Util_Logger.error( logger, e, "Error processing staging file [" + theStagingFile + "] to database");
		}
		
		return rows;
	}

	
	
	@Override
	@SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Strings are validated prior to this code")
	public int processMultipleStageFiles( Connection conn, String theStageName, String theStageFilePattern, String theSampleStagingFile ) throws ApplicationException {
		int rows = 0;
		try
		{
			//
			// identify available columns
			//
			Util_Logger.debug( logger, "Starting processing of staging files from stage ["+theStageName+"] with regex ["+theStageFilePattern+"]");

			// get data from staging area
			List<String> columnArray = new ArrayList<String>();
			
			StringBuilder sql = new StringBuilder();
			// The stage name is concatenated into the SQL and the sample file is bound as a
			// parameter. Each result row's first column holds a comma-separated header line.
			sql.append("select * from TABLE(readcsvheader(BUILD_SCOPED_FILE_URL(@");
			sql.append(theStageName);
			sql.append(",?)))");
			
			try (PreparedStatement s = conn.prepareStatement(sql.toString())) {
				s.setString(1, theSampleStagingFile);
				
				Util_Logger.debug( logger, "CSV staging column discovery sql is: "+ sql.toString() + " with file [" + theSampleStagingFile + "]" );

				try (ResultSet rs = s.executeQuery()) {
					while( rs.next() )
					{
						String columns = rs.getString(1);
						// If several rows come back the last one wins. No rows leaves the column
						// list empty.
						columnArray = Util.getList(columns, ',');
					}
				}
			}

			
			// process multiple staging file to SQL connection 
			rows = processStaging(conn, theStageName, theStageFilePattern, true, columnArray);
			
			Util_Logger.info( logger, "Completed processing of staging files from stage ["+theStageName+"] with pattern ["+theStageFilePattern+"]");
		}
		catch( Exception e )
		{
			// Failures are logged, not thrown, so the caller receives 0 rows.
			Util_Logger.error( logger, e, "Error merging multiple stages with regex ["+theStageFilePattern+"] and sample file ["+theSampleStagingFile+"] : " + e.getMessage());
		}
		return rows;
	}

}
