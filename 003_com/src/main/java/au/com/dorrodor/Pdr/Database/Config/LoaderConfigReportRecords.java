/*
 * Plain data holder for a report's destination table, transaction type and row filter; IsActive
 * and IsNew are Integer, so they may be null.
 */
package au.com.dorrodor.Pdr.Database.Config;

public class LoaderConfigReportRecords {

  public String ReportName;

  public String ReportSubType;

  public int Version;

  public String DestinationTable;

  public String TransactionType;

  public String RowFilterType;

  public Integer IsActive;

  public Integer IsNew;

}
