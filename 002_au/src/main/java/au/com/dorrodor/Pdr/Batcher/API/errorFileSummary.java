/*
 * Divides time into six contiguous buckets running back from the current time and counts error
 * files into them by modified time. The constructor chains the buckets so each one ends where the
 * previous one starts. addDetailRec then files each record into the first bucket whose half-open
 * range holds its time.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class errorFileSummary
{
  public List<errorFileSummaryRec> FailedLoads = new ArrayList<errorFileSummaryRec>();

  /**
   * For a current time on the 20th of a month: Today runs from the 20th to now, Yesterday covers
   * the 19th, Previous Week runs from the 12th to the 19th, Previous Month from the 1st to the
   * 12th, Previous Year from January to the 1st, and Historical from the year 2000 to January.
   * When the week starts on the 1st, Previous Month starts and ends at the same time and holds
   * nothing.
   */
  public errorFileSummary()
  {
    Date currDate = TimeManager.getCurrDate();

    errorFileSummaryRec rec = new errorFileSummaryRec();
    rec.FromDateTime = Util.dateTruncateTime(currDate);
    rec.ToDateTime = currDate;
    rec.Description = "Today";
    FailedLoads.add(rec);
    // Yesterday
    rec = new errorFileSummaryRec();
    rec.ToDateTime = FailedLoads.get(FailedLoads.size()-1).FromDateTime;
    rec.FromDateTime = Util.dateOffset(rec.ToDateTime, -1, Calendar.DAY_OF_MONTH);
    rec.Description = "Yesterday";
    FailedLoads.add(rec);
    // Previous 7 days
    rec = new errorFileSummaryRec();
    rec.ToDateTime = FailedLoads.get(FailedLoads.size()-1).FromDateTime;
    rec.FromDateTime = Util.dateOffset(FailedLoads.get(FailedLoads.size()-1).FromDateTime, -7, Calendar.DAY_OF_MONTH);
    rec.Description = "Previous Week";
    FailedLoads.add(rec);
    // Previous month
    rec = new errorFileSummaryRec();
    rec.ToDateTime = FailedLoads.get(FailedLoads.size()-1).FromDateTime;
    rec.FromDateTime = startOfMonth(rec.ToDateTime);
    rec.Description = "Previous Month";
    FailedLoads.add(rec);
    // Previous year
    rec = new errorFileSummaryRec();
    rec.ToDateTime = FailedLoads.get(FailedLoads.size()-1).FromDateTime;
    rec.FromDateTime = startOfYear(rec.ToDateTime);
    rec.Description = "Previous Year";
    FailedLoads.add(rec);
    // Archive
    rec = new errorFileSummaryRec();
    rec.ToDateTime = FailedLoads.get(FailedLoads.size()-1).FromDateTime;
    rec.FromDateTime = startOfTime(rec.ToDateTime);
    rec.Description = "Historical";
    FailedLoads.add(rec);
  }


  public void addDetailRec(errorFileDetailRec theDetailRec)
  {
    for (errorFileSummaryRec rec : FailedLoads) {
      // The start is inclusive and the end exclusive, so a file stamped exactly on a boundary goes
      // to the more recent bucket. Files at or after the construction time, or before the
      // Historical start, fit no bucket and are dropped.
      if (!theDetailRec.ModifiedDateTime.before(rec.FromDateTime) &&
          theDetailRec.ModifiedDateTime.before(rec.ToDateTime)) {
           rec.addDetailRec(theDetailRec);
           break;
      }
    }
  }

  /**
   * Each of these helpers uses the default time zone and keeps the input's time of day, changing
   * only the calendar fields it sets.
   */
  private Date startOfMonth(Date theDate)
  {
    Calendar c = Calendar.getInstance(TimeZone.getDefault());
    c.setTime(theDate);
    c.set(Calendar.DAY_OF_MONTH, 1);
    return (c.getTime());
  }

  private Date startOfYear(Date theDate)
  {
    Calendar c = Calendar.getInstance(TimeZone.getDefault());
    c.setTime(theDate);
    c.set(Calendar.DAY_OF_MONTH, 1);
    c.set(Calendar.MONTH, 0);
    return (c.getTime());
  }

  private Date startOfTime(Date theDate)
  {
    Calendar c = Calendar.getInstance(TimeZone.getDefault());
    c.setTime(theDate);
    c.set(Calendar.DAY_OF_MONTH, 1);
    c.set(Calendar.MONTH, 0);
    c.set(Calendar.YEAR, 2000); // arbitrary
    return (c.getTime());
  }

}
