/*
 * Command-line tool that writes a configuration support dump file. It starts the database and file
 * system manager, then configures the pdr and data IO settings. A pdrSubscriptionThread object
 * generates the file on one connection, that connection is committed, and the file name is logged.
 * A failure is logged instead of being thrown, so shutdown still runs.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrSubscriptionThread;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderSupportDump {
    private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderSupportDump.class);
    
    public static void main(String[] args) throws Exception {
		
		ApplicationManager t_instance = ApplicationManager.getInstance();
		t_instance.init(pdrLoader.PROPERTIES_FILE
					   ,"AppPdrLoaderSupportDump"
					   ,"7.7.2"
					   ,"loader"
					   ,AppPdrLoaderSupportDump.class
					   ,t_instance.buildStartOptions().startDatabase().startFileSystemManager()
					   );
		
		// The dump depth defaults to 7 and can be overridden by the first argument.
		int t_dumpDepth = 7;
		String t_outputDirectory = "."; // Implicit default is current directory
		// Only an integer first argument is used. "3" gives depth 3, while "abc" is ignored and
		// the depth stays 7.
		if (args != null && args.length > 0 && Util.isInteger(args[0])) {
			t_dumpDepth = Integer.parseInt(args[0]);
		}
		
		pdrConfigManager.getInstance().configure(ConfigurationManager.getInstance().getProperties());
		pdrLoaderDataIOManager.getInstance().configure(ConfigurationManager.getInstance().getProperties());
		Connection t_conn = null;
		try {
			t_conn = DbManager.getDbConnection();
			
			pdrSubscriptionThread t_thread = new pdrSubscriptionThread();
			// The dump is generated with id -1, the current TimeManager date and depth, and it is
			// written under the current working directory.
			String t_file = t_thread.generateConfigurationDumpFile(-1L, TimeManager.getCurrDate(), t_conn,  t_dumpDepth,  t_outputDirectory);
			// The commit happens only after generation succeeds, so any database writes made
			// during generation are kept.
			t_conn.commit();
			Util_Logger.info(logger, "Generated support dump file " + t_file);
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error generating support dump file:" + e.getMessage());
		} finally {
			DbManager.freeDbConnection(t_conn);
		}
		
		t_instance.shutdown();
	}

}
