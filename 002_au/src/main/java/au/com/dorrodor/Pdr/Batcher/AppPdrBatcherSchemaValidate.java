/*
 * Validates an XML or JSON file against a named schema and reports the result as the exit status.
 * Options are parsed, and the JSON resource requirement is checked, before the application is
 * initialised. The file extension then picks XML or JSON validation, and shutdown runs in finally
 * whatever the outcome. Exit status is 0 only when validation returns true. A missing file, an
 * unsupported extension or a thrown error all leave it false.
 */
package au.com.dorrodor.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.core.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrBatcherSchemaValidate 
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherSchemaValidate.class);

	public static void main(String[] args) throws Exception
	{
		Options options = new Options();
		options.addOption("c", "configuration", true, "The properties configuration file");
		options.addRequiredOption("i", "input", true, "The input file to process");
		options.addRequiredOption("s", "schema", true, "The schema configuration to apply");
		options.addOption("r", "resource", true, "The JSON schema resource to lookup");
		
		CommandLineParser parser = new DefaultParser();
    CommandLine line = null;
    try
    {
        line = parser.parse(options, args);
    }
    catch (Exception e)
    {
    		System.out.println(e.getMessage());
    		HelpFormatter formatter = new HelpFormatter();
    		formatter.printHelp(AppPdrBatcherSchemaValidate.class.getSimpleName(), options);
        System.exit(1);
    }
		String configFile       = line.getOptionValue("configuration", pdrBatcher.PROPERTIES_FILE);
		String inputFile        = line.getOptionValue("input");
		String schemaName       = line.getOptionValue("schema");
		String resource         = line.getOptionValue("resource");
		
		// This check uses the raw name before init. For example, data.JSON with no -r exits with 1
		// at once, while an XML input needs no resource.
		if ((inputFile.toLowerCase().endsWith(".json")) && (Util.isBlank(resource)))
		{
			System.out.println("Resource parameter is required for a JSON input file");
  		HelpFormatter formatter = new HelpFormatter();
  		formatter.printHelp(AppPdrBatcherSchemaValidate.class.getSimpleName(), options);
      System.exit(1);
		}
	
		ApplicationManager am = ApplicationManager.getInstance();
		
		am.init(configFile, 
						AppPdrBatcherSchemaValidate.class.getSimpleName(), "8.0.2", "batcher",  
						AppPdrBatcherConnectionTest.class, am.buildStartOptions()
					);
		
		boolean isValid = false;
		try
		{
			File file = new File(inputFile);
			if (!file.exists())
			{
				throw new Exception("Missing input file");
			}
			
			// The extension is lower-cased, so data.XML and data.xml both reach the XML case. Any
			// other extension is thrown as unsupported.
			String extn = FileUtils.getFileExtension(file);
			switch (extn.toLowerCase())
			{
				case ("xml"):
						isValid = XmlUtilities.validateSchema(file, schemaName, null);
						break;
				case ("json"):
						// Only the JSON validator receives the resource. The XML one is called
						// with the file and schema name alone.
						isValid = JsonUtilities.validateSchema(file, schemaName, resource, null);
						break;
				default:
					throw new Exception("Unsupported file type ["+extn+"]");
			}
			if (isValid)
			{
				Util_Logger.info(logger, "Validated [%s] against schema [%s]", inputFile, schemaName);
			}
			else
			{
				Util_Logger.info(logger, "Input [%s] failed validation against schema [%s]", inputFile, schemaName);
			}
		}
		catch (Exception e)
		{
			// Errors are logged rather than rethrown, so the finally shutdown and the exit with
			// status 1 still follow.
			Util_Logger.errorNoRaise(logger, e, "Error validating [%s] against schema [%s]: %s", 
					inputFile, schemaName, e.getMessage());
		}
		finally
		{
			am.shutdown();
		}
  	System.exit(isValid ? 0 : 1);
	}
}
