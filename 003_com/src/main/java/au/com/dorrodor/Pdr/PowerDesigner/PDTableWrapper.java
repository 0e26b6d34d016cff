package au.com.dorrodor.Pdr.PowerDesigner;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a physical data model. Name is the physical name (the model's code), PhysicalOptions
 * the tablespace named in the table's physical options.
 */
public class PDTableWrapper {

  public String Name;
  public String Comment;
  public String PhysicalOptions;
  public List<PDColumnWrapper> Columns = new ArrayList<PDColumnWrapper>();

  /** Set by the reader from the table's primary key reference; null when the table has none. */
  PDKeyWrapper PrimaryKey;

  /**
   * PrimaryKey is package-private, so only the reader in this package sets it; callers read it
   * here.
   */
  public PDKeyWrapper getPrimaryKey() {
    return PrimaryKey;
  }
}
