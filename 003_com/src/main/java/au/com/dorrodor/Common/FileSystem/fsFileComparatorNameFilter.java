package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.util.List;

/**
 * Comparator implementation for comparing fsFileInfo objects based on a prioritised
 * input list of wildcard-based filenames.
 *
 */
public class fsFileComparatorNameFilter extends fsFileComparatorBase
{
    
    // List of filename masks used to sort filenames
    private List<String> SortOrder;

    /**
     * Constructor
     */
    public fsFileComparatorNameFilter()
    {
        super(false);  // Descending by default 
    }

    
    @Override
    public String getId()
    {
        return fsFileComparatorManager.COMPARE_NAME_FILTER;
    }

    @Override
    public boolean requiresTimestamp()
    {
        // Return true to indicate this comparator requires the file timestamp, otherwise
        // we can opt to skip timestamping files for better performance.
        return false;
    }

    @Override
    public void setParameters(String theParameters)
    {
        if (theParameters != null)
        {
            // User has provided a comma delimited list of filename masks in priority order (high to low)
            SortOrder = Util.getList(theParameters, ',');
        }
    }

    /**
     * Returns the index of the first matching filename mask, or one past the list size if none match.
     * 
     * @param theFile
     * @return int
     */
    private int getPriorityFromFilename(fsFileInfo theFile)
    {
        // With no masks every file gets priority 0, so this comparator treats all files as equal.
        int ret = 0;
        if (SortOrder != null)
        {
            // We use a simple integer to determine sort priority
            ret = SortOrder.size()+1;
            int i = 0;
            for (String filenameMask : SortOrder)
            {
                if (Util.wildCardMatch(filenameMask, theFile.getFilename()))
                {
                    // Filename matches the given mask
                    ret = i;
                    break;
                }

                i += 1;
            }
        }
       
        return ret;
    }
    
    @Override
    public int compare(Object file1, Object file2)
    {
        // Method to compare two fsFileInfo objects.  Always ascending...
        int ret = 0;
    
        // The arguments are never swapped here, so the ascending flag set by the base class has no
        // effect.
        fsFileInfo f1 = (fsFileInfo)file1;
        fsFileInfo f2 = (fsFileInfo)file2;
        
        // Always order directories after files.
        ret = Boolean.valueOf(f1.isDirectory()).compareTo(f2.isDirectory());
        if (ret == 0)
        {
            // Matches on earlier masks give lower numbers, so higher priority files sort first.
            ret = getPriorityFromFilename(f1) - getPriorityFromFilename(f2);
        }
        
        return ret;
    }

}
