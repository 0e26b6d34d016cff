package au.com.dorrodor.Pdr.PowerDesigner;

import java.util.ArrayList;
import java.util.List;

/**
 * A physical data model read by PowerDesignerManager: its packages, the first one holding the
 * tables defined at model level.
 */
public class PDModelWrapper {

  public List<PDPackageWrapper> Packages = new ArrayList<PDPackageWrapper>();

  /**
   * Finds a table of any package by its physical name, ignoring case; null when there is none.
   */
  public PDTableWrapper getTable(String theName) {
    // The first match in package order wins, so a name repeated across packages resolves to the
    // model-level table.
    for (PDPackageWrapper pkg : Packages) {
      for (PDTableWrapper table : pkg.Tables) {
        if (table.Name != null && table.Name.equalsIgnoreCase(theName)) {
          return table;
        }
      }
    }
    return null;
  }
}
