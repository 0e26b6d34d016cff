/*
 * Plain data holder for a report type, name, subtype, version and destination table.
 */
package au.com.dorrodor.Pdr.Database.Config;

public class LoaderConfigReportAuditSummary {

  public String ReportType;

  public String ReportName;

  public String ReportSubType;

  public int Version;

  public String DestinationTable;

}
