/*
 * Applies a file translation specification to one input file and logs each output file produced,
 * so a translation can be tried out from the command line. Unlike the sibling tools, it
 * initialises the application before parsing options. The translation text and optional data
 * source are resolved into a handler configuration, and the input is then transformed into its own
 * directory. Invalid input or a failure during transformation exits with status 1.
 */
package au.com.dorrodor.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;
import au.com.dorrodor.Pdr.Batcher.Translation.pdrFileTranslationUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrBatcherTransformTest
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherTransformTest.class);
	
	/**
	 * Prints the option usage and two worked examples to stderr. The first example passes two
	 * steps joined by '|' in a single translation string.
	 */
	private static void outputHelpInfo(Options options)
	{
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(AppPdrBatcherTransformTest.class.getSimpleName(), options);
		
		System.err.println("");
		System.err.println("Example 1: Modify column name in first line of a gas INT file and rename the file");
		System.err.println("pdrBatcherTransformTest.bat \"REPLACE -find current_date -replace curr_date -to_line 1|RENAME -name DWGM_{name}.gascsv\" int111_v5_sdpc_1~20210318131932.csv");
		System.err.println("");
		System.err.println("Example 2: Transform a NEMCSV file to JSON");
		System.err.println("pdrBatcherTransformTest.bat NEMCSV_TO_JSON PUBLIC_DISPATCHIS_202008120505_0000000418405314_LEGACY.CSV");
		System.err.println("");
		System.err.println("Please refer to pdrBatcher.properties for documentation of available file translation functions");
	}


	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception
	{		
		ApplicationManager am = ApplicationManager.getInstance();
				
		// Initialisation happens before the arguments are parsed, so even a usage error occurs
		// after startup. AppPdrBatcher.class is passed here rather than this class.
		am.init(pdrBatcher.PROPERTIES_FILE, 
				"AppPdrBatcherTransformTest", 
				"8.0.2", 
				"batcher", 
				AppPdrBatcher.class, 
				am.buildStartOptions()
			);
		
		// build the command line options
		Options options = new Options();
		options.addRequiredOption ("i", "input",       true, "The input file to process");
		options.addRequiredOption ("t", "translation", true, "Translation specification");
		options.addOption         ("ds", "data_source",true, "Data Source specification");
		options.addOption         ("db", "debug",      true, "Debug log output folder");
		
    CommandLineParser parser    = new DefaultParser();
    CommandLine line            = null;
    try
    {
        line = parser.parse(options, args);
    }
    catch (Exception e)
    {
    		System.err.println(e.getMessage());
    		outputHelpInfo(options);
        System.exit(1);
    }
  	String inputFile     = line.getOptionValue("input");
  	String translation   = line.getOptionValue("translation");
  	// The data source and debug folder stay null when -ds or -db are not given.
  	String dataSource    = line.getOptionValue("data_source", null);
  	String logFolder     = line.getOptionValue("debug", null);
    
  	// Validate inputFile
  	if (Util.isBlank(inputFile))
  	{
  		// Reached only for an empty value such as -i "", because a missing -i already fails in the
  		// parser.
  		Util_Logger.errorNoRaise(logger, "Input File not specified");
  		outputHelpInfo(options);
      System.exit(1);
  	}
  	else if (!FileUtilities.fileExists(inputFile))
  	{
  		// A path that does not exist stops here, before any translation is resolved.
  		Util_Logger.errorNoRaise(logger, "Input File "+inputFile + " not found");
  		outputHelpInfo(options);
      System.exit(1);
  	}

  	// validate translation
  	if (Util.isBlank(translation))
  	{
  		Util_Logger.errorNoRaise(logger, "Translation not specified");
  		outputHelpInfo(options);
      System.exit(1);
  	}
  	
  	pdrBatcherHandlerConfigTranslator translateSpec = new pdrBatcherHandlerConfigTranslator();
  	// This runs outside the try below, so a failure while resolving the specification escapes main
  	// as an exception instead of going to the catch.
  	translateSpec.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translation, dataSource);
  	try
  	{
    	File f = new File(inputFile);
	  	fsFileInfo fi = new fsFileInfo(f);
    	
    	Util_Logger.info(logger, "Input file is " + inputFile);
    	Util_Logger.info(logger, "Performing translation " + translation);

    	// Outputs are written to the input file's own directory. logFolder, which is null unless
    	// -db is given, is passed straight through, along with 0 and "test".
    	List<fsFileInfo> results = pdrFileTranslationUtil.transformSourceFile(fi, 
    			translateSpec, fi.getDirectory(), 0, logFolder, "test");
    	// A null result means no outputs are logged, not that an error occurred.
    	if (results!=null)
    	{
    		for (fsFileInfo outf : results)
    		{
    			Util_Logger.info(logger, "Generated output file " + outf.getPath());
    		}
    	}
    	// Shutdown is reached only on success, because the catch below exits without it.
    	am.shutdown();
  	}
  	catch (Exception e)
  	{
  		// On failure the trace is printed and the tool exits with status 1, like the checks above.
  		e.printStackTrace();
      System.exit(1);
  	}
	}
}
