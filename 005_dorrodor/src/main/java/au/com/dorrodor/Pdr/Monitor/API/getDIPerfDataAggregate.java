package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * data interchange data feeds performance loader
 *
 */
class getDIPerfDataAggregate extends getDIPerfBase implements DbQueryResultsReader<dataInterchangePerformanceRec>
{
    private static Logger logger = LoggerFactory.getLogger(getDIPerfDataAggregate.class);

    /**
    * configuration for feed (if it exists)
    */
    private pdrMonitorDataInterchangePerfSLA conf;

    /**
     * read a date from a result set
     * @param rset
     * @param colName
     * @return
     * @throws SQLException
     */
    private Date readDate( ResultSet rset, String colName ) throws SQLException
    {
        Timestamp timestamp = rset.getTimestamp(colName);

        if( rset.wasNull())
        {
            return null;
        }
        return new Date( timestamp.getTime() );
    }

    /**
     * populate the results to date rec
     */
    @Override
    public dataInterchangePerformanceRec loadFromRset(ResultSet rset) throws SQLException
    {
        dataInterchangePerformanceRec rec = new dataInterchangePerformanceRec();

        rec.setIntervalEndDate( readDate( rset, "INTERVAL_END_DATE" ));
        rec.setFileId( rset.getString( "FILE_ID" ));
        rec.setNoRecords( rset.getInt("NO_RECORDS"));

        // With more than one row the MAX of the file name and extension is an arbitrary member of
        // the bucket, so they are left unset.
        if( rec.getNoRecords() == 1 )
        {
            //only present when we find a single row in the aggregated time period
            rec.setFilename( rset.getString("FILE_NAME") );
            rec.setFileExtension( rset.getString( "FILE_EXTENSION" ));
        }
        
        rec.setAemoCreateSeconds( rset.getDouble( "AEMO_CREATE_SECONDS" ));
        rec.setAemoDistributeSeconds( rset.getDouble( "AEMO_DISTRIBUTE_SECONDS" ));
        rec.setBatcherStartSeconds( rset.getDouble( "BATCHER_START_SECONDS" ));
        rec.setBatcherEndSeconds( rset.getDouble( "BATCHER_END_SECONDS" ));
        rec.setLoaderStartSeconds( rset.getDouble( "LOADER_START_SECONDS" ));
        rec.setLoaderEndSeconds( rset.getDouble( "LOADER_END_SECONDS" ));

        // The stages are consecutive gaps, so their sum equals the average total time from nominal
        // create to loader end.
        rec.setEnd2EndSeconds( 
            rec.getAemoCreateSeconds()
            + rec.getAemoDistributeSeconds()
            + rec.getBatcherStartSeconds()
            + rec.getBatcherEndSeconds()
            + rec.getLoaderStartSeconds()
            + rec.getLoaderEndSeconds() );

        if( conf != null )
        {
            rec.setEnd2EndSLA((double)conf.EndToEndSLA);
        }

        return rec;
    }

    /**
    * gets the predicate around the date part in the load /batcher sql
    * @param startDateTime
    * @param endDateTime
    * @param hasConf
    * @param theAlias
    * @param h
    * @return
    */
    private String getLoaderPredicateAdditional( Date startDateTime, Date endDateTime, boolean hasConf, String theAlias, DbHandler h )
    {
        StringBuilder builder = new StringBuilder();

        //for those feeds with no configuration
        if( !hasConf )
        {
            //should always search by starttime
            builder.append( " and " );
            builder.append( theAlias );
            builder.append( ".START_DATE between " );
            // Starting one day earlier lets files that began before the window but ended inside it
            // match, while still bounding the scan.
            builder.append( h.getSqlDate( Util.dateOffset( startDateTime, -1, Calendar.DATE ) ) );
            builder.append( " and " );
            builder.append( h.getSqlDate( endDateTime ) );
        }

        return builder.toString();
    }

    /**
    * load the data
    * @param conn
    * @param batcherSources
    * @param loaderSources
    * @param startDateTime
    * @param endDateTime
    * @param minutesRoundedUpTo
    * @param fileIDList
    * @param confidentiality
    * @return
    * @throws Exception
    */
    @SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification="All parameters are either itnernal configuration or cleansed by a validation layer. Called by trusted code and no material SQL injection risk")
    public List<dataInterchangePerformanceRec> loadData( 
        Connection conn
        , List<pdrMonitorSource> batcherSources
        , List<pdrMonitorSource> loaderSources
        , final Date startDateTime
        , final Date endDateTime
        , final int minutesRoundedUpTo
        , final List<String> fileIDList
        , final String confidentiality
    ) throws Exception
    {
        //get the db handler
        DbHandler h = DbManager.getDbHandler();
        boolean hasConf = false;

        //get the SLA for this feed id
        if( fileIDList.size() == 1 )
        {
            final String fileID = fileIDList.get(0);

            // Mutates the caller's list, so the legacy twin of the feed is matched too; a caller
            // reusing the list will see two entries afterwards.
            fileIDList.add( fileID + "_LEGACY");

            // conf is an instance field and is only reset here, so with several file IDs a conf
            // left over from an earlier call still drives the date column and the SLA.
            conf = PerformanceHelperDataInterchange.getPerformanceConf( fileID );
            // hasConf reflects only this call, while the checks below test the conf field, so the
            // two can disagree when the list has more than one entry.
            hasConf = conf != null;
        }

        //get the date computed partition information
        String dateComputed = h.getSqlDateRoundUp( "l.INTERVAL_END_DATE", minutesRoundedUpTo );
        if( conf == null )
        {
            // Without an SLA, rows are bucketed by loader end time, matching the END_DATE
            // predicate used for feeds with no configuration.
            dateComputed = h.getSqlDateRoundUp( "l.END_DATE", minutesRoundedUpTo );
        }

        //build the base sql
        StringBuilder builder = new StringBuilder();
        builder.append(" select ");
        builder.append( dateComputed );
        builder.append( " as INTERVAL_END_DATE " );
        builder.append( " ,MAX(l.FILE_ID) as FILE_ID");
        // NO_RECORDS counts the joined loader/batcher rows in the bucket; loadFromRset reads the
        // name and extension only when it is 1.
        builder.append( " ,COUNT(1) as NO_RECORDS");
        builder.append( " ,MAX(l.FILE_NAME) as FILE_NAME" );
        builder.append( " ,MAX(l.FILE_EXTENSION) as FILE_EXTENSION" );

        //get the logic to determine the start point for
        //caluclting loader times based on if this feed has a configured SLA or not
        String aemoCreateSQL = "l.CONTENT_CREATION_DATE";
        if( conf != null )
        {
            //for feeds with SLA, start from the interval end date less the business cycle
            aemoCreateSQL = h.getSqlDateAdd( "l.INTERVAL_END_DATE", Integer.toString( - conf.BusinessCycleMins ), Calendar.MINUTE );
        }

        builder.append( ",AVG(" );
        // With no conf both arguments are the same column, so this average is zero.
        builder.append( h.getSqlDateDiffInSecs( aemoCreateSQL, "l.CONTENT_CREATION_DATE" ) );
        builder.append( ") as AEMO_CREATE_SECONDS" );

        builder.append( ",AVG(" );
        builder.append( h.getSqlDateDiffInSecs( "l.CONTENT_CREATION_DATE", "b.CONTENT_CREATION_DATE" ) );
        builder.append( ") as AEMO_DISTRIBUTE_SECONDS" );

        builder.append( ",AVG(" );
        builder.append( h.getSqlDateDiffInSecs( "b.CONTENT_CREATION_DATE", "b.START_DATE" ) );
        builder.append( ") as BATCHER_START_SECONDS" );

        builder.append( ",AVG(" );
        builder.append( h.getSqlDateDiffInSecs( "b.START_DATE", "b.END_DATE" ) );
        builder.append( ") as BATCHER_END_SECONDS" );

        builder.append( ",AVG(" );
        builder.append( h.getSqlDateDiffInSecs( "b.END_DATE", "l.START_DATE" ) );
        builder.append( ") as LOADER_START_SECONDS" );

        builder.append( ",AVG(" );
        builder.append( h.getSqlDateDiffInSecs( "l.START_DATE", "l.END_DATE" ) );
        builder.append( ") as LOADER_END_SECONDS" );

        //from the performance table of course!
        builder.append( " from" );
        builder.append( " PDR_MONITOR_PERFORMANCE l" );
        //aliases
        // l - loader
        // b - batcher
        builder.append( " ,PDR_MONITOR_PERFORMANCE b" );

        builder.append( " where" );

        //only the loaders
        builder.append( " l.PDR_MONITOR_ID in (" );
        // An empty source list yields "in ()", which is not valid SQL, so at least one loader
        // source is required.
        String comma = "";
        for( pdrMonitorSource source : loaderSources )
        {
            builder.append( comma );
            builder.append( source.pdr_monitor_id );
            comma = ",";
        }
        builder.append( ")" );

        //the date predicates
        builder.append( getLoaderPredicate( startDateTime, endDateTime, hasConf, "l", h ) );
        builder.append( getLoaderPredicateAdditional( startDateTime, endDateTime, hasConf, "l", h ) );

        //filter by fileids
        builder.append( PerformanceHelperDataInterchange.buildSQLPredicate( "l.FILE_ID", fileIDList ) );

        //add confidentialty
        if( !Util.isBlank( confidentiality ) )
        {
            builder.append( " and l.CONFIDENTIALITY = '" );
            // Quotes are doubled so the value stays inside the string literal; it is upper-cased
            // to match the stored form.
            builder.append( confidentiality.toUpperCase().replace( "'", "''" ) );
            builder.append( "'" );
        }

        //only the batchers
        builder.append( " and b.PDR_MONITOR_ID in (" );
        comma = "";
        for( pdrMonitorSource source : batcherSources )
        {
            builder.append( comma );
            builder.append( source.pdr_monitor_id );
            comma = ",";
        }
        builder.append( ")" );

        //match by filenames
        builder.append( " and b.FILE_NAME = l.FILE_NAME" );

        //only the first loader start date per file
        builder.append( " and l.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=l.PDR_MONITOR_ID");
        // The subquery repeats the date filter so the earliest start is taken only among runs
        // inside the same window.
        builder.append( getLoaderPredicate( startDateTime, endDateTime, hasConf, "PDR_MONITOR_PERFORMANCE", h ) );
        builder.append( getLoaderPredicateAdditional( startDateTime, endDateTime, hasConf, "PDR_MONITOR_PERFORMANCE", h ) );
        builder.append( " and PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)" );

        //only the first batcher start date per file
        builder.append( " and b.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=b.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.FILE_NAME=b.FILE_NAME)" );

        //build the group and order by based on the rounded date computations
        builder.append( " group by " );
        // Grouping and ordering repeat the exact select expression, because the alias cannot be
        // used in group by here.
        builder.append( dateComputed );

        builder.append( " order by " );
        builder.append( dateComputed);

        //log the query
        Util_Logger.debug( logger, builder.toString() );

        //run the query, return the lot!
        return DbManager.selectObjects( conn, builder.toString(), PerformanceHelperDataInterchange::setParameters, this::loadFromRset );
    }
}
