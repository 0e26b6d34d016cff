/*
 * Holds the reports, records and columns that belong to one table, so they serialise together as a
 * single JSON object.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Helper class to aggregate related config elements for table
 * 
 *
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by JSON serialisation")
class tableConfig
{
	public List<pdrReportTypeConfigStatus> Reports;
	public List<pdrReportRecordStatus> Records;
	public List<columnConfig> Columns;
	
	/**
	 * All three lists start empty, so callers can add entries to them directly.
	 */
	public tableConfig()
	{
		Reports = new ArrayList<>();
		Records = new ArrayList<>();
		Columns = new ArrayList<>();
	}
}
