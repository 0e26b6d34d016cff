package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.Database.DbUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///<summary>Load Data Interchange performance summarised over reporting interval</summary>
class getDIPerfDataStats implements DbQueryResultsReader<dataInterchangePerformanceSummaryRec>
{
	private static Logger logger = LoggerFactory.getLogger( getDIPerfDataStats.class );

	@Override
	public dataInterchangePerformanceSummaryRec loadFromRset( ResultSet rset ) throws SQLException
	{
		dataInterchangePerformanceSummaryRec result = new dataInterchangePerformanceSummaryRec();
		// Column names here must match the aliases built in loadData.
		result.PeriodEnding = DbUtilities.readDate( rset, "PERIOD_ENDING" );
		result.ReplicationMin = rset.getDouble( "REPLICATION_MIN" );
		result.ReplicationAvg = rset.getDouble( "REPLICATION_AVG" );
		result.ReplicationMax = rset.getDouble( "REPLICATION_MAX" );

		return result;
	}

	///<summary>Load data from the Data Interchange Loaders</summary>
	@SuppressFBWarnings( value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "All parameters are either itnernal configuration or cleansed by a validation layer. Called by trusted code and no material SQL injection risk" )
	public List<dataInterchangePerformanceSummaryRec> loadData( Connection conn, List<pdrMonitorSource> loaderSources, List<String> fileIDList, Date startDateTime, Date endDateTime, int theReportingInterval ) throws Exception
	{
		// Get the DB handler
		DbHandler db = DbManager.getDbHandler();

		pdrMonitorConfigManager theConfigManager = pdrMonitorConfigManager.getInstance();
		pdrMonitorDataInterchangePerfSLA theSLA = null;

		// Supported file IDs - if we've filtered by file ID, get the SLA for more efficient load of typical data
		if (fileIDList.size() == 1)
		{
			String theFileID = fileIDList.get( 0 );
			theSLA = theConfigManager.getPerfConfig( theFileID );

			// Include legacy sources
			fileIDList.add( theFileID + "_LEGACY" );
		}

		// Round to requested interval
		String RoundDateExpression2 = db.getSqlDateRoundUp( "l.INTERVAL_END_DATE", theReportingInterval );

		// Without an SLA, round using the loader end date
		if (theSLA == null)
			RoundDateExpression2 = db.getSqlDateRoundUp( "l.END_DATE", theReportingInterval );

		// Calculate the start of the performance window
		String AemoCreateDate = "l.CONTENT_CREATION_DATE";

		// With an SLA the window start is the interval end minus the business cycle, e.g. an
		// interval ending 10:30 with a 30-minute cycle starts timing from 10:00; otherwise the
		// recorded content creation date is used.
		if (theSLA != null)
			AemoCreateDate = db.getSqlDateAdd( "l.INTERVAL_END_DATE", Integer.toString( -theSLA.BusinessCycleMins ), Calendar.MINUTE ); // Calculate the expected AEMO create date

		//
		// Build the SQL Query
		//
		StringBuilder theSQLHelper = new StringBuilder();

		theSQLHelper.append( " select " );
		theSQLHelper.append( RoundDateExpression2 );
		theSQLHelper.append( " as PERIOD_ENDING" );

		// MIN, AVG and MAX all measure seconds from the window start to the loader end date, and
		// share the same expression so the three columns are comparable.
		theSQLHelper.append( ",MIN(" );
		theSQLHelper.append( db.getSqlDateDiffInSecs( AemoCreateDate, "l.END_DATE" ) );
		theSQLHelper.append( ") as REPLICATION_MIN" );
		theSQLHelper.append( " ,AVG(" );
		theSQLHelper.append( db.getSqlDateDiffInSecs( AemoCreateDate, "l.END_DATE" ) );
		theSQLHelper.append( ") as REPLICATION_AVG" );
		theSQLHelper.append( " ,MAX(" );
		theSQLHelper.append( db.getSqlDateDiffInSecs( AemoCreateDate, "l.END_DATE" ) );
		theSQLHelper.append( ") as REPLICATION_MAX" );

		theSQLHelper.append( " from" );
		theSQLHelper.append( " PDR_MONITOR_PERFORMANCE l" );
		theSQLHelper.append( " where" );

		// Loader
		theSQLHelper.append( " l.PDR_MONITOR_ID in (" );
		// Empty until the first ID is written, so the list has commas only between entries; an
		// empty source list yields "in ()", which the database will reject.
		String theSep = "";

		for (pdrMonitorSource loaderSource : loaderSources)
		{
			theSQLHelper.append( theSep );
			theSQLHelper.append( loaderSource.pdr_monitor_id );
			theSep = ",";
		}

		theSQLHelper.append( ")" );

		// Optimise start dates
		if (theSLA != null)
		{
			// Filtering on interval end date is used when the SLA makes buckets follow that
			// column; the lower bound is exclusive and the upper inclusive.
			theSQLHelper.append( " and l.INTERVAL_END_DATE > " );
			theSQLHelper.append( db.getSqlDate( startDateTime ) );
			theSQLHelper.append( " and l.INTERVAL_END_DATE <= " );
			theSQLHelper.append( db.getSqlDate( endDateTime ) );
		}
		// We can't optimise the start date so revert to base on loader end date
		else
		{
			// Loader end date between start and end date
			theSQLHelper.append( " and l.END_DATE BETWEEN " );
			// BETWEEN includes both ends, so a row ending exactly on a boundary can fall in two
			// consecutive calls.
			theSQLHelper.append( db.getSqlDate( startDateTime ) );
			theSQLHelper.append( " and " );
			theSQLHelper.append( db.getSqlDate( endDateTime ) );
		}

		// File_ID
		theSQLHelper.append( PerformanceHelperDataInterchange.buildSQLPredicate( "l.FILE_ID", fileIDList ) );

		// Confidentiality
		theSQLHelper.append( " and l.CONFIDENTIALITY = 'PUBLIC'" );

		// Top level records only
		theSQLHelper.append( " and l.GATEWAY_TRANSACTION_LEG = 0" );

		// Only include data from the first subscription (avoid double counting)
		theSQLHelper.append( " and l.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=l.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.GATEWAY_TRANSACTION_LEG = 0 and PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)" );

		// Group and order by
		theSQLHelper.append( " GROUP BY " );
		// GROUP BY and ORDER BY repeat the full rounding expression rather than the alias, which
		// keeps the grouping identical to the selected PERIOD_ENDING.
		theSQLHelper.append( RoundDateExpression2 );
		theSQLHelper.append( " ORDER BY " );
		theSQLHelper.append( RoundDateExpression2 );

		// Run the query, multiple results so return as a list
		Util_Logger.debug( logger, theSQLHelper.toString() );

		return DbManager.selectObjects( conn, theSQLHelper.toString(), PerformanceHelperDataInterchange::setParameters, this::loadFromRset );
	}

}
