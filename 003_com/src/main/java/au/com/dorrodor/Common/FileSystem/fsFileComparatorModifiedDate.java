package au.com.dorrodor.Common.FileSystem;

/**
 * Comparator implementation for comparing fsFileInfo objects based on the file modified date.
 *
 */
public class fsFileComparatorModifiedDate extends fsFileComparatorBase
{
    

  /**
   * Constructor
   */
  public fsFileComparatorModifiedDate()
  {
      super(true);  // Ascending by default 
  }

  @Override
  public String getId()
  {
      return fsFileComparatorManager.COMPARE_MODIFIED_DATE;
  }

  @Override
  public int compare(Object file1, Object file2)
  {
    // Method to compare two fsFileInfo objects.
    int ret = 0;
    
    // Descending order is made by swapping the arguments rather than negating the result.
    fsFileInfo f1 = (fsFileInfo)(isAscending() ? file1 : file2);
    fsFileInfo f2 = (fsFileInfo)(isAscending() ? file2 : file1);
    
    // Order directories after files (before them when descending).
    ret = Boolean.valueOf(f1.isDirectory()).compareTo(f2.isDirectory());
    if (ret == 0)
    {
        // Throws if either file has no modified date.
        ret = f1.getModifiedDate().compareTo(f2.getModifiedDate());
    }

    return ret;
  }

  @Override
  public boolean requiresTimestamp()
  {
      // Return true to indicate this comparator requires the file timestamp, otherwise
      // we can opt to skip timestamping files for better performance.
      return true;
  }
}
