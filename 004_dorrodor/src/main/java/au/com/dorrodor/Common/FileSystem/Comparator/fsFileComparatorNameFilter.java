package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;

import java.util.List;

/**
 * The implementation of a comparator object to sort filesystem objects by filemask
 *
 */
public class fsFileComparatorNameFilter extends fsFileComparatorBase {

    private static final long serialVersionUID = 20250323130224L;

    public final static String PARAM_NAMES = "names";

    private List<String> SortOrder;

    /**
     * Setup the comparator object with its default parameters
     */
    public fsFileComparatorNameFilter(){
        super(null);
        
        // The names option is required, so parsing fails unless at least one mask is supplied.
        registerParam("n",fsFileComparatorNameFilter.PARAM_NAMES, true,"The comma delimited list of filemask names in priority order");
    }
    
    /**
     * Get the id of this comparator object
     * 
     * @return The id of this comparator object
     */
    public String getId(){
        return fsFileComparatorManager.COMPARE_NAME_FILTER;
    }

    /**
     * Determine if this comparator requires the timestamp
     * @return Does this comparator require timestamps to be scanned
     */
    public boolean requiresTimestamp() {
        return false;
    }

    /**
     * Method to set the parameters for this comparator object
     * 
     * @param theParams - The parameters to set
     * @throws Exception
     */
    public void setParameters(String theParams) throws Exception {
        super.setParameters(theParams);

        // The manager turns "NAME_FILTER:a,b" into "-names a,b"; the masks are split here.
        SortOrder = Util.getList(getParam(fsFileComparatorNameFilter.PARAM_NAMES),',');
    }
    
    /**
     * Internal method to find the priority of the file
     * 
     * @param f - The file
     * @return The priority of the file
     */
    private int getPriorityFromFilename(fsFileInfo f) {
        int myResult = 0;
        if (SortOrder!=null) {
            // A name matching no mask ranks after every listed mask; the first matching mask in
            // list order wins, so masks earlier in the list take precedence.
            myResult = SortOrder.size() + 1;
            int myIdx = 0;
            
            for(String mySort:SortOrder){
                if (Util.wildCardMatch(mySort,f.getFilename())) {
                    myResult = myIdx;
                    break;
                }
                myIdx++;
            }
        }
        
        return myResult;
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

        // Sort, files first then directories
        myResult = Boolean.valueOf(o1.isDirectory()).compareTo(Boolean.valueOf(o2.isDirectory()));
        if (myResult==0) {
            // Now sort according to priority
            myResult = getPriorityFromFilename(o1) - getPriorityFromFilename(o2);
        }

        return myResult;
    }
    
}
