/*
 * Copies chosen property values from one properties file into another. args[0] is the file that
 * gets rewritten, args[1] is the file the values are read from, and each later argument names a
 * key to carry over. The names and their looked-up values go as parallel arrays to the inherited
 * processFile, and run returns true only when no exception escapes.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Application.ConfigurationManager;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class propertiesFileMerge extends propertiesFileUpdater {
	private static final Logger logger = Logger.getLogger(propertiesFileMerge.class.getName());

	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		boolean success = false;
		UIProcessHandlerWithLogging phandler = new UIProcessHandlerWithLogging(handler, logger);
		String inputf = "Unknown";
		String outputf = "Unknown";
		
		try {
			phandler.startProcess("Property Merge");
			inputf = args[0];
			outputf = args[1];
			Properties properties = ConfigurationManager.getPropertiesObject(outputf);
			String[] names=new String[args.length-2];
			String[] values=new String[args.length-2];
			for (int i = 2; i < args.length; i++) {
				names[i-2]=args[i];
				// Null is passed as the default here; a null value makes processLine comment out
				// that key's line in args[0] instead of replacing it.
				values[i-2]=ConfigurationManager.getProperty(properties, args[i],null);
				phandler.logOutput("Merging " + args[i] + " ...");
			}
			processFile(inputf, names, values);
			success = true;
		} catch (Exception exception) {
			phandler.logOutput("Error processing updates from " + outputf + " to " + inputf + ": " + exception.getMessage(), exception);
		} finally {
			phandler.finishProcess();
		}
		
		return success;
	}
	
	/**
	 * Runs the merge from the command line with no process handler.
	 */
	public static void main(String[] args) throws Exception {
		propertiesFileMerge c = new propertiesFileMerge();
		c.run(null, args);
	}
}
