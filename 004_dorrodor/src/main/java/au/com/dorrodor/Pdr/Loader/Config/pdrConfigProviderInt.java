package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;

/** Source of PDR loader configuration
 */
public interface pdrConfigProviderInt
{
	
/**
 * Short tag naming the source kind, also used at the start of getSourceDescription.
 */
public String getId(); 
/**
 * Each provider keeps only the argument it needs: the database provider the schema, the XML
 * provider the file path.
 */
public void setDefaultManagementSchema(String theSchema, String theConfigFile);
/** Provide a description of the configuration source */
public String getSourceDescription();
public boolean getSourceIsDatabase();

/** Load entire config */
public pdrConfig loadConfig(Connection theConnection, DbHandler db);

/**
 * theReportType may be blank, in which case no audit summary is written.
 */
public void saveReportRecord(String theReportType, pdrReportRecord rr) throws ApplicationException;

public void saveReportTypeConfig(pdrReportTypeConfig rtc) throws ApplicationException;

}
