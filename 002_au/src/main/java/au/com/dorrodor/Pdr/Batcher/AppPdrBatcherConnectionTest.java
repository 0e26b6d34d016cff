/*
 * Checks whether the data sources in a batcher configuration can be connected to, and reports the
 * outcome as the exit status. Options are parsed first. The application is then initialised with
 * only the file system manager started, the connection check runs, and the application is shut
 * down before exiting.
 */
package au.com.dorrodor.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class AppPdrBatcherConnectionTest
{	
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception
	{
		// build the command line options
		Options options = new Options();
		options.addOption("c", "configuration", true, "The properties configuration file");
		options.addOption("s", "sources", true, "The data sources to test, default is all");
		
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
    		formatter.printHelp(AppPdrBatcherConnectionTest.class.getSimpleName(), options);
        System.exit(1);
    }
		// Without -c the batcher's own properties file is used, both for init and for the check.
		String configFile = line.getOptionValue("configuration", pdrBatcher.PROPERTIES_FILE);
		
		List<String> srcList       = null;
		String sources             = line.getOptionValue("sources");
	  // A comma-separated value such as -s a,b becomes a two-element list. With no -s the list
	  // stays null, which matches the option's "default is all".
	  if (!Util.isBlank(sources))
	  {
	  	srcList                  = Util.getList(sources, ',');
	  }
	
		ApplicationManager am = ApplicationManager.getInstance();
		
		am.init(configFile, 
						AppPdrBatcherConnectionTest.class.getSimpleName(), "8.0.2", "batcher",  
						AppPdrBatcherConnectionTest.class, 
						am.buildStartOptions().startFileSystemManager()
					);
		
		// The same config file is passed again here, along with the batcher context, and the
		// boolean becomes exit status 0 or 1.
		boolean connectionOK = FilesystemManager.getInstance().checkDataSourceConnections(configFile, "batcher", srcList);
		
		am.shutdown();
		
  	System.exit(connectionOK ? 0 : 1);
	}
}
