package au.com.dorrodor.Pdr.PowerDesigner;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of one package of a physical data model (or of the model itself).
 */
public class PDPackageWrapper {

  /**
   * Tables are kept in the order they appear in the model file.
   */
  public List<PDTableWrapper> Tables = new ArrayList<PDTableWrapper>();
}
