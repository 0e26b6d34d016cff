package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

/**
 * The implementation of a comparator object to sort filesystem objects by date
 *
 */
public class fsFileComparatorModifiedDate extends fsFileComparatorBase {

    private static final long serialVersionUID = 20250323130208L;

    /**
     * Setup the comparator object with its default parameters
     */
    public fsFileComparatorModifiedDate(){
        super("-" + fsFileComparatorBase.PARAM_ASCENDING);
        
        super.registerOption("a",fsFileComparatorBase.PARAM_ASCENDING, "Set this option for ascending sort order");
        super.registerOption("d",fsFileComparatorBase.PARAM_DESCENDING,"Set this option for descending sort order");
    }
    
    /**
     * Get the id of this comparator object
     * 
     * @return The id of this comparator object
     */
    public String getId(){
        return fsFileComparatorManager.COMPARE_MODIFIED_DATE;
    }

    /**
     * Determine if this comparator requires the timestamp
     * @return Does this comparator require timestamps to be scanned
     */
    public boolean requiresTimestamp() {
        return true;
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
        
        // Descending order is obtained by swapping the arguments, not by negating the result. The
        // default parameters set ascending, so descending applies only when the ascending flag is
        // absent.
        fsFileInfo myFirstFile  = (hasParam(fsFileComparatorBase.PARAM_ASCENDING)) ? o1 : o2;
        fsFileInfo mySecondFile = (hasParam(fsFileComparatorBase.PARAM_ASCENDING)) ? o2 : o1;

        // Since false sorts before true, files come before directories when ascending; the swap
        // also moves directories first when descending.
        myResult = Boolean.valueOf(myFirstFile.isDirectory()).compareTo(Boolean.valueOf(mySecondFile.isDirectory()));
        if (myResult==0) {
            // Both entries are of the same type
            myResult = myFirstFile.getModifiedDate().compareTo(mySecondFile.getModifiedDate());
        }

        return myResult;
    }
}
