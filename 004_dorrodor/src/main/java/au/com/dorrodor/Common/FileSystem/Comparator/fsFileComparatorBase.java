package au.com.dorrodor.Common.FileSystem.Comparator;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base class for all comparator objects
 *
 */
public abstract class fsFileComparatorBase implements fsFileComparatorInt, Serializable {

    public final static String PARAM_ASCENDING  = "ascending";
    public final static String PARAM_DESCENDING = "descending";

    private static Logger logger = LoggerFactory.getLogger(fsFileComparatorBase.class);

    private static final long serialVersionUID = 20250323130200L;

    
    /**
     * Each instance keeps its own option set, so registering here affects only this comparator
     * object and not its siblings.
     */
    private Options          options = new Options();
    private CommandLine      cmd;
    private String           itsParams;
    private String           itsDefaultParams;

    /**
     * Setup the comparator object with its default parameters
     */
    public fsFileComparatorBase(String theDefaultParams){
        itsDefaultParams = theDefaultParams;
    }
    
    /**
     * Register a vector parameter for this comparator object
     * 
     * @param theShortParam - The short parameter name
     * @param theLongParam - The long parameter name
     * @param isRequired - If this is a required parameter
     * @param theDesc - The help description for the parameter
     */
    public void registerParamList(String theShortParam,String theLongParam,boolean isRequired,String theDesc) {
        Option myOption = new Option(theShortParam,theLongParam,true,theDesc);
        myOption.setRequired(isRequired);
        myOption.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(myOption);
    }
    
    /**
     * Register a parameter for this comparator object
     * 
     * @param theShortParam - The short parameter name
     * @param theLongParam - The long parameter name
     * @param isRequired - If this is a required parameter
     * @param theDesc - The help description for the parameter
     */
    public void registerParam(String theShortParam,String theLongParam,boolean isRequired,String theDesc) {
        Option myOption = new Option(theShortParam,theLongParam,true,theDesc);
        myOption.setRequired(isRequired);
        options.addOption(myOption);
    }

    /**
     * Register an option for this comparator object
     * 
     * @param theShortOption - The short option name
     * @param theLongOption - The long option name
     * @param theDesc - The help description for the option
     */
    public void registerOption(String theShortOption,String theLongOption,String theDesc) {
        options.addOption(theShortOption,theLongOption,false,theDesc);
    }
    
    
    /**
     * Method to set the parameters for this comparator object
     * 
     * @param theParams - The parameters to set
     * @throws Exception
     */
    public void setParameters(String theParams) throws Exception {
        try {
            // A blank parameter string falls back to the defaults given to the constructor, which
            // may themselves be null.
            itsParams    = Util.isBlank(theParams,itsDefaultParams);
            
            CommandLineParser parser = new DefaultParser();
            
            // The parameter string is split on single spaces into argv-style tokens, so a value
            // that contains a space cannot be passed as one token.
            cmd = parser.parse(options, Util.getColumns(itsParams,' '));
        }
        catch(Exception ex){
            // The usage text is only logged to help whoever wrote the bad configuration; a failure
            // while formatting it is swallowed so the original parse error is the one rethrown.
            try(StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)){
                HelpFormatter hf = new HelpFormatter();
                hf.printHelp(pw,hf.getWidth(), getId(), null, options, hf.getLeftPadding(), hf.getDescPadding(), null, true);
                
                pw.flush();
                
                Util_Logger.info(logger,sw.toString());
            }
            catch(Exception inner){}
            
            // The cause is kept so the parser's own exception stays reachable from the wrapped
            // one.
            throw new Exception("Error processing parameters for comparator ID " + getId() + ": " + ex.getMessage(),ex);
        }
    }
    
    /**
     * Get a scalar parameter for this object
     * 
     * @param theName - The parameter or option name
     * @return The value of the parameter
     */
    public String getParam(String theName) {
        String result = null;
        // Before setParameters has succeeded cmd is null, so every lookup answers null or false
        // instead of failing.
        if (!Util.isBlank(theName) && cmd!=null) {
            result = cmd.getOptionValue(theName);
        }
        return result;
    }
    
    /**
     * Get a vector parameter for this object
     * 
     * @param theName - The parameter or option name
     * @return The value list
     */
    public String[] getParamList(String theName) {
        String[] result = null;
        if (!Util.isBlank(theName) && cmd!=null) {
            // For options registered with registerParamList every value after the flag is
            // collected until the next option.
            result = cmd.getOptionValues(theName);
        }
        return result;
    }

    /**
     * Determine if the parameter is set for this object
     * 
     * @param theName - The parameter or option name
     * @return The existence of the parameter
     */
    public boolean hasParam(String theName) {
        boolean result = false;
        if (!Util.isBlank(theName) && cmd!=null) {
            result = cmd.hasOption(theName);
        }
        return result;
    }
    
}
