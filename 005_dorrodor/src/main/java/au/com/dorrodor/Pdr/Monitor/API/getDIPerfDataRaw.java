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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * data interchange data feeds performance loader
 *
 */
class getDIPerfDataRaw extends getDIPerfBase implements DbQueryResultsReader<dataInterchangePerformanceRec>
{
    private static Logger logger = LoggerFactory.getLogger(getDIPerfDataRaw.class);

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
     * get the diff in seconds between dates
     * @param baseDate
     * @param otherDate
     * @return
     */
    private Double dateDiff( Date baseDate, Date otherDate )
    {
        if( baseDate == null )
        {
            return null;
        }

        if( otherDate == null )
        {
            return null;
        }

        // Milliseconds divided by 1000; for example 90500 ms gives 90.5 seconds. Null when either
        // end is missing, so a stage with no timestamp stays blank.
        return ((double)(otherDate.getTime() - baseDate.getTime())/1000);
    }

    /**
     * populate the results to date rec
     */
    @Override
    public dataInterchangePerformanceRec loadFromRset(ResultSet rset) throws SQLException
    {
        dataInterchangePerformanceRec rec = new dataInterchangePerformanceRec();
        rec.setDataSource( rset.getString("DATA_SOURCE") );
        rec.setFileId( rset.getString( "FILE_ID" ));
        rec.setNoRecords(1 );
        rec.setFilename( rset.getString("FILE_NAME") );
        rec.setFileExtension( rset.getString( "FILE_EXTENSION" ));
        rec.setIntervalEndDate( readDate( rset, "INTERVAL_END_DATE" ));
        rec.setFileSize(rset.getInt( "FILE_SIZE" ) );
        rec.setDatabaseRows( rset.getInt( "DATABASE_ROWS" ) );

        //get the SLA for this feed id
        pdrMonitorDataInterchangePerfSLA conf = PerformanceHelperDataInterchange.getPerformanceConf( rec.getFileId() );

        Date aemoCreateTime = readDate( rset, "AEMO_CREATE_DATE" );
        if( conf != null && rec.getIntervalEndDate() != null )
        {
            // With an SLA and an interval end, the start point is the interval end less the
            // business cycle, replacing the content creation time read above.
            aemoCreateTime = Util.dateOffset( rec.getIntervalEndDate(), -conf.BusinessCycleMins, Calendar.MINUTE );
        }

        Date aemoCreateDate = readDate( rset, "AEMO_CREATE_DATE" );
        Date aemoDistributeDate = readDate( rset, "AEMO_DISTRIBUTE_DATE" );
        Date batcherStartDate = readDate( rset, "BATCHER_START_DATE" );
        Date batcherEndDate = readDate( rset, "BATCHER_END_DATE" );
        Date loaderStartDate = readDate( rset, "LOADER_START_DATE" );
        Date loaderEndDate = readDate( rset, "LOADER_END_DATE" );

        //show all the dates
        rec.setIntervalStartDate( aemoCreateTime );
        
        rec.setAemoCreateSeconds( dateDiff( aemoCreateTime, aemoCreateDate ));
        rec.setAemoDistributeSeconds( dateDiff( aemoCreateDate, aemoDistributeDate ));
        rec.setBatcherStartSeconds( dateDiff( aemoDistributeDate, batcherStartDate ));
        rec.setBatcherEndSeconds( dateDiff( batcherStartDate, batcherEndDate ));
        rec.setLoaderStartSeconds( dateDiff( batcherEndDate, loaderStartDate ));
        rec.setLoaderEndSeconds( dateDiff( loaderStartDate, loaderEndDate ));
        // End to end is measured directly, so it can differ from the sum of the stages when a
        // middle timestamp is null.
        rec.setEnd2EndSeconds( dateDiff( aemoCreateTime, loaderEndDate ));

        if( conf != null )
        {
            rec.setEnd2EndSLA( (double)conf.EndToEndSLA);
        }
        
        return rec;
    }

    @SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification="All parameters are either itnernal configuration or cleansed by a validation layer. Called by trusted code and no material SQL injection risk")
    public List<dataInterchangePerformanceRec> loadData( 
        Connection conn
        , List<pdrMonitorSource> batcherSources
        , List<pdrMonitorSource> loaderSources
        , final Date startDateTime
        , final Date endDateTime
        , final List<String> fileIDList
        , final String filename
        , final String confidentiality
    ) throws Exception
    {
        //get the db handler
        DbHandler h = DbManager.getDbHandler();

        boolean isSingleFeed = false;
        boolean hasConf = false;

        //get the SLA for this feed id
        if( fileIDList.size() == 1 )
        {
            final String fileID = fileIDList.get(0);

            fileIDList.add( fileID + "_LEGACY");
            
            // A wildcard ID matches many feeds, so the legacy de-duplication below would drop real
            // rows and is skipped.
            isSingleFeed = !fileID.contains("*");

            // Unlike the aggregate loader, the conf here is only tested and never stored.
            hasConf = PerformanceHelperDataInterchange.getPerformanceConf( fileID ) != null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append( " select" );
        builder.append( " l.DATA_SOURCE" );
        builder.append( " ,l.FILE_ID" );
        builder.append( " ,l.FILE_NAME" );
        builder.append( " ,l.FILE_EXTENSION" );
        builder.append( " ,l.INTERVAL_END_DATE" );
        builder.append( " ,l.CONTENT_CREATION_DATE as AEMO_CREATE_DATE" );
        builder.append( " ,b.CONTENT_CREATION_DATE as AEMO_DISTRIBUTE_DATE" );
        builder.append( " ,b.START_DATE as BATCHER_START_DATE" );
        builder.append( " ,b.END_DATE as BATCHER_END_DATE" );
        builder.append( " ,l.START_DATE as LOADER_START_DATE" );
        builder.append( " ,l.END_DATE as LOADER_END_DATE" );
        builder.append( " ,b.JOB_SIZE as FILE_SIZE" );
        builder.append( " ,l.JOB_SIZE as DATABASE_ROWS" );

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

        //filter by fileid
        builder.append( PerformanceHelperDataInterchange.buildSQLPredicate( "l.FILE_ID", fileIDList ) );

        //filter by filename
        builder.append( PerformanceHelperDataInterchange.buildSQLPredicate( "l.FILE_NAME", filename ) );

        //add confidentialty
        if( !Util.isBlank( confidentiality ) )
        {
            builder.append( " and l.CONFIDENTIALITY = '" );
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
        builder.append( getLoaderPredicate( startDateTime, endDateTime, hasConf, "PDR_MONITOR_PERFORMANCE", h ) );
        builder.append( " and PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)" );

        //only the first batcher start date per file
        builder.append( " and b.START_DATE = (select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=b.PDR_MONITOR_ID and PDR_MONITOR_PERFORMANCE.FILE_NAME=b.FILE_NAME)" );

        //order by interval end date, then end date
        builder.append( " order by" );
        // The de-duplication relies on this order, which puts a file and its legacy twin next to
        // each other.
        builder.append( " l.INTERVAL_END_DATE, l.END_DATE" );

        //log the query
        Util_Logger.debug( logger, builder.toString() );

        //run the query, return the lot!
        List<dataInterchangePerformanceRec> result = DbManager.selectObjects( conn, builder.toString(), PerformanceHelperDataInterchange::setParameters, this::loadFromRset );


        //filter out duplicates if the legacy feed ID used
        List<dataInterchangePerformanceRec> filteredResult = new ArrayList<>();
        if( isSingleFeed )
        {
            //only filter when a single, non wildcard feed id was requested
            dataInterchangePerformanceRec prevRec = null;

            //for each result in turn
            for( dataInterchangePerformanceRec rec : result )
            {
                if( prevRec == null )
                {
                    //for the first row, add it
                    filteredResult.add( rec );
                }
                else
                {
                    boolean addRec;

                    if( prevRec.getIntervalEndDate() != null && rec.getIntervalEndDate() != null )
                    {
                        //only add when the interval end date moves forward
                        addRec = prevRec.getIntervalEndDate().before( rec.getIntervalEndDate() );

                    }
                    else if( prevRec.getFilename() != null && rec.getFilename() != null )
                    {
                        String f1;
                        String f2 = null;

                        // The longer name is the one that could carry the suffix; for example
                        // "X_LEGACY" against "X" matches either way round.
                        if( prevRec.getFilename().length() > rec.getFilename().length() )
                        {
                            //previous filename is longer, compare it with the current one plus the legacy suffix
                            f1 = prevRec.getFilename();
                            f2 = rec.getFilename() + "_LEGACY";
                        }
                        else
                        {
                            //otherwise compare the current filename with the previous one plus the legacy suffix
                            f1 = rec.getFilename();
                            f2 = prevRec.getFilename() + "_LEGACY";
                        }

                        //skip the record when it is the legacy twin of the previous one
                        addRec = !f1.equalsIgnoreCase( f2 );
                    }
                    else
                    {
                        //nothing to compare, so add it
                        addRec = true;
                    }

                    if( addRec )
                    {
                        filteredResult.add( rec );
                    }
                }

                // prevRec moves on even when a row is skipped, so each row is compared with the
                // row before it.
                prevRec = rec;
            }
        }
        else
        {
            //no filtering otherwise
            filteredResult = result;
        }

        return filteredResult;
    }
}
