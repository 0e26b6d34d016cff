package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The wrapper object to encapsulate multiple sort comparator implementations
 *
 */
public class fsFileComparatorWrapper extends fsFileComparatorBase {

    private static final long serialVersionUID = 20250323130255L;

    /**
     * Comparators are consulted in insertion order, so the first one added is the primary sort
     * key.
     */
    private List<fsFileComparatorInt> itsComparators = new ArrayList<>();
    
    /**
     * Base constructor
     */
    public fsFileComparatorWrapper(){
        super(null);
        
    }
    
    /**
     * Get the id of this comparator object
     * 
     * @return The id of this comparator object
     */
    public String getId(){
        // The wrapper registers no options, so the parameter lookups it inherits always report
        // nothing.
        return "WRAPPER";
    }

    /**
     * Determine if this comparator requires the timestamp
     * @return Does this comparator require timestamps to be scanned
     */
    public boolean requiresTimestamp() {
        boolean result = false;
        
        for(fsFileComparatorInt comp:itsComparators) {
            // Timestamps are needed if any wrapped comparator needs them; an empty wrapper reports
            // false.
            result = result || comp.requiresTimestamp();
        }
        
        return result;
    }

    /**
     * Add a comparator object to the wrapper
     * 
     * @param theComparator - The comparator to add
     */
    public void addComparator(fsFileComparatorInt theComparator){
        itsComparators.add(theComparator);
    }
        
    /**
     * Compare two filesystem objects
     * 
     * @param o1 The first filesystem object to compare
     * @param o2 The second filesystem object to compare
     * @return The result of the comparison
     */
    public int compare(fsFileInfo o1, fsFileInfo o2){
        int myResult = 0;

        for(fsFileComparatorInt comp:itsComparators) {
            myResult = comp.compare(o1, o2);
            
            // The first non-zero result decides; an empty wrapper treats every pair as equal.
            if (myResult!=0) {
                break;
            }
        }

        return myResult;
    }
    
}
