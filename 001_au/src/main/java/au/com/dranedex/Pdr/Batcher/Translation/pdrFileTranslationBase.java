package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.PrintWriter;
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
 * Holds the ID, option definitions and parsed command line shared by each translator. Subclasses
 * register their options in the constructor, then parseParams fills in the values that getParam,
 * getParamList and hasParam read.
 */
public abstract class pdrFileTranslationBase  {
    /**
     * The logger is static, so every instance of every translator subclass logs under this class
     * name.
     */
    private static Logger 			logger = LoggerFactory.getLogger(pdrFileTranslationBase.class); 	
    private        String        		itsId;             // The ID used to reference this translator
    private        Options       		options = new Options();
    /**
     * Stays null until parseParams succeeds, and the getters check for this instead of throwing.
     */
    private 	   CommandLine			cmd;
    private 	   String				itsDataSourceId;
	
    /*********************************************************************************************
     * A constructor for a base file translation object.
     *
     * @param theId
     *            The ID of the translator.
     ********************************************************************************************/    
	public pdrFileTranslationBase(String theId) {
		this.itsId = theId;
	}

	    
    /*********************************************************************************************
     * Return the ID of the translator.
     *
     * @return The ID of the translator.
     ********************************************************************************************/    
	public String getId() {
        return this.itsId;
    }

    
    /*********************************************************************************************
     * Register a named list replacement parameter
     *
     * @param theShortName
     *            The short name used on the command line.
     *            
     * @param theLongName
     *            The name used in the properties file.
     *            
     * @param isMandatory
     *            Whether the parameter is mandatory or optional.
     *            
     * @param theDescription
     *            A brief description of the parameter.     
     ********************************************************************************************/    
	public void registerParamList(String theShortName, String theLongName, boolean isMandatory, String theDescription) {
		// The option takes a value and has no fixed count, so a single flag can carry several
		// values, for example "-r a b c d" gives four values.
		Option o = new Option(theShortName, theLongName, true, theDescription);
		o.setRequired(isMandatory);
		// Setting UNLIMITED_VALUES turns this option into a list. registerParam leaves it out, so
		// an option registered there takes exactly one value.
		o.setArgs(Option.UNLIMITED_VALUES);
		this.options.addOption(o);
	}
        

    /*********************************************************************************************
     * Register a named replacement parameter
     *
     * @param theShortName
     *            The short name used on the command line.
     *            
     * @param theLongName
     *            The name used in the properties file.
     *            
     * @param isMandatory
     *            Whether the parameter is mandatory or optional.
     *            
     * @param theDescription
     *            A brief description of the parameter.     
     ********************************************************************************************/    
	public void registerParam(String theShortName, String theLongName, boolean isMandatory, String theDescription) {
		Option o = new Option(theShortName, theLongName, true, theDescription);
		o.setRequired(isMandatory);
		this.options.addOption(o);
	}
	            
	
    /*********************************************************************************************
     * Register an optional parameter
     *
     * @param theShortName
     *            The short name used on the command line.
     *            
     * @param theLongName
     *            The name used in the properties file.
     *            
     * @param theDescription
     *            A brief description of the parameter.     
     ********************************************************************************************/    
	public void registerOption(String theShortName, String theLongName, String theDescription) {
		// Registers a flag with no value. Only hasParam tells whether it was given, and getParam
		// returns null for it.
		this.options.addOption(theShortName, theLongName, false, theDescription);
	}

	            
    /*********************************************************************************************
     * Parse the parameters for the translator.
     *
     * @param theParams The parameters to parse.
     * @throws Exception 
     ********************************************************************************************/    
	public void parseParams(String[] theParams) throws Exception {
		// A new parser is built for each call, so each parse starts from nothing. A later call
		// replaces cmd completely.
		CommandLineParser parser = new DefaultParser();
		try {
			// A missing required option or an unknown option throws here, and the catch below
			// handles it.
			this.cmd = parser.parse(this.options, theParams);
		} catch (Exception e) {
			// Output a usage message
			try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw);) {
				HelpFormatter hf = new HelpFormatter();
				// The usage text goes to the log rather than to the console, with the translator
				// ID as the command name.
				hf.printHelp(pw,
						 hf.getWidth(),
						 this.itsId, 
				         null, 
				         this.options, 
				         hf.getLeftPadding(), 
				         hf.getDescPadding(), 
				         null, 
				         true);
				pw.flush();
				// The usage text is logged at info level, so it only appears when info logging is
				// enabled.
				Util_Logger.info(logger, sw.toString());
			} catch (Exception e1) {
				// Fall through and throw the original exception...
			}
			// This exception is always thrown after the usage text, even when printing the help
			// failed. On failure cmd keeps its value from any earlier call.
			throw new Exception("Error processing parameters for translator ID " + getId() + ": " + e.getMessage(), e);
		}
	}
      
	
    /*********************************************************************************************
     * Return a replacement parameter.
     *
     * @param theParamName
     *            The name of the parameter.
     *            
     * @return the parameter value as a string, or null if not available.
     *     
     ********************************************************************************************/
	public String getParam(String theParamName) {
		String wReturn = null;
		
		// A blank name or an unparsed command line gives null instead of throwing.
		if (Util.isBlank(theParamName) || this.cmd == null) {
			// Invalid parameter name or command line not parsed...
			wReturn = null;
		} else {
			// Either the short or the long name is accepted here. For a list option only the first
			// value is returned.
			wReturn = this.cmd.getOptionValue(theParamName);
		}
		return wReturn;
	}

	
    /*********************************************************************************************
     * Return a list of replacement parameter.
     *
     * @param theParamName
     *            The name of the parameter.
     *            
     * @return the parameter values as strings, or null if not available.
     *     
     ********************************************************************************************/
	public String[] getParamList(String theParamName) {
		String[] wReturn = null;
		
		if (Util.isBlank(theParamName) || this.cmd == null) {
			// Invalid parameter name or command line not parsed...
			wReturn = null;
		} else {
			// Returns null when the option is absent. Otherwise it returns every value, in the
			// order given.
			wReturn = this.cmd.getOptionValues(theParamName);
		}
		return wReturn;
	}
	
	
    /*********************************************************************************************
     * Return whether a parameter is set.
     *
     * @param theParamName
     *            The name of the parameter.
     *            
     * @return whether the parameter is set.
     *     
     ********************************************************************************************/
	public boolean hasParam(String theParamName) {
		boolean wReturn = false;
		
		if (Util.isBlank(theParamName) || this.cmd == null) {
			// Invalid parameter name or command line not parsed...
			wReturn = false;
		} else {
			wReturn = this.cmd.hasOption(theParamName);
		}
		return wReturn;
	}
		
	
	
	   
    /************************************************************************************************
     * This function determines whether this is a text file.
     *
     * @param theFile
     *            The file to check.
     *
     * @return Whether it is a text file.
     ***********************************************************************************************/
    protected boolean isTextFile(fsFileInfo theFile) {
        // The suffix test ignores case, so "a.csv" and "A.CSV" both count. Only .CSV, .TXT and
        // .LOG are treated as text.
        return (theFile.getFilename().toUpperCase().endsWith(".CSV") ||
                theFile.getFilename().toUpperCase().endsWith(".TXT") ||
                theFile.getFilename().toUpperCase().endsWith(".LOG"));
    }




	/**
	 * @return the itsDataSourceId
	 */
	public String getDataSourceId() {
		return itsDataSourceId;
	}




	/**
	 * @param theDataSourceId the itsDataSourceId to set
	 */
	public void setDataSourceId(String theDataSourceId) {
		this.itsDataSourceId = theDataSourceId;
	}
}
