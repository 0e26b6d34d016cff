package au.com.dorrodor.Common.FileSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Comparator implementation for nested comparator objects.
 *
 */
public class fsFileComparatorWrapper extends fsFileComparatorBase
{

    // Tracks all comparators
    private List<fsFileComparatorInt> itsComparators;
    
    
  /**
   * Constructor
   */
  public fsFileComparatorWrapper()
  {
      super(true);  // Ascending by default 
      itsComparators = new ArrayList<fsFileComparatorInt>();
  }

  @Override
  public String getId()
  {
      return "WRAPPER";
  }

  
  @Override
  public boolean requiresTimestamp()
  {
      // The combined result of the wrapped comparators is computed and the wrapper
      // reports whether any of them requires a timestamp.
      boolean ret = false;
      
      for (fsFileComparatorInt fileComparator : itsComparators)
      {
          // The wrapped comparators are queried, and the result below uses the
          // value.
          ret = ret || fileComparator.requiresTimestamp();
      }
      
      return ret;
  }

  /**
   * Method to add another comparator to this wrapper.
   * 
   * @param theFileComparator
   */
  public void addComparator(fsFileComparatorInt theFileComparator)
  {
      itsComparators.add(theFileComparator);
  }
  
  
  @Override
  public int compare(Object file1, Object file2)
  {
    // Method to compare two fsFileInfo objects.
    int ret = 0;
        
    // An empty wrapper treats all files as equal.
    for (fsFileComparatorInt fileComparator : itsComparators)
    {
        ret = fileComparator.compare(file1, file2);
        if (ret != 0)
        {
            // First comparator to resolve the order of the two files here wins
            break;
        }
    }
    
    return ret;
  }

}
