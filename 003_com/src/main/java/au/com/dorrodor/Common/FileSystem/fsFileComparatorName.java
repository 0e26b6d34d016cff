package au.com.dorrodor.Common.FileSystem;

/**
 * Comparator implementation for comparing fsFileInfo objects based on the filename.
 *
 */
public class fsFileComparatorName extends fsFileComparatorBase
{

  /**
   * Constructor method.
   */
  public fsFileComparatorName()
  {
      super(true); // Ascending by default
  }

  @Override
  public String getId()
  {
      return fsFileComparatorManager.COMPARE_NAME;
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
          // Case-sensitive comparison, so upper-case names sort before lower-case ones.
          ret = f1.getFilename().compareTo(f2.getFilename());
      }
      
      return ret;
  }
  
  @Override
  public boolean requiresTimestamp()
  {
      // Return true to indicate this comparator requires the file timestamp, otherwise
      // we can opt to skip timestamping files for better performance.
      return false;
  }
}
