/*
 * Command-line entry that loads one local file through the loader. It first checks that exactly
 * one argument is given and that the file exists, and it starts nothing if either check fails. It
 * then starts the application manager with the database and file system manager, configures the
 * pdr settings and runs a pdrLoader on a non-daemon "dispatcher" thread. The main thread polls
 * every 500 ms until the loader is ready, queues the file, polls until no tasks remain, then stops
 * the loader and shuts down.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderFile {
    private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderFile.class);

	public static void main(String[] args) throws Exception {
		String t_file = null;
		
		// Check parameters
		if (args.length != 1) {
			Util_Logger.error(logger, "Usage: Parameter 1 : File to load");
			// A wrong argument count ends the JVM with status -1 before anything is started.
			System.exit(-1);
		} else {
			t_file = args[0];
		}
		
		if (! FileUtilities.fileExists(t_file)) {
			Util_Logger.warning(logger, "Input file [" + t_file + "] does not exist");
			return;
		}
		
		ApplicationManager t_instance = ApplicationManager.getInstance();
		t_instance.init(pdrLoader.PROPERTIES_FILE
				,"AppPdrLoaderFile"
				,"7.7.2"
				,"loader"
				,AppPdrLoaderFile.class
				,t_instance.buildStartOptions().startDatabase().startFileSystemManager()
				);
		
		// Configuration must be applied before the loader is constructed and started, because the
		// loader reads it.
		pdrConfigManager.getInstance().configure(ConfigurationManager.getInstance().getProperties());
		pdrLoader t_app = new pdrLoader(1000,1000);
		Thread t_thread = new Thread(t_app);
		t_thread.setDaemon(false);
		t_thread.setName("dispatcher");
		t_thread.start();

		// Registering the loader lets the application manager's shutdown reach it as well as the
		// explicit stop below.
		t_instance.registerWithShutdown(t_app);
		
		// Wait for app to initialise
		while (! t_app.getIsReady()) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				
			}
		}
		
		// The file is queued only after the loader reports ready, so the provider is set up when
		// it receives the file.
		pdrLoaderDataIOManager.getInstance().getProvider().queueLocalFile(t_file);
		
		// Wait for app to process
		while (t_app.hasTasks()) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				
			}
		}
		
		// This will shutdown app
		t_app.stop();
		t_instance.shutdown();
	}

}
