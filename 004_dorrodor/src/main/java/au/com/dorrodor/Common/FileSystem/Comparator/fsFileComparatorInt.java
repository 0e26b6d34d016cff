package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.Comparator;

/**
 * The interface for a comparator to sort filesystem objects
 *
 */
public interface fsFileComparatorInt extends Comparator<fsFileInfo> {

    /**
     * Get the id of this comparator object
     * 
     * @return The id of the comparator
     */
    public String getId();
    
    /**
     * Determine if this comparator requires the timestamp
     * @return Does this comparator require timestamps to be scanned
     */
    public boolean requiresTimestamp();

    /**
     * Method to set the parameters for this comparator object
     * 
     * @param theParams - The parameters to set
     * @throws Exception
     */
    public void setParameters(String theParams) throws Exception;

}
