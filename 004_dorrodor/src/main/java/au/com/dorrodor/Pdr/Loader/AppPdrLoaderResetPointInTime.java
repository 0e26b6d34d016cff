/*
 * Command-line tool that resets the reconciliation point in time for one market. It starts the
 * application manager with the database only and requires exactly two arguments: a market id and a
 * time in dd/MM/yyyy HH:mm:ss form. After the pdr configuration is loaded, the reset is handed to
 * pdrManifestThread.resetReconciliationPointInTime, and the application then shuts down.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrManifestThread;

import java.util.Date;

public class AppPdrLoaderResetPointInTime {
    public static void main(String[] args) throws Exception {
		ApplicationManager t_instance = ApplicationManager.getInstance();
		t_instance.init(pdrLoader.PROPERTIES_FILE
					   ,"AppPdrLoaderResetPointInTime"
					   ,"7.7.2"
					   ,"loader"
					   ,AppPdrLoaderResetPointInTime.class
					   ,t_instance.buildStartOptions().startDatabase()
					   );
		
		String t_marketId = null;
		Date t_pointInTime = null;
		
		if (args == null) {
		   throw new Exception("Missing arguments:    MarketId   Point_in_time (dd/MM/yyyy HH:mm:ss)");
		}
		else {
		   if (args.length == 2) {
			   t_marketId = args[0];
			   // For example, "01/02/2020 13:05:00" is parsed with day first and a 24-hour clock.
			   t_pointInTime = Util.strToDate(args[1],"dd/MM/yyyy HH:mm:ss");
		   }
		   else {
			   throw new Exception("Invalid arguments:    MarketId   Point_in_time (dd/MM/yyyy HH:mm:ss)");
		   }
		}

		pdrConfigManager.getInstance().configure(ConfigurationManager.getInstance().getProperties());
		// The manifest thread object is only used for this one method call and is never started as
		// a thread.
		pdrManifestThread t_threadMan = new pdrManifestThread();

		t_threadMan.resetReconciliationPointInTime(t_marketId, t_pointInTime);

		t_instance.shutdown();
	}

}
