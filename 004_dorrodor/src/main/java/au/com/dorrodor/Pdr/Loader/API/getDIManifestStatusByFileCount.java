/*
 * Builds and runs a grouped query over the PDR_MANIFEST_LOG table in the default management schema
 * and returns its rows as JSON. loadData reads optional request parameters and turns each one that
 * is present into a SQL condition. It joins those conditions into a where clause and groups the
 * rows by STATUS and FILE_ID. DbManager.selectObjects then calls loadFromRset once per result row,
 * and the list is wrapped so the JSON carries it under a Manifest key.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebParamValidationConfig;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrRecoveryManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class to obtain manifest status counts grouped by status and file
 *
 */
class getDIManifestStatusByFileCount implements DbQueryResultsReader<diManifestStatus2>
{
    private static Logger logger = LoggerFactory.getLogger(getDIManifestStatusByFileCount.class);

    /**
     * Internal class to wrap list of objects for JSON formatting
     *
     */
    @SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
    private class diManifestStatusWrapper
    {
        /**
         * The field name becomes the JSON key for the list, so renaming it changes the output.
         */
        @SuppressWarnings("unused") //Used in JSON serialisation
        public List<diManifestStatus2> Manifest;
    }


    /**
     * Method to read the diManifestStatus from a single row in the RecordSet rset
     * 
     * @param rset RecordSet
     * @return diManifestStatus
     * @throws SQLException
     */
    @Override
    public diManifestStatus2 loadFromRset(ResultSet rset) throws SQLException
    {
        // The column names read here must match the aliases in the select built by loadData;
        // renaming either side breaks the read.
        diManifestStatus2 ret = new diManifestStatus2();
        
        ret.Status = rset.getString("STATUS");
        ret.FileId = rset.getString("FILE_ID");
        ret.Count = rset.getInt("STATUS_COUNT");
        ret.StatusDateMin = DbManager.readDate(rset, "STATUS_DATE_MIN");
        ret.StatusDateMax = DbManager.readDate(rset, "STATUS_DATE_MAX");
        
        return ret;
    }

    
    /**
     * Method to build and execute a query to load the diManifestStatus details from the database
     * 
     * @return JSON string for the Manifest diManifestStatus array
     * @throws Exception 
     */   
    @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "User input variables are cleaned. No significant SQL injection risk")
    public String loadData(Connection conn, WebAPIBaseClass bc) throws Exception
    {
        DbHandler dbHandler = DbManager.getDbHandler();
        String managementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
        
        // Each parameter that is present adds one condition, and all of them are later joined with
        // and.
        List<String> conditionLst = new ArrayList<>();
        
        //Add filters based on input parameters
        //Report Type
        String reportType = bc.getParam(new WebParamValidationConfig("report_type").setValidatorParam(WebParamValidationEnum.STR_OBJECT_ID),String.class);
        // A blank or missing report_type leaves every report type in the result.
        if (!Util.isBlank(reportType)) conditionLst.add("REPORT_TYPE = '"+reportType+"'");

        //File Name, wildcard substitution
        String fileName = bc.getParam(new WebParamValidationConfig("file_id").setValidatorParam(WebParamValidationEnum.STR_FILEMASK),String.class);
        if (!Util.isBlank(fileName))
        {
            if (fileName.contains("*"))
            {
                // An asterisk wildcard is mapped to the percent sign used by SQL LIKE, so file_id
                // ABC* becomes FILE_ID like 'ABC%'. A value without an asterisk gets an exact
                // match instead.
                fileName = fileName.replace('*', '%');	
                conditionLst.add("FILE_ID like '"+fileName+"'");
            }
            else
            {
                conditionLst.add("FILE_ID = '"+fileName+"'");
            }
        }

        //Status date range
        Date startDate = bc.getParam(new WebParamValidationConfig("start_date").setValidatorParam(WebParamValidationEnum.DATE),Date.class);
        if (startDate!=null)
        {
            // The start bound is strict, so rows stamped exactly at start_date are left out.
            conditionLst.add("STATUS_DATE > "+dbHandler.getSqlDate(startDate));
        }
        Date endDate = bc.getParam(new WebParamValidationConfig("end_date").setValidatorParam(WebParamValidationEnum.DATE),Date.class);
        if (endDate!=null)
        {
            // The end date is moved forward one day and compared with a strict less-than, so rows
            // from any time on the end_date day itself are still included.
            conditionLst.add("STATUS_DATE < "+dbHandler.getSqlDate(Util.dateOffset(endDate, 1, Calendar.DATE)));
        }
        
        //Status filter
        String status = bc.getParam(new WebParamValidationConfig("status").setValidatorParam(WebParamValidationEnum.STR_OBJECT_ID),String.class);
        if (!Util.isBlank(status))
        {
            conditionLst.add("STATUS = '"+status+"'");
        }
        
        //State filter, compares the request count with the archive request limit
        String stateFilter = bc.getParam(new WebParamValidationConfig("state").setValidatorParam(WebParamValidationEnum.STR_OBJECT_ID),String.class);
        if (!Util.isBlank(stateFilter))
        {
            // maxRetries is the recovery manager's archive request limit. With a limit of 3,
            // abandoned keeps rows with REQUEST_COUNT of 3 or more and rerequestable keeps counts
            // below 3. Any other state value adds no condition.
            int maxRetries = pdrRecoveryManager.getInstance().getArchiveRequestLimit();
            if (stateFilter.equalsIgnoreCase("abandoned"))
            {
                conditionLst.add("REQUEST_COUNT >= "+maxRetries);
            }
            else if (stateFilter.equalsIgnoreCase("rerequestable"))
            {
                conditionLst.add("REQUEST_COUNT < "+maxRetries);
            }
        }

        //Build the filter clause based on our conditions
        StringBuilder filterClause = new StringBuilder();
        for (String c : conditionLst)
        {
            // The first condition opens the where clause and each later one is joined with and.
            // With no conditions the clause stays empty and every row in the table is grouped.
            if (filterClause.length()==0)
            {
                filterClause.append(" where ");
            }
            else
            {
                filterClause.append(" and ");
            }
            filterClause.append(c);
        }
        
        //Now build the SQL
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(" STATUS,FILE_ID"); 
        // The query yields one row per STATUS and FILE_ID pair, with its row count and its
        // earliest and latest STATUS_DATE.
        sql.append(" ,COUNT(1) as STATUS_COUNT ");
        sql.append(" ,MIN(STATUS_DATE) as STATUS_DATE_MIN ");
        sql.append(" ,MAX(STATUS_DATE) as STATUS_DATE_MAX ");
        sql.append(" from ");
        sql.append(dbHandler.getTableReference(managementSchema,"PDR_MANIFEST_LOG"));
        sql.append(filterClause.toString());
        sql.append(" group by ");
        sql.append(" STATUS,FILE_ID");
        sql.append(" order by ");
        sql.append(" STATUS,FILE_ID");
        Util_Logger.debug(logger, sql.toString());

        //Load the data and convert to JSON
        diManifestStatusWrapper diManifestStatusWrapper = new diManifestStatusWrapper();
        // selectObjects applies loadFromRset to each row, so the list keeps the query's STATUS,
        // FILE_ID ordering.
        diManifestStatusWrapper.Manifest = DbManager.selectObjects(conn, sql.toString(), this::loadFromRset);
        return JsonUtilities.toJson(diManifestStatusWrapper);
    }

}
