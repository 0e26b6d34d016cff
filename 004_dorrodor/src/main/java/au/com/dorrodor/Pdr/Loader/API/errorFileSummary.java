/*
 * Builds six back-to-back time periods that end at the current time, newest first, then sorts
 * failed-file records into them. addDetailRec hands each record to the first period whose range
 * holds its modification time, and that period groups the record by file id. The periods are fixed
 * when the object is constructed, and addDetailRec searches them in list order.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Groups failed loads into consecutive, non-overlapping periods, most recent first:
 * Today, Yesterday, Previous Week, Previous Month, Previous Year, Historical.
 */
class errorFileSummary {
	public List<errorFileSummaryRec> FailedLoads = new ArrayList<errorFileSummaryRec>();
	
	/**
	 * Each period's ToDateTime is the FromDateTime of the next newer period, so the ranges neither
	 * overlap nor leave gaps. For example, when today is the 5th, Previous Week runs from the 27th
	 * of last month to the 4th, so Previous Month starts on the 1st of last month.
	 */
	public errorFileSummary() {
		Date dtNow = TimeManager.getCurrDate();
		errorFileSummaryRec wkEnt;
		wkEnt = new errorFileSummaryRec();
		wkEnt.FromDateTime = Util.dateTruncateTime(dtNow);
		wkEnt.ToDateTime = dtNow;
		wkEnt.Description = "Today";
		FailedLoads.add(wkEnt);

		wkEnt = new errorFileSummaryRec();
		wkEnt.ToDateTime = FailedLoads.get(0).FromDateTime;
		wkEnt.FromDateTime = Util.dateOffset(wkEnt.ToDateTime, -1, Calendar.DATE);
		wkEnt.Description = "Yesterday";
		FailedLoads.add(wkEnt);

		wkEnt = new errorFileSummaryRec();
		wkEnt.ToDateTime = FailedLoads.get(1).FromDateTime;
		// Measured from the start of yesterday, so "Previous Week" holds the 7 days before it, e.g.
		// from the 2nd to the 9th when today is the 10th.
		wkEnt.FromDateTime = Util.dateOffset(FailedLoads.get(1).FromDateTime, -7, Calendar.DATE);
		wkEnt.Description = "Previous Week";
		FailedLoads.add(wkEnt);
		
		wkEnt = new errorFileSummaryRec();
		wkEnt.ToDateTime = FailedLoads.get(2).FromDateTime;
		// If Previous Week started exactly on a 1st, From equals To here and this period stays
		// empty.
		wkEnt.FromDateTime = startOfMonth(wkEnt.ToDateTime);
		wkEnt.Description = "Previous Month";
		FailedLoads.add(wkEnt);

		wkEnt = new errorFileSummaryRec();
		wkEnt.ToDateTime = FailedLoads.get(3).FromDateTime;
		wkEnt.FromDateTime = startOfYear(wkEnt.ToDateTime);
		wkEnt.Description = "Previous Year";
		FailedLoads.add(wkEnt);
		
		wkEnt = new errorFileSummaryRec();
		wkEnt.ToDateTime = FailedLoads.get(4).FromDateTime;
		// Historical covers everything from the fixed start in the year 2000 up to the Previous
		// Year boundary.
		wkEnt.FromDateTime = startOfTime(wkEnt.ToDateTime);
		wkEnt.Description = "Historical";
		FailedLoads.add(wkEnt);
	}
	
	public void addDetailRec(errorFileDetailRec theDetailRec) {
		for (errorFileSummaryRec thRec: FailedLoads) {
			 // Ranges include their start and exclude their end, so a time that falls exactly on a
			 // boundary goes to the newer period. Records at or after the time captured at
			 // construction, or before the Historical start, match no period and are dropped.
			 // ModifiedDateTime must be non-null.
			 if (!theDetailRec.ModifiedDateTime.before(thRec.FromDateTime) && theDetailRec.ModifiedDateTime.before(thRec.ToDateTime)) {
				 thRec.addDetailRec(theDetailRec);
				 break;
			 }
			
		}
	}
	
	/**
	 * These helpers set only the day, month and year fields, so the time of day of the input is
	 * kept.
	 */
	private Date startOfMonth(Date theDate) {
		Calendar rv = Calendar.getInstance(TimeZone.getDefault());
		rv.setTime(theDate);
		rv.set(Calendar.DAY_OF_MONTH, 1);
		return rv.getTime();
	}

	private Date startOfYear(Date theDate) {
		Calendar rv = Calendar.getInstance(TimeZone.getDefault());
		rv.setTime(theDate);
		rv.set(Calendar.DAY_OF_MONTH, 1);
		rv.set(Calendar.MONTH, Calendar.JANUARY);
		return rv.getTime();
	}
	
	private Date startOfTime(Date theDate) {
		Calendar rv = Calendar.getInstance(TimeZone.getDefault());
		rv.setTime(theDate);
		rv.set(Calendar.DAY_OF_MONTH, 1);
		rv.set(Calendar.MONTH, Calendar.JANUARY);
		rv.set(Calendar.YEAR, 2000);
		return rv.getTime();
	}
}
