package au.com.dorrodor.Common.FileSystem;

import java.io.Serializable;

/**
 * Abstract base class for fsFileComparatorInt implementations.
 * 
 */
public abstract class fsFileComparatorBase implements fsFileComparatorInt, Serializable
{
    
  /**
   * ASC flag
   */
  private boolean Ascending;

    
  /**
   * Constructor
   * 
   * @param theDefaultAscending
   */
  public fsFileComparatorBase(boolean theDefaultAscending)
  {
      Ascending = theDefaultAscending;
  }

  @Override
  public void setParameters(String theParameters)
  {
      // Check for any base parameters
      if (theParameters != null)
      {
          // Only the exact words ASCENDING or DESCENDING, in any case, change the order; any other
          // parameter is ignored here and left to subclasses.
          if (theParameters.equalsIgnoreCase(fsFileComparatorManager.PARAM_ASCENDING))
          {
              Ascending = true;
          }
          else if (theParameters.equalsIgnoreCase(fsFileComparatorManager.PARAM_DESCENDING))
          {
              Ascending = false;
          }
      }
  }

  /**
   * Ascending accessor
   *
   * @return boolean
   */
  public boolean isAscending()
  {
      return Ascending;
  }

}
