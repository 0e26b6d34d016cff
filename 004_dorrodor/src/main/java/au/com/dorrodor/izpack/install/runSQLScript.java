/*
 * Runs a SQL script file against a database reached through a handler class chosen by name. The
 * script can be skipped when a given table already exists. run maps the positional arguments onto
 * runScript, which gets a handler from testDatabaseConnection.getHandler, feeds the file to a
 * DbScriptRunner and closes the connection in its finally block. Any failure becomes a logged
 * message and an error dialog.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbScriptRunner;
import au.com.dorrodor.Common.Java.Util;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.io.FileReader;
import java.sql.Connection;
import java.util.logging.Logger;

/**
 * Arguments 0-7 are connection details and the script path; optional 8 and 9 override the
 * full-line delimiter and the statement delimiter; optional 10 names a table, where it exists the
 * script is skipped (as AppDatabaseUpgrade -n).
 */
public class runSQLScript {
	private static final Logger logger = Logger.getLogger(runSQLScript.class.getName());

	/**
	 * Returns true both when the script ran and when it was skipped; any failure is thrown rather
	 * than returned as false.
	 */
	private boolean runScript(String dbServer, String dbName, String dbInstance, String dbPort, String dbUser, String dbPassword,
		String dbConfigHandler, String scriptFile, String newFullLineDelimiter, String newDelimiter, String notExists) throws Exception {
		
		boolean succeeded = false;
		Connection connection = null;
		try {
			DbHandler dbHandler = testDatabaseConnection.getHandler(dbServer, dbName, dbConfigHandler);
			connection = dbHandler.getConnection(dbInstance, dbPort, dbUser, dbPassword);
			// A blank table name turns off the existence check, so the script runs.
			if (!Util.isBlank(notExists) && dbHandler.checkTableExists(connection, null, notExists)) {
				logger.info("Table " + notExists + " exists, skipping SQL script " + scriptFile);
				return true;
			}
			DbScriptRunner runner = new DbScriptRunner(connection, false, true);
			// Blank delimiter arguments leave the runner's own delimiters in place.
			if (!Util.isBlank(newFullLineDelimiter)) {
				runner.setFullLineDelimiter(newFullLineDelimiter);
			}
			if (!Util.isBlank(newDelimiter)) {
				runner.setDelimiter(newDelimiter);
			}
			try (FileReader reader = new FileReader(scriptFile)) {
				runner.runScript(reader);
			}
			
			succeeded = true;
		} catch (Exception exception) {
			// The rollback's own errors are ignored, including a null connection when connecting
			// failed, so the original exception still reaches run.
			try { connection.rollback(); } catch (Exception e) { }
			exception.printStackTrace();
			throw exception;
		}
		finally {
			// This also runs after the early return for an existing table, so the connection is
			// closed on that path as well.
			try { if (connection!=null) connection.close(); } catch (Exception e) { }
		}
		
		return succeeded;
	}

	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		UIProcessHandlerWithLogging uHandler = new UIProcessHandlerWithLogging(handler, logger);
		boolean succeeded = false;

		try {
			
			String dbServer = args[0], dbName = args[1], dbInstance = args[2], dbPort = args[3], dbUser = args[4], dbPassword = args[5],
				dbConfigHandler = args[6], scriptFile = args[7];
			String newFullLineDelimiter = null, newDelimiter = null;
			if (args.length > 8) {
				newFullLineDelimiter = args[8];
				if (args.length > 9) {
					newDelimiter = args[9];
				}
			}
			
			succeeded = runScript(dbServer, dbName, dbInstance, dbPort, dbUser, dbPassword, dbConfigHandler, scriptFile, newFullLineDelimiter, newDelimiter,
				args.length > 10 ? args[10] : null);
			
			if (succeeded) {
				uHandler.logOutput("Run SQL script " + scriptFile);
			}
		} catch (Exception exception) {
			uHandler.logOutput("Error running SQL script: " + exception.getMessage(), exception);
		}
		
		if (!succeeded) {
			// Any exception leaves succeeded false, so the user sees this generic dialog while the
			// detail goes to the log.
			uHandler.emitError("Database script error", "Error running database script, please check script contents");
		}
		
		return succeeded;
	}
}
