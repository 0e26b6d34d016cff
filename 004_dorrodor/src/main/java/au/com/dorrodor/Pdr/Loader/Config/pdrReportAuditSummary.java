/*
 * Holds one row of PDR_REPORT_AUDIT_SUMMARY: which report version fed which destination table,
 * with the timing and row count of its last processing run. loadProperties fills it from the
 * current result set row, and getId gives the key the database provider uses to map summaries.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

@XStreamAlias("report")
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE",
					justification = "Encapsulation is overkill")
public class pdrReportAuditSummary
{

public String report_type;
public String report_name;
public String report_sub_type;
public int version;
public String destination_table;
public Date last_process_start;
public Date last_process_end;
public int last_process_records;
public Long pdr_report_id;

/** Load from resultset */
public void loadProperties(ResultSet rset) throws SQLException
{
	this.report_type = rset.getString("REPORT_TYPE"); 
	this.report_name = rset.getString("REPORT_NAME"); 
	this.report_sub_type = rset.getString("REPORT_SUB_TYPE"); 
	this.version = rset.getInt("VERSION"); 
	this.destination_table = rset.getString("DESTINATION_TABLE"); 
	// The timestamps stay null when their column is NULL; wasNull refers to the column just read.
	Timestamp ts = rset.getTimestamp("LAST_PROCESS_START");
	if (!rset.wasNull()) last_process_start=new Date(ts.getTime()); 
	ts = rset.getTimestamp("LAST_PROCESS_END");
	if (!rset.wasNull()) last_process_end=new Date(ts.getTime());
	this.last_process_records = rset.getInt("LAST_PROCESS_RECORDS");
	// getLong returns 0 for a NULL column, so pdr_report_id is 0 rather than null after loading.
	this.pdr_report_id = rset.getLong("PDR_REPORT_ID"); 
}

/** Unique ID */
public String getId()
{
	// Example: type T1, name R, sub type S, version 2 and table PDR_X give T1_R_S_2_PDR_X.
	StringBuilder buff=new StringBuilder(); 
	buff.append(this.report_type); 
	buff.append("_").append(this.report_name); 
	buff.append("_").append(this.report_sub_type); 
	buff.append("_").append(this.version); 
	buff.append("_").append(this.destination_table); 
	
	return buff.toString();
}


}
