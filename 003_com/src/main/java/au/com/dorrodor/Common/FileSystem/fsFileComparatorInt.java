package au.com.dorrodor.Common.FileSystem;

import java.util.Comparator;

/**
 * Common Interface defintion for all file comparator implementations.
 */
public interface fsFileComparatorInt extends Comparator
{

  /**
   * Accessor method for comparator type Id. The Id is used to select comparators
   * in sort order specifications.
   *
   * @return String comparator Id
   */
  public String getId();
  
  /**
   * Accessor method to denote whether this comparator requires the file timestamp.
   *
   * @return boolean
   */
  boolean requiresTimestamp();

  /**
   * Setter method for user defined comparator parameters.
   *
   * @param theParameters
   */
  public void setParameters(String theParameters);

}
