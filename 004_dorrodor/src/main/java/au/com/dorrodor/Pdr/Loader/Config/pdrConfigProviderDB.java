/*
 * Reads the loader's configuration from a set of management tables in one database schema, and
 * writes report records and report type settings back to them. loadConfig is the entry point. It
 * first runs a one-time update of DESTINATION_SCHEMA in PDR_REPORT_RECORDS, then calls one private
 * loader per table; each loader builds a map keyed by a property of the loaded objects and hands
 * it to a new pdrConfig. Across calls the class keeps only the schema set by
 * setDefaultManagementSchema, used in every table reference, and the first-time flag that guards
 * the update. The save methods get their own connection from DbManager and try an update before an
 * insert.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class manages the loading of all DDC configuration from the data audit database
 */
public class pdrConfigProviderDB implements pdrConfigProviderInt
{
private static Logger logger=LoggerFactory.getLogger(pdrConfigProviderDB.class);
/**
 * Schema used in every table reference; it is set only by setDefaultManagementSchema and may be
 * blank. A blank value is still passed to getTableReference, and it makes the first-time update
 * set DESTINATION_SCHEMA to NULL.
 */
private String defSchema;
/**
 * Cleared only after the schema update commits, so a failed update is tried again on the next
 * loadConfig call.
 */
private boolean itsFirstTime = true;

@Override
public String getId()
{ 
	return "DATABASE"; 
}

@Override
public void setDefaultManagementSchema(String theSchema, String theConfigFile)
{
	// This provider ignores the config file argument and keeps only the schema.
	defSchema=theSchema; 
}
@Override
public String getSourceDescription()
{
	// Example: with schema PDRM the result is "DATABASE, PDR management tables, schema PDRM"; a
	// blank schema drops the last part.
	String s=this.getId()+", PDR management tables"; 
	if (!Util.isBlank(this.defSchema))
	{
		s+=", schema "+this.defSchema;
	}
	return s;
}

@Override
public boolean getSourceIsDatabase()
{
	return true;
}

/** Initialise configuration - may be to handle upgrades */
@SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
		justification = "Parameters are application configuration. No significant SQL injection risk")
private void initialiseConfiguration(Connection theConnection, DbHandler db) throws ApplicationException
{
	try
	{
		if (itsFirstTime)
		{
			//For older installations, may need to set the destination schema in report mapping records
			StringBuilder sqlBuf=new StringBuilder(); 
			
			// For schema PDRM this builds: update <table> set DESTINATION_SCHEMA = 'PDRM' where
			// DESTINATION_TABLE LIKE 'PDR_%' and ((DESTINATION_SCHEMA != 'PDRM') OR
			// (DESTINATION_SCHEMA IS NULL)). Only rows that point somewhere else are touched, so n
			// counts real changes.
			sqlBuf.append("update ").append(db.getTableReference(defSchema, "PDR_REPORT_RECORDS")); 
			sqlBuf.append(" set DESTINATION_SCHEMA = ");
			if (Util.isBlank(defSchema))
			{
				sqlBuf.append("NULL");
			}
			else
			{
				sqlBuf.append("'").append(defSchema).append("'");
			}
			// In LIKE the underscore matches any one character, so this selects table names that
			// begin with PDR and have at least one more character after it.
			sqlBuf.append(" where DESTINATION_TABLE LIKE 'PDR_%'");
			if (Util.isBlank(defSchema))
			{
				sqlBuf.append(" and DESTINATION_SCHEMA IS NOT NULL");
			}
			else
			{
				// The IS NULL test is needed because != against a NULL column is unknown in SQL,
				// and those rows would otherwise be skipped.
				sqlBuf.append(" and ((DESTINATION_SCHEMA "); 
				sqlBuf.append(" != ").append("'").append(defSchema).append("'");
				sqlBuf.append(") OR (DESTINATION_SCHEMA IS NULL))");
			}
			try (Statement dbStatement = theConnection.createStatement())
			{
				int n=dbStatement.executeUpdate(sqlBuf.toString()); 
				if (n>0)
				{
					Util_Logger.warning(logger, "Updated DESTINATION_SCHEMA reference to "+Util.isBlank(defSchema, "NULL")+" in PDR_REPORT_RECORDS for "+n+" management tables");
				}
			}
			
			// The flag is cleared only after this commit, so it is tied to an update that has been
			// saved.
			theConnection.commit();
			itsFirstTime = false;
		}		
	}
	catch (Exception e)
	{
		// A failing rollback is ignored so that the original error is the one logged; itsFirstTime
		// stays true.
		try {theConnection.rollback();} catch (Exception x) { }
		Util_Logger.error(logger, e,"Error initialising report mapping configuration: "+e.getMessage()); 
	}
}

/** Load data transformations */
private Map<String,pdrReportColumnTransform> loadColumnTransformConfig(Connection theConnection, DbHandler db) throws ApplicationException
{
	// Keyed by transform type; a later row with the same type replaces an earlier one.
	Map<String,pdrReportColumnTransform> loadedData=new HashMap<String,pdrReportColumnTransform>(); 
	try (Statement dbStatement = theConnection.createStatement();
		 ResultSet rset = dbStatement.executeQuery("Select * from "+ db.getTableReference(defSchema, "PDR_REPORT_TRANSFORMS"));
		)
	{
		while (rset.next())
		{
			pdrReportColumnTransform colX=new pdrReportColumnTransform(); 
			colX.loadProperties(rset); 
			
			loadedData.put(colX.getType(),colX); 
		}
	}
	catch (Exception e) 
	{
		// Rows read before a failure remain in the returned map if Util_Logger.error does not
		// throw; the other loaders handle failures the same way.
		Util_Logger.error(logger, e, "Error extracting column transforms for data cache: "+e.getMessage()); 
	}
	return loadedData;
}

/** Load report records and their column mappings */
private Map<String,Map<String,pdrReportRecord>> loadReportRecordConfig(Connection theConnection, DbHandler db) throws ApplicationException
{
	// Two levels: the outer key is built by pdrConfigManager from report name, sub type and
	// version, and the inner key is the destination table, so one report version can feed several
	// tables.
	Map<String,Map<String,pdrReportRecord>> loadedData=new HashMap<String,Map<String,pdrReportRecord>>(); 
	try 
	{
		String sql = "Select * from "+ db.getTableReference(defSchema, "PDR_REPORT_RECORDS"); 
		try (Statement dbStatement = theConnection.createStatement())
		{
			try (ResultSet rset = dbStatement.executeQuery(sql))
			{
				while (rset.next())
				{
					pdrReportRecord rr=new pdrReportRecord(); 
					rr.loadProperties(rset); 
					
					//Add by report key
					String rKey=pdrConfigManager.getInstance().buildReportRecordKey(rr.getReportName(), rr.getReportSubType(), rr.getVersion()); 
					Map<String,pdrReportRecord> rrMap=loadedData.get(rKey);  
					if (rrMap==null)
					{
						rrMap=new HashMap<String,pdrReportRecord>(); 
						loadedData.put(rKey, rrMap); 
					}
					//Add by destination table name
					rrMap.put(rr.getDestinationTable(),rr);
				}
			}
			// Mappings are read only after all records are loaded, because each mapping is
			// attached to a record already in the map. The statement can be reused because the
			// first result set was closed by its try block.
			try (ResultSet rset = dbStatement.executeQuery("Select * from "+ db.getTableReference(defSchema, "PDR_REPORT_RECORD_MAPPING")))
			{
				while (rset.next())
				{
					pdrReportRecordMapping rm=new pdrReportRecordMapping(); 
					rm.loadProperties(rset); 
					
					//Add by report key
					String rKey=pdrConfigManager.getInstance().buildReportRecordKey(rset.getString("REPORT_NAME"), rset.getString("REPORT_SUB_TYPE"), rset.getInt("VERSION")); 
					Map<String,pdrReportRecord> rrMap=loadedData.get(rKey);  
					// A mapping with no matching report version or destination table is skipped
					// without a log entry.
					if (rrMap!=null)
					{
						//Locate corresponding report record
						pdrReportRecord rr = rrMap.get(rset.getString("DESTINATION_TABLE")); 
						if (rr!=null)
						{
							rr.addColumn(rm); 
						}
					}
				}
			}
		}
	}
	catch (Exception e) 
	{
		Util_Logger.error(logger, e, "Error extracting report type properties for data cache: "+e.getMessage()); 
	}
	return loadedData;
}

/** Load report audit summary */
private Map<String,pdrReportAuditSummary> loadReportAuditSummary(Connection theConnection, DbHandler db) throws ApplicationException
{
	Map<String,pdrReportAuditSummary> loadedData=new HashMap<String,pdrReportAuditSummary>(); 
	try (Statement dbStatement = theConnection.createStatement();
			 ResultSet rset = dbStatement.executeQuery("Select * from "+ db.getTableReference(defSchema, "PDR_REPORT_AUDIT_SUMMARY"))
		)
		{
			while (rset.next())
			{
				pdrReportAuditSummary ras=new pdrReportAuditSummary(); 
				ras.loadProperties(rset); 
				
				// Keyed by getId, which joins type, name, sub type, version and destination table.
				loadedData.put(ras.getId(),ras); 
			}
		}
		catch (Exception e) 
		{
			Util_Logger.error(logger, e, "Error extracting report audit summary for data cache: "+e.getMessage()); 
		}
	return loadedData;
}

/** Load report type properties */
private Map<String,pdrReportTypeConfig> loadReportTypeConfig(Connection theConnection, DbHandler db) throws ApplicationException
{
	Map<String,pdrReportTypeConfig> loadedData=new HashMap<String,pdrReportTypeConfig>(); 
	try (Statement dbStatement = theConnection.createStatement();
			 ResultSet rset = dbStatement.executeQuery("Select * from "+ db.getTableReference(defSchema, "PDR_REPORT_TYPE_CONFIG"))
		)
		{
			while (rset.next())
			{
				pdrReportTypeConfig rtc=new pdrReportTypeConfig(); 
				rtc.loadProperties(rset); 
				
				// Keyed by report type; a duplicate type keeps the last row read.
				loadedData.put(rtc.getReportType(),rtc); 
			}
		}
		catch (Exception e) 
		{
			Util_Logger.error(logger, e, "Error extracting report type properties for data cache: "+e.getMessage()); 
		}
	return loadedData;
}

/** Load market configuration */
private Map<String,pdrMarketConfig> loadMarketConfig(Connection theConnection, DbHandler db) throws ApplicationException
{
	Map<String,pdrMarketConfig> loadedData=new HashMap<String,pdrMarketConfig>();
	try
	{
		String sql = "Select * from "+ db.getTableReference(defSchema, "PDR_MARKET_CONFIG"); 
		// DbManager.selectObjects turns the rows into pdrMarketConfig objects itself, where the
		// other loaders call loadProperties on each row; the result is keyed by market.
		for (pdrMarketConfig mct:DbManager.selectObjects(theConnection, pdrMarketConfig.class, defSchema, "PDR_MARKET_CONFIG", sql))
		{
			loadedData.put(mct.getMarket(),mct);
		}
	}	
	catch (Exception e) 
	{
		Util_Logger.error(logger, e, "Error extracting market configuration for data cache: "+e.getMessage()); 
	}
	return loadedData;
}

/** Load row filters */
private Map<String,pdrReportRowFilter> loadRowFilterConfig(Connection theConnection, DbHandler db) throws ApplicationException
{
	Map<String,pdrReportRowFilter> loadedData=new HashMap<String,pdrReportRowFilter>(); 
	try (Statement dbStatement = theConnection.createStatement();
			 ResultSet rset = dbStatement.executeQuery("Select * from "+ db.getTableReference(defSchema, "PDR_REPORT_ROW_FILTERS"))
		)
		{
			while (rset.next())
			{
				pdrReportRowFilter rf=new pdrReportRowFilter(); 
				rf.loadProperties(rset); 
				
				// Keyed by filter type; a duplicate type keeps the last row read.
				loadedData.put(rf.getType(),rf); 
			}
		}
		catch (Exception e) 
		{
			Util_Logger.error(logger, e, "Error extracting row filters for data cache: "+e.getMessage()); 
		}
	return loadedData;
}

/** Load entire config */
@Override
public pdrConfig loadConfig(Connection theConnection, DbHandler db)
{
	pdrConfig config=null;
	// The schema update runs before any table is read, so the report records loaded below already
	// carry the updated DESTINATION_SCHEMA.
	try
	{
		//Do some house keeping
		initialiseConfiguration(theConnection,db);
		
		config=new pdrConfig();
		config.setRowFilter(this.loadRowFilterConfig(theConnection,db));

		//Load column level transforms
		config.setColumnTransforms(this.loadColumnTransformConfig(theConnection,db));
		
		//Load report config
		config.setReportTypeConfig(this.loadReportTypeConfig(theConnection,db));
		
		//Load report record config
		config.setReportRecordConfig(this.loadReportRecordConfig(theConnection,db));
		
		//Load report audit summary
		config.setReportAuditSummary(this.loadReportAuditSummary(theConnection,db));
		
		//Load market config
		config.setMarketConfig(this.loadMarketConfig(theConnection,db));
	}
	catch (Exception e) 
	{
		Util_Logger.errorNoRaise(logger, e, "Error extracting configuration for data cache: "+e.getMessage()); 
		// Any exception that reaches this point throws away the partly built config, and the
		// method returns null.
		config=null;
	}

	return config;
}

/**
 * Synchronized, so saves on this provider run one at a time. It uses a DbManager connection, not
 * the one given to loadConfig, and commits once at the end, so the upsert, the audit summary
 * insert and the sentinel deletions are committed together.
 */
@Override
public synchronized void saveReportRecord(String theReportType, pdrReportRecord rr) throws ApplicationException
{
	Connection conn=null;
	PreparedStatement dbStatement = null;
	try 
	{
		conn=DbManager.getDbConnection(); 
		
		int result=DbManager.updateObject(conn, pdrReportRecord.class, this.defSchema, "PDR_REPORT_RECORDS", rr); 
		// A count of zero or less means no existing row matched, so the record is inserted. An
		// audit summary row is created only for a new record and only when a report type is given;
		// its process times, record count and id keep their default values.
		if (result<=0)
		{
			//An update failed - add new record
			DbManager.insertObject(conn, pdrReportRecord.class, this.defSchema, "PDR_REPORT_RECORDS", rr); 
			if (!Util.isBlank(theReportType))
			{
				pdrReportAuditSummary ras = new pdrReportAuditSummary(); 
				ras.report_type=theReportType; 
				ras.report_name=rr.getReportName(); 
				ras.report_sub_type=rr.getReportSubType(); 
				ras.version=rr.getVersion(); 
				ras.destination_table=rr.getDestinationTable();
				
				DbManager.insertObject(conn, pdrReportAuditSummary.class, this.defSchema, "PDR_REPORT_AUDIT_SUMMARY", ras); 
			}
		}

		//Delete any dummy configuration entries
		if (!Util.isBlank(theReportType) && !Util.noNull(rr.getDestinationTable()).equalsIgnoreCase("<NEW>"))
		{
			// Runs only for a named report type and a destination table other than the "<NEW>"
			// sentinel, compared without case. Example: saving table PDR_X for report R, sub type
			// S, version 1 deletes the '<NEW>' rows for R/S/1 from both tables.
			DbHandler dbx=DbManager.getDbHandler();
			
			//Undo side effect of DDC manager auto-creating audit summary record based on a sentinel entry
			dbStatement = conn.prepareStatement("delete from "+dbx.getTableReference(defSchema, "PDR_REPORT_AUDIT_SUMMARY")+
										" where REPORT_TYPE = ?"+
										" and REPORT_NAME = ?"+
										" and REPORT_SUB_TYPE = ?"+
										" and VERSION = ?"+
										" and DESTINATION_TABLE = '<NEW>'"
									  ); 
			dbStatement.setString(1, theReportType);
			dbStatement.setString(2, rr.getReportName());
			dbStatement.setString(3, rr.getReportSubType());
			dbStatement.setInt(4, rr.getVersion());
			dbStatement.executeUpdate();
			dbStatement.close();
			//Delete the dummy report record
			dbStatement = conn.prepareStatement("delete from "+dbx.getTableReference(defSchema, "PDR_REPORT_RECORDS")+
									" where REPORT_NAME = ?"+
									" and REPORT_SUB_TYPE = ?"+
									" and VERSION = ?"+
									" and DESTINATION_TABLE = '<NEW>'"
								  ); 
			dbStatement.setString(1, rr.getReportName());
			dbStatement.setString(2, rr.getReportSubType());
			dbStatement.setInt(3, rr.getVersion());
			// Only the report records deletion count is logged; the audit summary deletion count
			// is not checked.
			int n=dbStatement.executeUpdate(); 
			if (n>0)
			{
				Util_Logger.info(logger, "Removed dummy configuration record in PDR_REPORT_RECORDS for "+rr.getReportName()+":"+rr.getReportSubType()+":"+rr.getVersion());
			}
			dbStatement.close(); 
		}
		
		conn.commit();
	}
	catch (Exception e) 
	{
		Util_Logger.error(logger, e, "Error saving entry in PDR_REPORT_RECORDS: "+e.getMessage()); 
	}
	finally
	{
		DbManager.freeDbConnection(conn, dbStatement);
	}
}

/**
 * Same update-then-insert pattern as saveReportRecord, committed once, with no audit summary or
 * sentinel handling.
 */
@Override
public synchronized void saveReportTypeConfig(pdrReportTypeConfig rtc) throws ApplicationException
{
	Connection conn=null;
	try 
	{
		conn=DbManager.getDbConnection(); 
		
		int result=DbManager.updateObject(conn, pdrReportTypeConfig.class, this.defSchema, "PDR_REPORT_TYPE_CONFIG", rtc); 
		if (result<=0)
		{
			//An update failed - add new record
			DbManager.insertObject(conn, pdrReportTypeConfig.class, this.defSchema, "PDR_REPORT_TYPE_CONFIG", rtc); 
		}

		conn.commit();
	}
	catch (Exception e) 
	{
		Util_Logger.error(logger, e, "Error saving entry in PDR_REPORT_TYPE_CONFIG: "+e.getMessage()); 
	}
	finally
	{
		DbManager.freeDbConnection(conn);
	}
}


}
