package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

/**
 * Comparator implementation for comparing fsFileInfo objects based on a priority field
 * embedded in the filename itself.
 *
 */
public class fsFileComparatorPriority extends fsFileComparatorBase
{
    
    /**
     * Sort order string...
     */
    private static final String SORT_ORDER = "HML";

    
    /**
     * Constructor
     */
    public fsFileComparatorPriority()
    {
        super(false);  // Descending by default 
    }

    
    @Override
    public String getId()
    {
        return fsFileComparatorManager.COMPARE_PRIORITY;
    }

    @Override
    public boolean requiresTimestamp()
    {
        // Return true to indicate this comparator requires the file timestamp, otherwise
        // we can opt to skip timestamping files for better performance.
        return false;
    }

    
    /**
     * Returns the upper case priority character of the given file.
     * 
     * @param theFile
     * @return String
     */
    private String getPriorityFromFilename(fsFileInfo theFile)
    {
        String ret = null;
        String name = theFile.getName();
        
        // Priority is the last character of the first '_' delimited token of the name
        String[] tokens = Util.getColumns(name, '_');
        // A name starting with '_' has no priority letter, so it ranks as an unlisted letter.
        ret = tokens[0].isEmpty() ? "_" : tokens[0].substring(tokens[0].length()-1).toUpperCase();
        
        return ret;
    }
    
    @Override
    public int compare(Object file1, Object file2)
    {
        // Method to compare two fsFileInfo objects.
        int ret = 0;
    
        fsFileInfo f1 = (fsFileInfo)(isAscending() ? file1 : file2);
        fsFileInfo f2 = (fsFileInfo)(isAscending() ? file2 : file1);
        
        // Order directories after files (before them when descending).
        ret = Boolean.valueOf(f1.isDirectory()).compareTo(f2.isDirectory());
        if (ret == 0)
        {
            String priority1 = getPriorityFromFilename(f1);
            String priority2 = getPriorityFromFilename(f2);

            // indexOf gives H=0, M=1, L=2 and -1 for any other letter, so unknown priorities sort
            // before H; the default descending order reverses all of this.
            ret = SORT_ORDER.indexOf(priority1) - SORT_ORDER.indexOf(priority2);
        }
        
        return ret;
    }
}
