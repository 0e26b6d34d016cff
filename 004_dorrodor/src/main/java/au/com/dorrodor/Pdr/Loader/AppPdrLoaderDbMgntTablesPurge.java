/*
 * Runs one database purge for the loader through pdrLoaderDbPurgeThread. main needs exactly one
 * argument, the number of days to keep online, and loads the loader configuration into
 * pdrConfigManager before calling doPurge.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;

public class AppPdrLoaderDbMgntTablesPurge {
	public static void main(String[] args) throws Exception
    {
	    // Initialize the application
		ApplicationManager ac = ApplicationManager.getInstance();
		ac.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderDbMgntTablesPurge", "7.7.2", "loader", 
				AppPdrLoaderDbMgntTablesPurge.class, ac.buildStartOptions().startDatabase());
		
		int arg=0;
		if (args != null)
		{
			if (args.length==1)
			{
			    // Integer.parseInt throws NumberFormatException for a non-numeric argument, which
			    // ends main.
			    int daysToKeepOnline = Integer.parseInt(args[arg++]);
		 		pdrConfigManager mgr = pdrConfigManager.getInstance();
				// The configuration is loaded before the purge object is built, so it is in place
				// when doPurge runs.
				mgr.configure(ConfigurationManager.getInstance().getProperties());
				

				pdrLoaderDbPurgeThread pt = new pdrLoaderDbPurgeThread(daysToKeepOnline, DbManager.getDbHandler());			
			    // doPurge is called directly, not through start, so shutdown runs only after it
			    // returns.
			    pt.doPurge();
			    ac.shutdown();
				return;
			}
			// Reached for any argument count other than one; the final throw covers a null args
			// array.
			throw new Exception("Invalid arguments:    no_of_days_to_keep_online");
		}
		
		throw new Exception("Missing arguments:    no_of_days_to_keep_online");
    }
}
