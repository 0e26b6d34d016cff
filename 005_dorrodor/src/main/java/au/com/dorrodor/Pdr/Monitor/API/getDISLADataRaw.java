package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///<summary>Load Data Interchange performance data from the SQL database</summary>
class getDISLADataRaw extends getDIPerfBase implements DbQueryResultsReader<dataInterchangePerformanceRec>
{
	private static Logger logger = LoggerFactory.getLogger( getDIPerfDataRaw.class );

	///<summary>Read a nullable date column</summary>
	private Date readDate( ResultSet rset, String colName ) throws SQLException
	{
		// wasNull is checked after getTimestamp because a null column is reported only that way;
		// missing dates become null instead of failing.
		Timestamp result = rset.getTimestamp( colName );

		if (rset.wasNull())
			return null;
		else
			return new Date( result.getTime() );
	}

	///<summary>Get the datediff of two dates as double</summary>
	private Double dateDiff( Date theDate1, Date theDate2 )
	{
		// Either date missing gives null rather than zero, so a missing stage shows as unknown;
		// the result is in seconds, e.g. 90,500 ms gives 90.5.
		if (theDate1 == null)
			return null;

		if (theDate2 == null)
			return null;

		Long theDiff = theDate2.getTime() - theDate1.getTime();
		return theDiff / 1000.0d;
	}

	///<summary>Are these two records for the same file?</summary>
	/**
	 * Warning this method includes logic to match legacy file names where a file format has change. This should be reviewed as the status quo is not great.
	 * @param theRec1 - record 1 to compare
	 * @param theRec2 - record 2 to compare
	 * @return true if records are for matching files, false otherwise
	 */
	private boolean matchingFileId( dataInterchangePerformanceRec theRec1, dataInterchangePerformanceRec theRec2 )
	{
		// Only legacy pairs match: two records with the same plain file ID return false here, so
		// they are treated as different files.
		if (theRec1 == null)
			return false;

		if (theRec2 == null)
			return false;

		// Checked both ways because either record may be the "_LEGACY" variant.
		if (theRec1.getFileId().equalsIgnoreCase( theRec2.getFileId() + "_LEGACY" ))
			return true;
		if (theRec2.getFileId().equalsIgnoreCase( theRec1.getFileId() + "_LEGACY" ))
			return true;

		return false;
	}

	/// <summary>Load a row of data from the database</summary>
	@Override
	public dataInterchangePerformanceRec loadFromRset( ResultSet rset ) throws SQLException
	{
		dataInterchangePerformanceRec theResult = new dataInterchangePerformanceRec();

		// Mandatory attributes
		theResult.setDataSource( rset.getString( "DATA_SOURCE" ) );
		theResult.setFileId( rset.getString( "FILE_ID" ) );
		// Each raw row counts as one record.
		theResult.setNoRecords( 1 );

		theResult.setFilename( rset.getString( "FILE_NAME" ) );
		theResult.setFileExtension( rset.getString( "FILE_EXTENSION" ) );
		theResult.setIntervalStartDate( readDate( rset, "INTERVAL_START_DATE" ) );
		theResult.setIntervalEndDate( readDate( rset, "INTERVAL_END_DATE" ) );

		// Raw Dates
		Date theIntervalStartDate = readDate( rset, "INTERVAL_START_DATE" );
		Date theAEMOCreateDate = readDate( rset, "AEMO_CREATE_DATE" );
		Date theAEMODistributeDate = readDate( rset, "AEMO_DISTRIBUTE_DATE" );
		Date theMessageRoutingStartDate = readDate( rset, "BATCHER_START_DATE" );
		Date theMessageRoutingEndDate = readDate( rset, "BATCHER_END_DATE" );
		Date theGatewayLoaderStartDate = readDate( rset, "LOADER_START_DATE" );
		Date theGatewayLoaderEndDate = readDate( rset, "LOADER_END_DATE" );

		// Each stage duration runs from the previous stage's date, so the stages chain from window
		// start to loader end.
		theResult.setAemoCreateSeconds( dateDiff( theIntervalStartDate, theAEMOCreateDate ) );
		theResult.setAemoDistributeSeconds( dateDiff( theAEMOCreateDate, theAEMODistributeDate ) );
		theResult.setBatcherStartSeconds( dateDiff( theAEMODistributeDate, theMessageRoutingStartDate ) );
		theResult.setBatcherEndSeconds( dateDiff( theMessageRoutingStartDate, theMessageRoutingEndDate ) );
		theResult.setLoaderStartSeconds( dateDiff( theMessageRoutingEndDate, theGatewayLoaderStartDate ) );
		theResult.setLoaderEndSeconds( dateDiff( theGatewayLoaderStartDate, theGatewayLoaderEndDate ) );

		theResult.setEnd2EndSeconds( dateDiff( theIntervalStartDate, theGatewayLoaderEndDate ) );
		// getDouble returns 0 for a null SLA, unlike the nullable dates above.
		theResult.setEnd2EndSLA( rset.getDouble( "END_TO_END_SLA" ) );

		return theResult;
	}

	///<summary>Load data from the Data Interchange Loaders</summary>
	/**
	 * Important notes about this query:
	 * - this makes heavy use of sub-queries and function calls
	 * - these are select only statements
	 * - all input variables are controlled internally
	 */
	@SuppressFBWarnings( value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "All parameters are either itnernal configuration or cleansed by a validation layer. Called by trusted code and no material SQL injection risk" )
	public List<dataInterchangePerformanceRec> loadData( Connection conn, List<pdrMonitorSource> batcherSources, List<pdrMonitorSource> loaderSources, Date startDateTime, Date endDateTime, List<String> fileIDList, String filename, double theSLAThreshold ) throws Exception
	{
		// Get the DB handler
		DbHandler db = DbManager.getDbHandler();

		// Supported file IDs
		if (fileIDList.size() == 1)
			fileIDList.add( fileIDList.get( 0 ) + "_LEGACY" );

		// Handle the legacy file ID
		final String thePerfConfigTable = "( select FILE_ID, INTERVAL_ITEM_IN_FILENAME, BUSINESS_CYCLE_MINS, END_TO_END_SLA from PDR_MONITOR_PERFORMANCE_CONFIG "
			+ " UNION "
			+ " select " + db.concatStr( "FILE_ID", "'_LEGACY'" ) + " as FILE_ID, INTERVAL_ITEM_IN_FILENAME, BUSINESS_CYCLE_MINS, END_TO_END_SLA from PDR_MONITOR_PERFORMANCE_CONFIG )";

		// Calculate the start of the performance window
		final String AemoCreateDate = db.getSqlDateAdd( "l.INTERVAL_END_DATE", "-p.BUSINESS_CYCLE_MINS", Calendar.MINUTE ); // Calculate the expected AEMO create date

		// Calculate the end-to-end time
		final String EndToEndSeconds = db.getSqlDateDiffInSecs( AemoCreateDate, "l.END_DATE" ); // End2End time

		//
		// Build the SQL Query
		//
		StringBuilder theSQLHelper = new StringBuilder();

		theSQLHelper.append( " select" );
		theSQLHelper.append( " l.DATA_SOURCE" );
		theSQLHelper.append( " ,l.FILE_ID" );
		theSQLHelper.append( " ,l.FILE_NAME" );
		theSQLHelper.append( " ,l.FILE_EXTENSION" );
		theSQLHelper.append( " ,l.INTERVAL_END_DATE" );
		// Named INTERVAL_START_DATE but holds the expected create date, which is where end-to-end
		// timing begins.
		theSQLHelper.append( " ," + AemoCreateDate + " as INTERVAL_START_DATE" );

		theSQLHelper.append( " ,l.CONTENT_CREATION_DATE as AEMO_CREATE_DATE" );
		theSQLHelper.append( " ,b.CONTENT_CREATION_DATE as AEMO_DISTRIBUTE_DATE" );
		theSQLHelper.append( " ,b.START_DATE as BATCHER_START_DATE" );
		theSQLHelper.append( " ,b.END_DATE as BATCHER_END_DATE" );
		theSQLHelper.append( " ,l.START_DATE as LOADER_START_DATE" );
		theSQLHelper.append( " ,l.END_DATE as LOADER_END_DATE" );

		theSQLHelper.append( " ," + EndToEndSeconds + " as END_TO_END_SECS" );
		theSQLHelper.append( " ,p.END_TO_END_SLA" );

		theSQLHelper.append( " from" );
		theSQLHelper.append( " PDR_MONITOR_PERFORMANCE l" );
		theSQLHelper.append( " ," + "PDR_MONITOR_PERFORMANCE b" );
		theSQLHelper.append( " ," + thePerfConfigTable + " p" );
		theSQLHelper.append( " where" );

		// Loader
		theSQLHelper.append( " l.PDR_MONITOR_ID in (" );
		// An empty loader or batcher list produces "in ()", which the database will reject.
		String theSep = "";

		for (pdrMonitorSource gatewayLoaderSource : loaderSources)
		{
			theSQLHelper.append( theSep );
			theSQLHelper.append( gatewayLoaderSource.pdr_monitor_id );
			theSep = ",";
		}

		theSQLHelper.append( ")" );

		// Loader end date between start and end date
		theSQLHelper.append( getLoaderPredicate( startDateTime, endDateTime, true, "l", db ) );

		// File_ID
		theSQLHelper.append( PerformanceHelperDataInterchange.buildSQLPredicate( "l.FILE_ID", fileIDList ) );

		// File_name
		theSQLHelper.append( PerformanceHelperDataInterchange.buildSQLPredicate( "l.FILE_NAME", filename ) );

		// Confidentiality
		theSQLHelper.append( " and l.CONFIDENTIALITY = 'PUBLIC'" );

		// Batcher sources
		theSQLHelper.append( " and b.PDR_MONITOR_ID in (" );
		// Reset so the batcher list does not start with a comma left over from the loader list.
		theSep = "";

		for (pdrMonitorSource batcherSource : batcherSources)
		{
			theSQLHelper.append( theSep );
			theSQLHelper.append( batcherSource.pdr_monitor_id );
			theSep = ",";
		}

		theSQLHelper.append( ")" );

		// Join matching files
		theSQLHelper.append( " and b.FILE_NAME = l.FILE_NAME" );

		// Only include data from the first subscription (avoid double counting) - or repeat settlements
		theSQLHelper.append( " and l.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=l.PDR_MONITOR_ID" + getLoaderPredicate( startDateTime, endDateTime, true, "PDR_MONITOR_PERFORMANCE", db ) + " and PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)" );
		theSQLHelper.append( " and b.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=b.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.FILE_NAME=b.FILE_NAME)" );

		// Lookup configuration
		theSQLHelper.append( " and p.FILE_ID = l.FILE_ID" );

		// Performance query
		theSQLHelper.append( " and (" + EndToEndSeconds + " > (" + theSLAThreshold + "*p.END_TO_END_SLA)) " );

		// Order by
		theSQLHelper.append( " order by" );
		// Ordering by interval end then loader end places legacy and current rows for the same
		// interval next to each other for the pass below.
		theSQLHelper.append( " l.INTERVAL_END_DATE, l.END_DATE" );

		// Run the query, multiple results so return as a list
		Util_Logger.debug( logger, theSQLHelper.toString() );

		List<dataInterchangePerformanceRec> theResults = DbManager.selectObjects( conn, theSQLHelper.toString(), PerformanceHelperDataInterchange::setParameters, this::loadFromRset );
		List<dataInterchangePerformanceRec> theLeanResults = new ArrayList<>();

		// Easier than logic in a sub-select and ensures repeat settlements are shown
		dataInterchangePerformanceRec theLastRec = null;

		// A row whose file ID is the legacy pair of the previous row is dropped unless its
		// interval ends later; all other rows, including repeats of the same plain file ID, are
		// kept.
		for (dataInterchangePerformanceRec theRec : theResults)
		{
			if (theLastRec == null)
				theLeanResults.add( theRec );
			else if (matchingFileId( theLastRec, theRec ))
			{
				// Assumes interval end dates are not null for matched rows; a null here throws.
				if (theLastRec.getIntervalEndDate().before( theRec.getIntervalEndDate() ))
					theLeanResults.add( theRec );
			}
			else
				theLeanResults.add( theRec );

			theLastRec = theRec;
		}

		return theLeanResults;
	}
}
