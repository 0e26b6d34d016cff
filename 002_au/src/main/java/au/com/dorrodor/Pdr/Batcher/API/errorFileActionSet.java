/*
 * Holds a list of errorFileAction criteria sets.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import java.util.List;

class errorFileActionSet
{
  public List<errorFileAction> list;
}
