package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.util.HashMap;
import java.util.Map;

import javax.naming.ConfigurationException;

/**
 * Manager class for all fsFileComparatorInt implementations. The manager resolves
 * sort order specifications into comparator instances.
 *
 */
public class fsFileComparatorManager
{
    
    
    // Supported file comparator types
    public static final String COMPARE_NAME = "NAME";
    public static final String COMPARE_MODIFIED_DATE = "MODIFIED_DATE";
    public static final String COMPARE_PRIORITY = "PRIORITY";
    public static final String COMPARE_SIZE = "SIZE";
    public static final String COMPARE_NAME_FILTER = "NAME_FILTER";
    
    // Aliases mapped onto the comparator types above
    public static final String COMPARE_NEWEST = "NEWEST";
    public static final String COMPARE_OLDEST = "OLDEST";
    public static final String COMPARE_NAME_REVERSE = "NAME_REVERSE";
    
    // User parameter to override the default sort order
    public static final String PARAM_ASCENDING = "ASCENDING";
    public static final String PARAM_DESCENDING = "DESCENDING";
    

  /**
   * Registered comparators keyed by upper case id.
   */
  private Map<String, fsFileComparatorInt> itsComparators;

  /**
   * Constructor
   */
  private fsFileComparatorManager()
  {
    itsComparators = new HashMap<String, fsFileComparatorInt>();
    
    registerComparator(new fsFileComparatorName());
    registerComparator(new fsFileComparatorModifiedDate());
    registerComparator(new fsFileComparatorPriority());
    registerComparator(new fsFileComparatorSize());
    registerComparator(new fsFileComparatorNameFilter());
  }

  /**
   * SingletonHelper
   */
  private static class SingletonHolder
  {
    private static fsFileComparatorManager instance = new fsFileComparatorManager();
  }

  /**
   * Singleton accessor method.
   *
   * @return fsFileComparatorManager instance
   */
  public static fsFileComparatorManager getInstance()
  {
    return SingletonHolder.instance;
  }

  /**
   * Method to register a fsFileComparatorInt object with the manager.
   *
   * @param theComparator
   */
  public void registerComparator(fsFileComparatorInt theComparator)
  {
    // Ids are stored in upper case so lookups are case insensitive; registering the same id again
    // replaces the earlier comparator.
    itsComparators.put(theComparator.getId().toUpperCase(), theComparator);
  }

  /**
   * Method to resolve a comparator id string into a fsFileComparatorInt implementation instance.
   *
   * @param theId
   * @return fsFileComparatorInt
   * @throws ConfigurationException
   */
  private fsFileComparatorInt resolveComparator(String theId) throws ConfigurationException
  {
      // Without a colon, or with a colon in first position, the whole text is the id and no
      // parameter is passed.
      String comparatorId = theId.toUpperCase();
      String comparatorParam = null;
    
      int pos = theId.indexOf(":");
      if (pos > 0)
      {
        // ID:PARAM
        comparatorId = theId.substring(0, pos).toUpperCase();
        // The parameter is upper-cased, so for NAME_FILTER the masks are matched as upper-case
        // text, e.g. "NAME_FILTER:*.csv,*.xml" gives masks "*.CSV" and "*.XML".
        comparatorParam = theId.substring(pos+1).toUpperCase();
      }
      
      // Handle a few specific aliases
      if (comparatorId.equalsIgnoreCase(COMPARE_NAME_REVERSE))
      {
          // Treat NAME_REVERSE the same as NAME except we sort DESCENDING
          comparatorId = COMPARE_NAME;
          comparatorParam = PARAM_DESCENDING;
      }
      else if (comparatorId.equalsIgnoreCase(COMPARE_NEWEST))
      {
          // NEWEST keeps the default ascending order of the modified date comparator, and any
          // explicit parameter still applies.
          comparatorId = COMPARE_MODIFIED_DATE;
      }
      else if (comparatorId.equalsIgnoreCase(COMPARE_OLDEST))
      {
          // OLDEST is treated as modified date sorted descending
          comparatorId = COMPARE_MODIFIED_DATE;
          comparatorParam = PARAM_DESCENDING;
      }
       
      fsFileComparatorInt comparatorImpl = itsComparators.get(comparatorId);
      if (comparatorImpl != null)
      {
          fsFileComparatorInt fileComparator;
          try
          {
              // Create a new instance so each caller gets its own comparator.
              fileComparator = (fsFileComparatorInt)comparatorImpl.getClass().getDeclaredConstructor().newInstance();
          }
          catch (Exception e)
          {
              throw new ConfigurationException("Internal error creating sort comparator ["+comparatorId+"] : " + e.getMessage());
          }
          
          // Call setParameters() to perform any additional configuration
          fileComparator.setParameters(comparatorParam);
          
          return fileComparator;
      }
      else
      {
          throw new ConfigurationException("Unsupported file sort comparator ["+comparatorId+"]");
      }
  }
  
  
  /**
   * Method to return a fsFileComparatorInt object which matches the given id.
   *
   * @param theOrder
   * @return fsFileComparatorInt
   * @throws ConfigurationException
   */
  public fsFileComparatorInt getComparator(String theOrder) throws ConfigurationException
  {
    // The wrapper applies the resolved comparators in the order given, each later one only
    // breaking ties left by the earlier ones.
    fsFileComparatorWrapper fileComparator = new fsFileComparatorWrapper();
    
    if (!Util.isBlank(theOrder))
    {
        // Check if user has provided multiple ordered sets of comparators separated by a | 
        for(String sortOrder: Util.getList(theOrder, '|'))
        {
            fileComparator.addComparator(resolveComparator(sortOrder));
        }
    }
    else
    {
        // A blank order falls back to ascending filename order.
        fileComparator.addComparator(new fsFileComparatorName());
    }
   
    return fileComparator;
  }
  
}
