/*
 * Holds the timings and sizes for one data interchange file: creation and distribution times,
 * batcher and loader start and end, end-to-end time and its SLA, plus record count, file size and
 * database rows. setIntervalEndDate is the only member that sets HourOfDay and DayOfWeek. The
 * XStream alias names the element "performance". XStream writes fields, so those two values are
 * carried even though no getter exposes them.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * This class holds a PDR Monitor data interchange performance record
 * </p>
 *
 */

@XStreamAlias("performance")
public class dataInterchangePerformanceRec { 
	private String DataSource;
	private String FileId;
	private int NoRecords;
	private String Filename;
	private String FileExtension;
	private Date IntervalStartDate;
	private Date IntervalEndDate;
    /**
     * The timings are boxed Doubles, so a stage that was never set stays null, unlike NoRecords,
     * which defaults to 0.
     */
    private Double AemoCreateSeconds;
	private Double AemoDistributeSeconds;
	private Double BatcherStartSeconds;
	private Double BatcherEndSeconds;
	private Double LoaderStartSeconds;
	private Double LoaderEndSeconds;
	private Double End2EndSeconds;
	private Double End2EndSLA;

	private Integer HourOfDay;
	private String DayOfWeek;
	/**
	 * FileSize and DatabaseRows are boxed as well and stay null when never set.
	 */
	private Integer FileSize;
	private Integer DatabaseRows;
	
	public String getDataSource() {
		return DataSource;
	}
	public void setDataSource(String dataSource) {
		DataSource = dataSource;
	}
	
	public String getFileId() {
		return FileId;
	}
	public void setFileId(String id) {
		FileId = id;
	}
	
	public int getNoRecords() {
		return NoRecords;
	}
	public void setNoRecords(int value) {
		NoRecords = value;
	}
	
	public String getFilename() {
		return Filename;
	}
	public void setFilename(String filename) {
		Filename = filename;
	}
	
	public String getFileExtension() {
		return FileExtension;
	}
	public void setFileExtension(String extension) {
		FileExtension = extension;
	}
	/**
	 * The getter returns the stored Date object itself, so a caller that changes it changes this
	 * record; the setter below likewise keeps the caller's own object.
	 */
	@SuppressFBWarnings(value="EI_EXPOSE_REP", justification="Called by trusted internal code")
	public Date getIntervalStartDate() {
		return IntervalStartDate;
	}
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Called by trusted internal code")
	public void setIntervalStartDate(Date intervalStartDate) {
		IntervalStartDate = intervalStartDate;
	}
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP", justification="Called by trusted internal code")
	public Date getIntervalEndDate() {
		return IntervalEndDate;
	}
	@SuppressFBWarnings(value={"EI_EXPOSE_REP2", "URF_UNREAD_FIELD"})
	public void setIntervalEndDate(Date theIntervalEndDate) {
		IntervalEndDate = theIntervalEndDate;
		// A null end date is stored as null, but HourOfDay and DayOfWeek keep whatever an earlier
		// call set.
		if (IntervalEndDate != null) {
			// Derive hour of day and day of week from just before the interval end
			Date offset = Util.dateOffset(theIntervalEndDate, -1, Calendar.SECOND);
			// An interval ending at 10:00:00 is read at 09:59:59, so HourOfDay is 9 and an
			// interval from 09:30 to 10:00 is counted under hour 9. An interval ending at midnight
			// counts under hour 23 of the day before, with that day in DayOfWeek.
			HourOfDay = Integer.parseInt(Util.dateToStr(offset, "HH"));
			DayOfWeek = Util.dateToStr(offset, "E");
		}
	}
	
	
	public Double getBatcherStartSeconds() {
		return BatcherStartSeconds;
	}
	public void setBatcherStartSeconds(Double seconds) {
		BatcherStartSeconds = seconds;
	}
	
	
	public Double getBatcherEndSeconds() {
		return BatcherEndSeconds;
	}
	public void setBatcherEndSeconds(Double seconds) {
		BatcherEndSeconds = seconds;
	}
	
	
	public Double getLoaderStartSeconds() {
		return LoaderStartSeconds;
	}
	public void setLoaderStartSeconds(Double seconds) {
		LoaderStartSeconds = seconds;
	}
	
	
	public Double getLoaderEndSeconds() {
		return LoaderEndSeconds;
	}
	public void setLoaderEndSeconds(Double seconds) {
		LoaderEndSeconds = seconds;
	}
	
	public Double getAemoCreateSeconds() {
		return AemoCreateSeconds;
	}

	public void setAemoCreateSeconds(Double seconds) {
		AemoCreateSeconds = seconds;
	}
	
	public Double getAemoDistributeSeconds() {
		return AemoDistributeSeconds;
	}

	public void setAemoDistributeSeconds(Double seconds) {
		AemoDistributeSeconds = seconds;
	}
	
	public Double getEnd2EndSeconds() {
		return End2EndSeconds;
	}
	public void setEnd2EndSeconds(Double seconds) {
		End2EndSeconds = seconds;
	}
	public Double getEnd2EndSLA() {
		return End2EndSLA;
	}
	public void setEnd2EndSLA(Double SLA) {
		End2EndSLA = SLA;
	}
	
	public void setFileSize(Integer fileSize) {
		FileSize = fileSize;
	}
	public Integer getFileSize() {
		return FileSize;
	}
	public void setDatabaseRows(Integer databaseRows) {
		DatabaseRows = databaseRows;
	}
	public Integer getDatabaseRows() {
		return DatabaseRows;
	}
}
