/*
 * Holds one source-to-destination column mapping, with its transform type, for a report version
 * and destination table.
 */
package au.com.dorrodor.Pdr.Database.Config;

public class LoaderConfigReportRecordMapping {

  public String ReportName;

  public String ReportSubType;

  public int Version;

  public String DestinationTable;

  public String SourceColumn;

  public String DestinationColumn;

  public String TransformType;

}
