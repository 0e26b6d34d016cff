package au.com.dorrodor.Pdr.Loader.API;

import java.util.Date;

/**
 * Count and date range of failed files sharing one file id.
 */
class errorFileSummaryGroupRec {
	public String FileId;
	public int NoFiles;
	public Date MinDate;
	public Date MaxDate;
}
