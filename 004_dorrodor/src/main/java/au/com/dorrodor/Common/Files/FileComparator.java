/*
 * Picks a File comparator from an order string: NEWEST or OLDEST, matched ignoring case, pick
 * their comparators.
 */
package au.com.dorrodor.Common.Files;

import java.io.File;
import java.util.Comparator;

public class FileComparator {
    
    public static final String COMPARE_NAME = "NAME";
    public static final String COMPARE_NEWEST = "NEWEST";
    public static final String COMPARE_OLDEST = "OLDEST";
    
    
    public static Comparator<File> getComparator(String theOrder) {
        
        // The name comparator is the default for null, and for any value that is not NEWEST or
        // OLDEST.
        Comparator<File> c = new fileNameComparator();
        
        if (theOrder != null) {
            if (theOrder.equalsIgnoreCase(COMPARE_NEWEST)) {
                c = new fileNewestComparator();
            }
            else if (theOrder.equalsIgnoreCase(COMPARE_OLDEST)) {
                c = new fileOldestComparator();
            }
        }   
        
        return c;
    }
   
}
