package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import java.util.Date;

/**
 * pdrReportTypeConfigStatus extends pdrReportTypeConfig with extra status attributes for API lookup functionality
 *
 */
public class pdrReportTypeConfigStatus extends pdrReportTypeConfig
{

	/**
	 * Changing this value stops existing serialised instances from being read back.
	 */
	private static final long serialVersionUID = 20250324081731L;
	/**
	 * These fields are added on top of the inherited report type fields for status lookups.
	 */
	public String Status;
	public Date LastReplicated;
	public Integer LastProcessRecords;
}
