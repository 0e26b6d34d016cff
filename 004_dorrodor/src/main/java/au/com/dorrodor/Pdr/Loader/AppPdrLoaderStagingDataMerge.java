/*
 * Runs one batch merge of staging data as a standalone command. It starts the database and
 * configures both the pdr settings and the SQL builder factory from the same properties. It then
 * reloads the configuration cache over a borrowed connection, which is released in finally even if
 * the reload fails. An optional first argument becomes the processor's pattern filter before
 * execute runs once.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderSQLBuilderFactory;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderSQLSnowflakeBatchMerge;

import java.sql.Connection;

public class AppPdrLoaderStagingDataMerge {

	
	public static void main(String[] args) throws Exception {

		ApplicationManager t_instance = ApplicationManager.getInstance();
		t_instance.init(pdrLoader.PROPERTIES_FILE
				,"AppPdrLoaderStagingDataMerge"
				,"7.7.2"
				,"loader"
				,AppPdrLoaderStagingDataMerge.class
				,t_instance.buildStartOptions().startDatabase()
				);
		
		pdrConfigManager.getInstance().configure(ConfigurationManager.getInstance().getProperties());
		pdrLoaderSQLBuilderFactory.getInstance().configure(ConfigurationManager.getInstance().getProperties());
		
		Connection t_conn = null;
		try {
			t_conn = DbManager.getDbConnection();
			// The cache is reloaded before the merge processor is created, so the merge works from
			// the configuration currently in the database.
			pdrConfigManager.getInstance().reloadCache(t_conn, false);
		} finally {
			DbManager.freeDbConnection(t_conn);
		}
		
		pdrLoaderSQLSnowflakeBatchMerge t_processor = new pdrLoaderSQLSnowflakeBatchMerge();
		if (args != null && args.length > 0) {
			// Any arguments after the first are ignored.
			t_processor.setPatternFilter(args[0]);
		}
		t_processor.execute(null);
		
		t_instance.shutdown();
	}

}
