/*
 * Checks that a database can be reached with the given credentials by opening one connection and
 * closing it. The handler class is loaded by its fully qualified name and built through
 * reflection, and getHandler is also used by runSQLScript. run passes args[0] to args[6] in order
 * as server, database name, instance, port, user, password and handler class. It logs a success,
 * or shows an error dialog when no connection was made.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbHandler;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class testDatabaseConnection {
	private static final Logger logger = Logger.getLogger(testDatabaseConnection.class.getName());

	/**
	 * The named class must be a DbHandler with a public constructor taking DatabaseConfig, String
	 * and String; it gets a new DatabaseConfig plus the server and database names. A missing class
	 * or constructor surfaces as the reflection exception.
	 */
	protected static DbHandler getHandler(String dbServer, String dbName, String dbConfigHandler) throws Exception {
		@SuppressWarnings("unchecked")
		Class<DbHandler> dbHandlerType = (Class<DbHandler>) Class.forName(dbConfigHandler);

		Constructor<?> constructor = dbHandlerType.getConstructor(DatabaseConfig.class, String.class, String.class);
		return (DbHandler) constructor.newInstance(new DatabaseConfig(), dbServer, dbName);
	}

	protected static Connection getConnection(String dbServer, String dbName, String dbInstance, String dbPort, String dbUser, String dbPassword, String dbConfigHandler) throws Exception {
		return getHandler(dbServer, dbName, dbConfigHandler).getConnection(dbInstance, dbPort, dbUser, dbPassword);
	}

	/**
	 * Returns true only if getConnection returns without throwing; its exceptions reach run after
	 * the close attempt, whose own errors, including a null connection, are ignored.
	 */
	private boolean doCheck(String dbServer, String dbName, String dbInstance, String dbPort, String dbUser, String dbPassword,
		String dbConfigHandler) throws Exception {
		
		boolean connected = false;
		Connection connection = null;
		try {
			connection = getConnection(dbServer, dbName, dbInstance, dbPort, dbUser, dbPassword, dbConfigHandler);
			connected = true;
			
			logger.log(Level.INFO, "Successfully connected to database");
		} finally {
			try { connection.close(); } catch ( Exception allHell ) { }
		}
		return connected;
	}

	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		UIProcessHandlerWithLogging uHandler = new UIProcessHandlerWithLogging(handler, logger);
		boolean connected = false;
		
		try {
			connected = doCheck(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
			
			if (connected) {
				uHandler.logOutput("Confirmed database connection");
			}
		} catch (Exception exception) {
			uHandler.logOutput("Error checking database connection: " + exception.getMessage(), exception);
		}
		
		if (!connected) {
			uHandler.emitError("Database server connection error", "Unable to connect database server, please check credentials");
		}
		
		return connected;
	}
}
