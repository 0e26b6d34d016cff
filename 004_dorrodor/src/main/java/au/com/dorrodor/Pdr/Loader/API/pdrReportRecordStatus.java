package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;

import java.util.Date;

/**
 * 
 * pdrReportRecordStatus extends pdrReportRecord with extra status attributes for API lookup functionality
 *
 */
public class pdrReportRecordStatus extends pdrReportRecord
{

	/**
	 * Changing this value stops existing serialised instances from being read back.
	 */
	private static final long serialVersionUID = 20250324082608L;

	/**
	 * These fields are added on top of the inherited record fields for status lookups.
	 */
	public String ReportId;
	public String Status;
	public Date LastReplicated;
	
}
