/*
 * Turns a textual sort order into a ready-to-use comparator. getInstance hands out one shared
 * manager whose case-insensitive map holds one prototype per built-in id. getComparator splits the
 * order on '|' and passes each part to resolveComparator. That method separates the id from its
 * parameters, rewrites shorthand forms and aliases, creates a new instance of the matching class
 * and parses its parameters. The resolved comparators are chained in a wrapper in the order they
 * were given.
 */
package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.Java.Util;

import java.util.Map;
import java.util.TreeMap;

import javax.naming.ConfigurationException;

/**
 * Manager object to get instance of supported sort comparators
 *
 */
public class fsFileComparatorManager {

    /**
     * These ids must equal the getId values of the registered comparators. The last three are
     * aliases that are never registered; resolveComparator rewrites them to NAME or MODIFIED_DATE.
     */
    public final static String COMPARE_NAME          = "NAME";
    public final static String COMPARE_MODIFIED_DATE = "MODIFIED_DATE";
    public final static String COMPARE_PRIORITY      = "PRIORITY";
    public final static String COMPARE_SIZE          = "SIZE";
    public final static String COMPARE_NAME_FILTER   = "NAME_FILTER";
    public final static String COMPARE_VARIABLE      = "VARIABLE";
    public final static String COMPARE_NEWEST        = "NEWEST";
    public final static String COMPARE_OLDEST        = "OLDEST";
    public final static String COMPARE_NAME_REVERSE  = "NAME_REVERSE";

    
    /**
     * Keys ignore case, so "name" and "NAME" find the same entry. The stored objects are used only
     * for their class.
     */
    private Map<String,fsFileComparatorInt> itsComparators = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Setup the comparator manager
     */
    private fsFileComparatorManager(){
        registerComparator(new fsFileComparatorName());
        registerComparator(new fsFileComparatorModifiedDate());
        registerComparator(new fsFileComparatorPriority());
        registerComparator(new fsFileComparatorSize());
        registerComparator(new fsFileComparatorNameFilter());
        registerComparator(new fsFileComparatorVariable());
    }
    
    /**
     * Singleton creation class
     *
     */
    private static class SingletonHolder {
        /**
         * Created by class initialisation on the first getInstance call, so the six built-in
         * comparators are registered once.
         */
        private static fsFileComparatorManager instance = new fsFileComparatorManager();
    }
 
    /**
     * Get an instance of the comparator manager
     * 
     * @return The comparator manager
     */
    public static fsFileComparatorManager getInstance() {
        return SingletonHolder.instance;
    }
 
    /**
     * Register a comparator with this manager
     * 
     * @param theComparator - The comparator object to register
     */
    public void registerComparator(fsFileComparatorInt theComparator) {
        // A comparator whose id is already present replaces the earlier entry.
        itsComparators.put(theComparator.getId(), theComparator);
    }

    /**
     * Resolve a comparator object from its textual form
     * 
     * @param theId - The comparator id
     * @return The instantiated comparator object
     * @throws ConfigurationException
     */
    private fsFileComparatorInt resolveComparator(String theId) throws ConfigurationException {
        String          compId    = theId.toUpperCase();
        String          compParam = null;
        int             paramType = 0;
        
        // A colon takes precedence over a space. "NAME:descending" splits at the colon and sets
        // paramType to 1. "VARIABLE -v x -l a,b" splits at the first space, and its remainder is
        // passed through unchanged.
        int splitPos = theId.indexOf(":");
        
        if (splitPos<0) {
            splitPos = theId.indexOf(" ");
        }
        else {
            paramType = 1;
        }
        
        // With no separator, compId stays the whole id upper-cased and compParam stays null, so
        // setParameters receives no explicit parameters.
        if (splitPos>0) {
            compId    = theId.substring(0, splitPos);
            compParam = theId.substring(splitPos+1);
        }
        
        // Only the colon form is rewritten, for example "NAME:descending" becomes parameters
        // "-descending" and "NAME_FILTER:a*,b*" becomes "-names a*,b*".
        if (paramType!=0) {
            if (compParam.equalsIgnoreCase(fsFileComparatorBase.PARAM_ASCENDING)) {
                compParam = "-" + fsFileComparatorBase.PARAM_ASCENDING;
            }
            else if (compParam.equalsIgnoreCase(fsFileComparatorBase.PARAM_DESCENDING)) {
                compParam = "-" + fsFileComparatorBase.PARAM_DESCENDING;
            }
            
            if (compId.equalsIgnoreCase(fsFileComparatorManager.COMPARE_NAME_FILTER)) {
                compParam = "-" + fsFileComparatorNameFilter.PARAM_NAMES + " " + String.join(",", Util.getColumns(compParam,','));
            }
        }
        
        // Aliases overwrite any parameter that was given, so "NEWEST:ascending" still becomes
        // MODIFIED_DATE with "-descending".
        if (compId.equalsIgnoreCase(fsFileComparatorManager.COMPARE_NAME_REVERSE)) {
            compId    = fsFileComparatorManager.COMPARE_NAME;
            compParam = "-" + fsFileComparatorBase.PARAM_DESCENDING;
        }
        else if (compId.equalsIgnoreCase(fsFileComparatorManager.COMPARE_NEWEST)) {
            compId    = fsFileComparatorManager.COMPARE_MODIFIED_DATE;
            compParam = "-" + fsFileComparatorBase.PARAM_DESCENDING;
        }
        else if (compId.equalsIgnoreCase(fsFileComparatorManager.COMPARE_OLDEST)) {
            compId    = fsFileComparatorManager.COMPARE_MODIFIED_DATE;
            compParam = "-" + fsFileComparatorBase.PARAM_ASCENDING;
        }
        
        
        fsFileComparatorInt myResult = itsComparators.get(compId);
        
        if (myResult!=null) {
            try {
                // A new instance per call through the no-argument constructor means each sort key
                // parses into its own CommandLine. The registered prototype is never configured or
                // shared.
                myResult = (fsFileComparatorInt) myResult.getClass().getDeclaredConstructor().newInstance();
            }
            catch(Exception ex){
                // The ConfigurationException keeps only the message text; the original exception
                // is not attached as its cause.
                throw new ConfigurationException("Internal error creating sort comparator [" + compId + "] : " + ex.getMessage());
            }

            try {
                myResult.setParameters(compParam);
            }
            catch(Exception ex){
                throw new ConfigurationException("Invalid parameters for sort comparator [" + compId + "] : " + ex.getMessage());
            }
        }
        else {
            throw new ConfigurationException("Unsupported file sort comparator [" + compId + "]");
        }
        
        return myResult;
    }

    /**
     * Get a comparator object for the given sort order
     * 
     * @param theOrder - The pipe delimited list of comparator ids
     * @return The instantiated comparator object
     * @throws ConfigurationException
     */
    public fsFileComparatorInt getComparator(String theOrder) throws ConfigurationException {
        fsFileComparatorWrapper myResult = new fsFileComparatorWrapper();

        // For example, "PRIORITY|NEWEST" makes the wrapper compare by priority first and fall back
        // to newest-first modified date on ties. A blank order yields NAME with its default
        // ascending parameters.
        if (!Util.isBlank(theOrder)) {
            for(String myOrder:Util.getList(theOrder, '|')) {
                myResult.addComparator(resolveComparator(myOrder));
            }
        }
        else {
            myResult.addComparator(resolveComparator(COMPARE_NAME));
        }
        
        return myResult;
    }
}
