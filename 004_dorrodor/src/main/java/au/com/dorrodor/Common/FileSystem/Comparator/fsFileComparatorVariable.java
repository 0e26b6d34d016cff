package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;

/**
 * The implementation of a comparator object to sort filesystem objects by an event object variable
 *
 */
public class fsFileComparatorVariable extends fsFileComparatorBase {

    private static final long serialVersionUID = 20250323130231L;

    private final static String PARAM_VARIABLE_NAME = "variable";
    private final static String PARAM_ORDER         = "order";
    
    private String VarName;
    private String[] SortOrder;
    
    /**
     * Setup the comparator object with its default parameters
     */
    public fsFileComparatorVariable(){
        super(null);
        
        // Both parameters are required, so parsing fails unless a variable name and an order list
        // are given.
        registerParam("v",fsFileComparatorVariable.PARAM_VARIABLE_NAME,true,"The event variable name upon which to perform the sort operation");
        registerParam("l",fsFileComparatorVariable.PARAM_ORDER,true,"The comma delimited sort order for the variable");
    }
    
    /**
     * Get the id of this comparator object
     * 
     * @return The id of this comparator object
     */
    public String getId(){
        return fsFileComparatorManager.COMPARE_VARIABLE;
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

        VarName   = getParam(PARAM_VARIABLE_NAME);
        // Values are matched case-insensitively against this list, and their position in it gives
        // their rank.
        SortOrder = Util.getColumns(getParam(PARAM_ORDER),',');
    }
    
    /**
     * Internal method to find the order index of the value within the list
     * 
     * @param f - The file
     * @return The index of the sort order
     */
    private int findIndex(fsFileInfo f){
        // A blank or unlisted value ranks after every listed value.
        int         myIdx = Integer.MAX_VALUE;
        
        String myValue = f.getEventParameter(VarName);
        
        if (!Util.isBlank(myValue)) {
            for(int i=0; i<SortOrder.length; i++) {
                if (myValue.equalsIgnoreCase(SortOrder[i])) {
                    myIdx = i;
                    break;
                }
            }
        }
        
        return myIdx;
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
            // Both entries are of the same type
            myResult = findIndex(o1)-findIndex(o2);
        }
        
        return myResult;
    }
    
}
