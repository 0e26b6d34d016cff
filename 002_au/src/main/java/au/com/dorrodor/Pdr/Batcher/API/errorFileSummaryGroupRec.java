/*
 * File count and earliest and latest modified times for one file id.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import java.util.Date;

class errorFileSummaryGroupRec
{
  public String FileId;
  public int NoFiles;
  public Date MinDate;
  public Date MaxDate;

}
