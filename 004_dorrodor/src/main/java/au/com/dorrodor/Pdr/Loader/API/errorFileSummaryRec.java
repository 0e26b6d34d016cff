/*
 * One reporting period, with the failed files in it grouped by file id. addDetailRec finds or
 * creates the group for a record's id, then updates that group's count and date span.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
class errorFileSummaryRec {
	public Date FromDateTime;
	public Date ToDateTime;
	public String Description;
	public List<errorFileSummaryGroupRec> FileIdGroup = new ArrayList<errorFileSummaryGroupRec>();
	
	public void addDetailRec(errorFileDetailRec theDetailRec) {
		errorFileSummaryGroupRec grpRec = null;
		for (errorFileSummaryGroupRec thGrpRec: FileIdGroup) {
			// Ids match ignoring case, so "abc" and "ABC" share one group, which keeps the
			// spelling of the first record seen.
			if (thGrpRec.FileId.equalsIgnoreCase(theDetailRec.FileId)) {
				grpRec = thGrpRec;
				break;
			}
		}
		
		if (grpRec == null) {
			grpRec = new errorFileSummaryGroupRec();
			grpRec.FileId = theDetailRec.FileId; 
			// Starting both bounds at this record's time makes the checks below no-ops for a
			// group's first record. For example, records at 10:00 then 08:00 give MinDate 08:00,
			// MaxDate 10:00 and NoFiles 2.
			grpRec.MinDate = theDetailRec.ModifiedDateTime;
			grpRec.MaxDate = theDetailRec.ModifiedDateTime;
			FileIdGroup.add(grpRec);
		}
		grpRec.NoFiles++;
		
		if (theDetailRec.ModifiedDateTime.before(grpRec.MinDate)) {
			grpRec.MinDate = theDetailRec.ModifiedDateTime;
		}
		if (theDetailRec.ModifiedDateTime.after(grpRec.MaxDate)) {
			grpRec.MaxDate = theDetailRec.ModifiedDateTime;
		}
	}
}
