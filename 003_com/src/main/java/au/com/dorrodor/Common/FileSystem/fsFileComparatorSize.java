package au.com.dorrodor.Common.FileSystem;

/**
 * Comparator implementation for comparing fsFileInfo objects based on the file filesize.
 *
 */
public class fsFileComparatorSize extends fsFileComparatorBase
{

    
  /**
   * Constructor
   */
  public fsFileComparatorSize()
  {
      super(true);  // Ascending by default
  }

  @Override
  public String getId()
  {
      return fsFileComparatorManager.COMPARE_SIZE;
  }

  @Override
  public boolean requiresTimestamp()
  {
      // Return true to indicate this comparator requires the file timestamp, otherwise
      // we can opt to skip timestamping files for better performance.
      return false;
  }


  @Override
  public int compare(Object file1, Object file2)
  {
    // Method to compare two fsFileInfo objects.
    int ret = 0;
    
    fsFileInfo f1 = (fsFileInfo)(isAscending() ? file1 : file2);
    fsFileInfo f2 = (fsFileInfo)(isAscending() ? file2 : file1);
    
    
    // Order directories after files (before them when descending).
    ret = Boolean.valueOf(f1.isDirectory()).compareTo(f2.isDirectory());
    if (ret == 0)
    {
        // Throws if either size is null, because the Long values are unboxed.
        ret = Long.compare(f1.getSize(), f2.getSize());
    }

    return ret;
  }
}
