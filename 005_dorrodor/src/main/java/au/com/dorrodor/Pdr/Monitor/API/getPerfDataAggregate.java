/*
 * Groups performance rows by end time rounded up to a reporting interval, file ID and job type,
 * summing job sizes and counting jobs in each group. loadData builds the SQL text from the monitor
 * source IDs, a date window and optional filters, logs it at debug level, then passes it to
 * DbManager.selectObjects along with PerformanceHelperApplication::setParameters and loadFromRset.
 * loadFromRset turns each grouped row into a pdrPerformanceRec. The same rounding expression is
 * written into the select, group by and order by clauses, so each row's END_DATE is the period its
 * group covers.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;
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

///<summary>Load Integrator performance aggregated over reporting interval</summary>
class getPerfDataAggregate implements DbQueryResultsReader<pdrPerformanceRec>
{
	private static Logger logger = LoggerFactory.getLogger( getPerfDataAggregate.class );

	@Override
	public pdrPerformanceRec loadFromRset( ResultSet rset ) throws SQLException
	{
		pdrPerformanceRec result = new pdrPerformanceRec();

		// END_DATE is the rounded period alias from the select list, not the raw column value.
		result.setEndDate( new Date( rset.getTimestamp( "END_DATE" ).getTime() ) );
		result.setFileId( rset.getString( "FILE_ID" ) );
		result.setJobType( rset.getString( "JOB_TYPE" ) );
		result.setJobSize( rset.getLong( "JOB_SIZE" ) );
		// NO_JOBS is COUNT(1), so it is the number of top-level rows that fell into this period,
		// file ID and job type.
		result.setNoJobs( rset.getInt( "NO_JOBS" ) );

		return result;
	}

	@SuppressFBWarnings( value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "All parameters are either itnernal configuration or cleansed by a validation layer. Called by trusted code and no material SQL injection risk" )
	public List<pdrPerformanceRec> loadData( Connection conn, List<pdrMonitorSource> sources, Date startDateTime, Date endDateTime, int minutesRoundedUpTo, List<String> fileIDList, String dataSource, String messageId, String participantIdFrom, String participantIdTo, String transactionGroup, String transactionPriority, String market ) throws Exception
	{
		// Get the DB handler
		DbHandler db = DbManager.getDbHandler();

		//
		// Build the SQL Query
		//
		StringBuilder theSQLHelper = new StringBuilder();

		theSQLHelper.append( "select " );
		theSQLHelper.append( db.getSqlDateRoundUp( "END_DATE", minutesRoundedUpTo ) );
		theSQLHelper.append( " as END_DATE " );
		theSQLHelper.append( " ,FILE_ID,JOB_TYPE " );
		theSQLHelper.append( " ,SUM(JOB_SIZE) as JOB_SIZE " );
		theSQLHelper.append( " ,COUNT(1) as NO_JOBS " );

		theSQLHelper.append( " from PDR_MONITOR_PERFORMANCE" );
		// Source IDs are written straight into the SQL text, separated by commas; an empty source
		// list leaves the text as "in ()".
		theSQLHelper.append( " where PDR_MONITOR_ID in (" );

		String theSep = "";

		for (pdrMonitorSource source : sources)
		{
			theSQLHelper.append( theSep );
			theSQLHelper.append( source.pdr_monitor_id );
			// The separator is set only after the first ID, so the list never starts with a comma.
			theSep = ",";
		}

		theSQLHelper.append( ")" );
		// A job is kept when it started no more than one day before startDateTime and no later
		// than endDateTime, and it ended after startDateTime. This means a job that started before
		// the window but finished inside it is still counted.
		theSQLHelper.append( " and (START_DATE between " ); // Started no earlier than a day before the start
		theSQLHelper.append( db.getSqlDate( Util.dateOffset( startDateTime, -1, Calendar.DATE ) ) );
		theSQLHelper.append( " and " );
		theSQLHelper.append( db.getSqlDate( endDateTime ) );
		theSQLHelper.append( ")" );
		theSQLHelper.append( " and (END_DATE > " ); // Finish after the start
		theSQLHelper.append( db.getSqlDate( startDateTime ) );
		theSQLHelper.append( ")" );

		// Each helper returns a predicate fragment that is appended after the fixed conditions;
		// setParameters is handed to selectObjects with this same text.
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "DATA_SOURCE", dataSource ) );
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "FILE_ID", fileIDList ) );
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "MESSAGE_ID", messageId ) );
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "PARTICIPANT_ID_FROM", participantIdFrom ) );
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "PARTICIPANT_ID_TO", participantIdTo ) );
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "TRANSACTION_GROUP", transactionGroup ) );
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "TRANSACTION_PRIORITY", transactionPriority ) );
		theSQLHelper.append( PerformanceHelperApplication.buildSQLPredicate( "MARKET", market ) );

		// Top level records only
		theSQLHelper.append( " and GATEWAY_TRANSACTION_LEG = 0" );

		// Grouping and ordering repeat the exact rounding expression from the select, so the
		// rounded END_DATE in each row matches its group key.
		theSQLHelper.append( " group by " );
		theSQLHelper.append( db.getSqlDateRoundUp( "END_DATE", minutesRoundedUpTo ) );
		theSQLHelper.append( ",FILE_ID,JOB_TYPE" );
		theSQLHelper.append( " order by " );
		theSQLHelper.append( db.getSqlDateRoundUp( "END_DATE", minutesRoundedUpTo ) );
		theSQLHelper.append( ",FILE_ID,JOB_TYPE" );

		// Run the query, multiple results so return as a list
		Util_Logger.debug( logger, theSQLHelper.toString() );

		// selectObjects runs the query on the caller's connection and builds one pdrPerformanceRec
		// per grouped row through loadFromRset.
		return DbManager.selectObjects( conn, theSQLHelper.toString(), PerformanceHelperApplication::setParameters, this::loadFromRset );
	}

}
