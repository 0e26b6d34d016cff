package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;

/**
 * The implementation of a comparator object to sort filesystem objects by priority
 *
 */
public class fsFileComparatorPriority extends fsFileComparatorBase {

    private static final long serialVersionUID = 20250323130231L;

    private static final String SORT_ORDER = "HML";

    /**
     * Setup the comparator object with its default parameters
     */
    public fsFileComparatorPriority(){
        super("-" + fsFileComparatorBase.PARAM_ASCENDING);
        
        super.registerOption("a",fsFileComparatorBase.PARAM_ASCENDING, "Set this option for ascending sort order");
        super.registerOption("d",fsFileComparatorBase.PARAM_DESCENDING, "Set this option for descending sort order");
    }
    
    /**
     * Get the id of this comparator object
     * 
     * @return The id of this comparator object
     */
    public String getId(){
        return fsFileComparatorManager.COMPARE_PRIORITY;
    }

    /**
     * Determine if this comparator requires the timestamp
     * @return Does this comparator require timestamps to be scanned
     */
    public boolean requiresTimestamp() {
        return false;
    }

    /**
     * Internal method to find the priority of the file
     * 
     * @param f - The file
     * @return The priority of the file
     */
    private String getPriorityFromFilename(fsFileInfo f) {
        // The priority is the last character of the part before the first underscore. For example
        // "DATA_H_01" gives "A" and "XH_report" gives "H".
        String[] fnList = Util.getColumns(f.getName(), '_');
        // A name starting with "_" has no priority letter, so it ranks as an unlisted letter.
        if (fnList[0].isEmpty()) {
            return "_";
        }
        return fnList[0].substring(fnList[0].length()-1).toUpperCase();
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
        
        // Descending order comes from swapping the arguments when the ascending flag is absent.
        fsFileInfo myFirstFile  = (hasParam(fsFileComparatorBase.PARAM_ASCENDING)) ? o1 : o2;
        fsFileInfo mySecondFile = (hasParam(fsFileComparatorBase.PARAM_ASCENDING)) ? o2 : o1;

        myResult = Boolean.valueOf(myFirstFile.isDirectory()).compareTo(Boolean.valueOf(mySecondFile.isDirectory()));
        if (myResult==0) {
            String myFileId1 = getPriorityFromFilename(myFirstFile);
            String myFileId2 = getPriorityFromFilename(mySecondFile);

            // Listed letters rank H before M before L; any other letter gives index -1 and so
            // sorts before H.
            myResult = SORT_ORDER.indexOf(myFileId1)-SORT_ORDER.indexOf(myFileId2);
        }

        return myResult;
    }
    
}
