/*
 * Shared constants for engines: a date format, two data model type names with a table that
 * identifies each, and an installation date.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import java.util.Date;

public abstract class EngineBase {

  public static final String FORMAT_DATE = "dd/MM/yyyy";

  public static final String TYPE_MMSDM = "MMSDM";
  public static final String TYPE_GASDM = "GASDM";

  /**
   * Fixed when the engine object is created, then used as the release date of each change.
   */
  protected final Date InstallationDate = new Date();

  public static final String MMSDM_TABLE_CHECK = "TRADINGPRICE";
  public static final String GASDM_TABLE_CHECK = "GAS_CAPACITY_TYPE";
}
