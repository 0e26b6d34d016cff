package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class to provide request information
 *
 */
class getDIRequestLoad implements DbQueryResultsReader<diRequestReq>
{

    /**
     * The field below is set by loadData and read by loadFromRset, so an instance should serve one
     * call at a time.
     */
    private static Logger logger = LoggerFactory.getLogger(getDIRequestLoad.class);

    //The number of minutes to round the request up to -i.e. a value of 1 would return every minute
    //a value of 60 would round every request up to the next hour
    private int itsMinutesRoundedUpTo;

    /**
     * Method to read the diRequest from a single row in the RecordSet rset
     * 
     * @param rset RecordSet
     * @return diRequest
     * @throws SQLException
     */
    @Override
    public diRequestReq loadFromRset(ResultSet rset) throws SQLException
    {
        diRequestReq ret = new diRequestReq();
        
        // REQ_DATE is the request time rounded up to the bucket. With 1440, a request at 10:15 on
        // day D rounds to midnight starting D+1, and the offset below labels it D again.
        ret.RequestDate = DbManager.readDate(rset, "REQ_DATE");
        //If we're rounding to a day we need to subtract a day
        if (itsMinutesRoundedUpTo==1440) ret.RequestDate = Util.dateOffset(ret.RequestDate, -1, Calendar.DATE);
        
        ret.ReqGroup = rset.getString("REQ_GROUP");
        ret.ReqCount = rset.getInt("REQ_COUNT");
        ret.MaxRequestDate = DbManager.readDate(rset, "REQ_MAX_DATE");
        return ret;
    }


    /**
     * Method to build and execute a query to load the diRequest details from the database
     * 
     * @param startDateTime The start date for the request
     * @param endDateTime The end date for the request
     * @param statusFilter A comma separated string of statuses to include in the filter
     * @param typeFilter A comma separated string of request types to include in the filter
     * @param groupField The field to group the aggregated requests by
     * @return List of diRequest objects
     * @throws Exception 
     */ 
    @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "User input variables are cleaned. No significant SQL injection risk")
    public List<diRequestReq> loadData(Connection conn, Date startDateTime, Date endDateTime, String statusFilter, String typeFilter, String groupField, int minutesRoundedUpTo) throws Exception
    {
        // This must be set before selectObjects runs, because loadFromRset reads it for every row.
        itsMinutesRoundedUpTo = minutesRoundedUpTo;
        
        DbHandler dbHandler = DbManager.getDbHandler();
        String managementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();

        //Build the SQL query
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        // The same rounding expression appears in the select, group by and order by, and all three
        // must stay identical.
        sql.append(dbHandler.getSqlDateRoundUp("REQUEST_DATE", minutesRoundedUpTo));
        sql.append(" as REQ_DATE,");
        // groupField is placed in the SQL as given and must be a column or expression of
        // PDR_REQUEST_LOG.
        sql.append(groupField);
        sql.append(" as REQ_GROUP ");
        sql.append(" ,COUNT(1) as REQ_COUNT ");
        sql.append(" ,MAX(REQUEST_DATE) as REQ_MAX_DATE ");
        sql.append(" from ");
        sql.append(dbHandler.getTableReference(managementSchema,"PDR_REQUEST_LOG"));
        // BETWEEN includes both endpoints.
        sql.append(" where REQUEST_DATE BETWEEN ");
        sql.append(dbHandler.getSqlDate(startDateTime));
        sql.append(" and ");
        sql.append(dbHandler.getSqlDate(endDateTime));
        if (!Util.isBlank(typeFilter))
        {
            // Tokens are trimmed, upper-cased and have quotes doubled, and blank tokens are
            // skipped. For example " new, o'k ," becomes 'NEW','O''K'.
            String[] statusTokens = Util.getColumns(typeFilter, ',');
            if (statusTokens!=null)
            {
                StringBuilder statusFilterBuilder = new StringBuilder();
                for (String s : statusTokens)
                {
                    if (!Util.isBlank(s))
                    {
                        //Add a comma as required
                        if (statusFilterBuilder.length()>0)
                            statusFilterBuilder.append(",");
                        //And add the token, escaping any quotes
                        statusFilterBuilder.append("'");
                        statusFilterBuilder.append(s.toUpperCase().trim().replace("'", "''"));
                        statusFilterBuilder.append("'");
                    }
                }
                //If we have some types add them into the filter
                if (statusFilterBuilder.length()>0)
                {
                    // No clause is added when every token is blank.
                    sql.append(" AND REQUEST_TYPE IN (");
                    sql.append(statusFilterBuilder);
                    sql.append(")");
                }
            }
            
        }
        if (!Util.isBlank(statusFilter))
        {
            // Statuses follow the same token rules as the types above and feed STATUS IN instead.
            String[] statusTokens = Util.getColumns(statusFilter, ',');
            if (statusTokens!=null)
            {
                StringBuilder statusFilterBuilder = new StringBuilder();
                for (String s : statusTokens)
                {
                    if (!Util.isBlank(s))
                    {
                        //Add a comma as required
                        if (statusFilterBuilder.length()>0)
                            statusFilterBuilder.append(",");
                        //And add the token, escaping any quotes
                        statusFilterBuilder.append("'");
                        statusFilterBuilder.append(s.toUpperCase().trim().replace("'", "''"));
                        statusFilterBuilder.append("'");
                    }
                }
                //If we have some statuses add them into the filter
                if (statusFilterBuilder.length()>0)
                {
                    sql.append(" AND STATUS IN (");
                    sql.append(statusFilterBuilder);
                    sql.append(")");
                }
            }
            
        }
        sql.append(" group by ");
        sql.append(dbHandler.getSqlDateRoundUp("REQUEST_DATE", minutesRoundedUpTo));
        sql.append(",");
        sql.append(groupField);
        sql.append(" order by ");
        sql.append(dbHandler.getSqlDateRoundUp("REQUEST_DATE", minutesRoundedUpTo));
        sql.append(",");
        sql.append(groupField);
        Util_Logger.debug(logger, sql.toString());

        //Return the list of objects
        return DbManager.selectObjects(conn, sql.toString(), (this::loadFromRset));
    }


}
