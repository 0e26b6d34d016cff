/*
 * Starts the loader application with its database and hands the command-line arguments to
 * AppDatabaseUpgrade.processUpgrade. It then shuts the application down and exits with 0 when
 * processUpgrade returns true and 1 otherwise.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;

public class AppPdrLoaderDatabaseUpgrade extends AppDatabaseUpgrade {
	public static void main(String[] args) throws Exception {
		// Initialize the application
		ApplicationManager ac = ApplicationManager.getInstance();
		ac.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderDatabaseUpgrade", "7.7.2", "loader", 
				AppPdrLoaderDatabaseUpgrade.class, ac.buildStartOptions().startDatabase());
		
		boolean success = AppDatabaseUpgrade.processUpgrade(args);
		
		ac.shutdown();

		System.exit(success?0:1);
	}
}
