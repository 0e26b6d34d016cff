package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrRecoveryManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class to provide file status overview information
 *
 */
class getDIManifestStatusCount implements DbQueryResultsReader<diManifestStatus>
{

	private static Logger logger = LoggerFactory.getLogger(getDIManifestStatusCount.class);

	/**
	 * Internal class to wrap list of objects for JSON formatting
	 *
	 */
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	private class diManifestStatusWrapper
	{
		@SuppressWarnings("unused") //Used in JSON serialisation
		public List<diManifestStatus> Manifest;
	}

	
	/**
	 * Method to read the diManifestStatus from a single row in the RecordSet rset
	 * 
	 * @param rset RecordSet
	 * @return diManifestStatus
	 * @throws SQLException
	 */
	@Override
	public diManifestStatus loadFromRset(ResultSet rset) throws SQLException
	{
	    diManifestStatus ret = new diManifestStatus();
	    
	    // STATUS must not be null, since the ABANDONED check below calls a method on it.
	    ret.Status = rset.getString("STATUS");
	    ret.Market = rset.getString("MARKET");
	    // UNRECOVERABLE_COUNT is only read for ABANDONED rows; other statuses keep the default
	    // value of the field.
	    ret.Count = rset.getInt("STATUS_COUNT");
	    //If we're looking at abandoned files we need to show the unrecoverable count
	    if (ret.Status.equalsIgnoreCase("ABANDONED"))
	        ret.UnrecoverableCount = rset.getInt("UNRECOVERABLE_COUNT");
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
	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Prepared statement only uses variables whcih are internal to the application and not supplied by a user. No material SQL injection risk")
	public String loadData(Connection conn) throws Exception
	{
	    DbHandler dbHandler = DbManager.getDbHandler();
	    String managementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
	    
        //Now build the SQL.
	    //A sub select flags abandoned files that have reached the archive request limit as unrecoverable,
        //the outer query then groups the rows and sums the unrecoverable count
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        sql.append(" s.MARKET,s.STATUS"); 
        // SUM(1) gives the same row count as COUNT(1).
        sql.append(" ,SUM(1) as STATUS_COUNT ");
        sql.append(" ,SUM(s.UNRECOVERABLE_COUNT) as UNRECOVERABLE_COUNT ");
        sql.append(" ,MIN(s.STATUS_DATE) as STATUS_DATE_MIN ");
        sql.append(" ,MAX(s.STATUS_DATE) as STATUS_DATE_MAX ");
        sql.append(" from ");
        
        sql.append(" ( ");
        // This half flags abandoned rows at or over the request limit with 1, and the second half
        // takes the complementary rows with 0. Both halves must use the same limit so each row
        // lands in only one half.
        sql.append(" select t1.*,1 as UNRECOVERABLE_COUNT from "+dbHandler.getTableReference(managementSchema,"PDR_MANIFEST_LOG")+" t1");
        sql.append(" where STATUS = 'ABANDONED' and REQUEST_COUNT >= "+pdrRecoveryManager.getInstance().getArchiveRequestLimit());
        sql.append(" UNION ");
        sql.append(" select t2.*,0 as UNRECOVERABLE_COUNT from "+dbHandler.getTableReference(managementSchema,"PDR_MANIFEST_LOG")+" t2");
        sql.append(" where ((STATUS != 'ABANDONED') or (REQUEST_COUNT < "+pdrRecoveryManager.getInstance().getArchiveRequestLimit()+"))");
        sql.append(" ) s");

        // The outer query groups on the subquery alias s, so the columns here must match the s.*
        // columns in the select.
        sql.append(" group by ");
        sql.append(" s.MARKET,s.STATUS");
        sql.append(" order by ");
        sql.append(" s.MARKET,s.STATUS");
        Util_Logger.debug(logger, sql.toString());

        //Load the data and convert to JSON
        diManifestStatusWrapper diManifestStatusWrapper = new diManifestStatusWrapper();
        diManifestStatusWrapper.Manifest = DbManager.selectObjects(conn, sql.toString(), this::loadFromRset);
        return JsonUtilities.toJson(diManifestStatusWrapper);
		
	}

}
