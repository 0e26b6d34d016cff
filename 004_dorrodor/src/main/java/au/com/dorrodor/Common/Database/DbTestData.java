/*
 * Bean with one public field for each tested column type. matches compares all six fields with
 * another instance, and toString joins them with commas, formatting dates to milliseconds.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Java.Util;

import java.util.Date;

/**
 * Test data bean
 */
public class DbTestData {

	public int col_integer;
	public double col_decimal;
	public String col_string;
	public Date col_date;
	public Date col_datetime;
	public Date col_timestamp;

	/**
	 * 
	 * @param that
	 * @return true if this matches the other table data
	 */
	public boolean matches (DbTestData that) {

		boolean matching = true;

		if (that == null) {
			matching = false;
		} else {
			DbTestData other = that;

			// The argument's string and date fields are dereferenced, so they must be non-null.
			// The doubles are compared exactly with ==.
			if (other.col_integer == col_integer
					&& other.col_decimal == col_decimal
					&& other.col_string.equals(col_string)
					&& other.col_date.equals(col_date)
					&& other.col_datetime.equals(col_datetime)
					&& other.col_timestamp.equals(col_timestamp)
					) {
			}
			else {
				matching = false;				
			}
		}

		return matching;
	}

	@Override
	public String toString () {

		String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
		String record = col_integer
				+ "," + col_decimal
				+ "," + col_string
				+ "," + Util.dateToStr(col_date, dateFormat)
				+ "," + Util.dateToStr(col_datetime, dateFormat)
				+ "," + Util.dateToStr(col_timestamp, dateFormat)
				;

		return record;
	}
}
