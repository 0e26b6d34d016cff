/*
 * Plain data holder for a log summary: its date, level, count and latest date.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import java.util.Date;

class logSummaryRec {
  public Date   SummaryDate;
  public String LogLevel;
  public int    LogCount;
  public Date   LogMaxDate;  
}
