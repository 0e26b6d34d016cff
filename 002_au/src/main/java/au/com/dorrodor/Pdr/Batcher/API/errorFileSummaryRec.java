/*
 * One time bucket of the error summary, holding a group for each file id whose files fell within
 * its range.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD",
    justification = "Fields are accessed by JSON serialisation")
class errorFileSummaryRec
{
  public Date FromDateTime;
  public Date ToDateTime;
  public String Description;
  public List<errorFileSummaryGroupRec> FileIdGroup = new ArrayList<errorFileSummaryGroupRec>();

  public errorFileSummaryRec()
  {
  }

  /**
   * Groups are matched by file id ignoring case, so "Sales" and "sales" share one group, which
   * keeps the casing of the first id seen. A new group starts with both dates at the record's
   * time, and the increment below then brings its count to 1.
   */
  public void addDetailRec(errorFileDetailRec theDetailRec)
  {
    errorFileSummaryGroupRec rec = null;
    for (errorFileSummaryGroupRec rec2 : FileIdGroup) {
      if (rec2.FileId.equalsIgnoreCase(theDetailRec.FileId)) {
        rec = rec2;
        break;
      }
    }
    if (rec == null) {
      rec = new errorFileSummaryGroupRec();
      rec.FileId = theDetailRec.FileId;
      rec.MinDate = theDetailRec.ModifiedDateTime;
      rec.MaxDate = theDetailRec.ModifiedDateTime;
      FileIdGroup.add(rec);
    }
    rec.NoFiles++;
    if (theDetailRec.ModifiedDateTime.before(rec.MinDate)) {
      rec.MinDate = theDetailRec.ModifiedDateTime;
    }
    if (theDetailRec.ModifiedDateTime.after(rec.MaxDate)) {
      rec.MaxDate = theDetailRec.ModifiedDateTime;
    }
  }
}
