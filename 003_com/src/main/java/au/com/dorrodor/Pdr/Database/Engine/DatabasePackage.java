/*
 * Mutable result bean grouping a summary file path, generated SQL scripts, warning messages and
 * implementation instructions. Each setter stores the list it is given, and each getter returns
 * that same list reference. Changes made through either side are therefore visible to the other.
 * Every field stays null until its setter is called.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Configuration is consumed by trusted code")
public class DatabasePackage {
  private String SummaryFile;

  private List<EngineGeneratedSQLScript> GeneratedSQL;

  private List<String> WarningMessages;

  private List<String> ImplementationInstructions;

  public String getSummaryFile() {
    return SummaryFile;
  }

  public void setSummaryFile(String summaryFile) {
    SummaryFile = summaryFile;
  }

  public List<EngineGeneratedSQLScript> getGeneratedSQL() {
    return GeneratedSQL;
  }

  public void setGeneratedSQL(List<EngineGeneratedSQLScript> generatedSQL) {
    GeneratedSQL = generatedSQL;
  }

  public List<String> getWarningMessages() {
    return WarningMessages;
  }

  public void setWarningMessages(List<String> warningMessages) {
    WarningMessages = warningMessages;
  }

  public List<String> getImplementationInstructions() {
    return ImplementationInstructions;
  }

  public void setImplementationInstructions(List<String> implementationInstructions) {
    ImplementationInstructions = implementationInstructions;
  }
}
