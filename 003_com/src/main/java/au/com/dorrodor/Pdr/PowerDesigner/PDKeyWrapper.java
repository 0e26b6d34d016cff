package au.com.dorrodor.Pdr.PowerDesigner;

/**
 * The primary key of a physical data model table: its constraint name (null when the model leaves
 * it to be generated) and the tablespace named in its physical options.
 */
public class PDKeyWrapper {

  public String ConstraintName;
  /**
   * Holds only the tablespace name, not the whole physical options text.
   */
  public String PhysicalOptions;
}
