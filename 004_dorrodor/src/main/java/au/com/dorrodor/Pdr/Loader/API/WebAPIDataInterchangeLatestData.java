/*
 * For each requested table and column pair, reports the greatest timestamp in that column, read
 * directly from the database. A pair is queried only when the table is a destination table in the
 * loaded record configuration, the chosen record is active, and at least one audit summary for the
 * table belongs to an active report type. Pairs that fail these checks are left out of the JSON
 * list.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParamValidationConfig;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/latest_data")
public class WebAPIDataInterchangeLatestData extends WebAPIBaseClass {

	private static Logger			logger=LoggerFactory.getLogger(WebAPIDataInterchangeLatestData.class);
	
	private LatestData getMaxDate(String theTableName, String theColumnName) {
		
		LatestData							data=null;
		pdrConfig							config=pdrConfigManager.getInstance().getConfig();
		DbHandler							dbHandler=DbManager.getDbHandler();
		pdrReportRecord						selectedRecord=null;
		boolean								protect=true;
		
		// Picks the highest-version record with a matching destination table, ignoring case,
		// across all report names. Because the test is >=, on equal versions the record met later
		// in map order wins.
		for (String reportName : config.getReportRecordConfig().keySet()) {
			
			for (pdrReportRecord rec : config.getReportRecordConfig().get(reportName).values()) {
				
				if (rec.getDestinationTable().equalsIgnoreCase(theTableName) == true) {
					if (selectedRecord == null) {
						selectedRecord=rec;
					} else {
						if (rec.getVersion() >= selectedRecord.getVersion()) {
							selectedRecord=rec;
						}
					}
				}
			}
		}
		
		if (selectedRecord != null) {
			
			for (pdrReportAuditSummary summ : config.getReportAuditSummary().values()) {
				
				if (summ.destination_table.equalsIgnoreCase(selectedRecord.getDestinationTable()) == true) {
					
					pdrReportTypeConfig			rep=config.getReportTypeConfig().get(summ.report_type);
					
					if (rep != null) {
						// protect starts true and can only change to false, which happens once any
						// summary for the table maps to an active report type; later inactive ones
						// cannot set it back.
						if ((protect == false) || (rep.getIsActive() == true)) {
							protect=false;
						}
					}
				}
			}
		} else {

			// A table outside the configuration is logged and yields null, and no query runs.
			Util_Logger.warning(logger, "Detected request to access table ["+theTableName+"] outside of data model, denying access");
		}
		
		if (selectedRecord != null) {
			
			if ((selectedRecord.getIsActive() == true) && (protect == false)) {
				
				data= new LatestData();
									
				data.DataModelTable=theTableName;
				data.ColumnName=theColumnName;
						
				Connection							conn=null;
				Statement							st=null;
				ResultSet							rs=null;
						
				try {
					conn=DbManager.getDbConnection();
					st=conn.createStatement();
					// The column is upper-cased and placed in the SQL text as given. The table
					// reference comes from the handler, using the schema and table of the selected
					// record.
					rs=st.executeQuery("select max("+theColumnName.toUpperCase()+") from "+dbHandler.getTableReference(selectedRecord.getDestinationSchema(), selectedRecord.getDestinationTable()));
							
					// max always returns one row, so a single value is read; it is null when the
					// table is empty.
					while (rs.next() == true) {
						data.MaxDate=rs.getTimestamp(1);
					}
							
				//1st Level Process Catch to ensure we capture all exceptions
				} catch (Exception e) {
					// On any query failure the warning is logged, and data is still returned with
					// MaxDate null.
					Util_Logger.warning(logger, e, "Unable to extract latest timestamp from "+theTableName+": "+e.getMessage());
				} finally {
					DbManager.freeDbConnection(conn, st, rs);
				}
			}
		}
		
		return data;
	}
	
	@SuppressFBWarnings( value = "WMI_WRONG_MAP_ITERATOR", justification = "Efficiency gain is immaterial" )	
	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON) 
	public String getDataInterchangeLatestData() throws Exception {

		LatestDataStatus						status=new LatestDataStatus();
		
		// Each request parameter whose name starts with table is treated as one pair, for example
		// table1=DISPATCH:SETTLEMENTDATE.
		for (String key : getParameterList()) {
			
			if (key.startsWith("table") == true) {
				
				//	Expected format is table:column_name
				String[]				cols=Util.getColumns(getParam(new WebParamValidationConfig(key).setRegex("^[a-zA-Z0-9_\\-:]*$"), String.class), ':');
				
				// Values that do not split into exactly two parts are skipped without error, as
				// are pairs that getMaxDate refuses.
				if ((cols != null) && (cols.length == 2)) {
					
					LatestData			data=getMaxDate(cols[0], cols[1]);
					
					if (data != null) {
						status.LatestData.add(data);
					}
				}
			}
		}
		
		return JsonUtilities.toJson(status);
	}
}
