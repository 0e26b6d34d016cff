/*
 * Plain data holder of per-report-type settings; its Integer flags may be null, unlike int fields.
 */
package au.com.dorrodor.Pdr.Database.Config;

public class LoaderConfigReportTypeConfig {

  public String ReportType;

  public String TransactionTypeOverride;

  public Integer IsActive;

  public Integer IsNew;

  public Integer SequentialProcess;

  public String Market;

}
