/*
 * Singleton factory that opens database-backed file connections. getConnection looks up the
 * DataSourceDatabaseConfig registered under an id and loads the handler class named in it by
 * reflection. It opens a JDBC Connection through that handler and wraps the connection, the
 * handler and the table and column names in an fsConnectionDatabase. freeConnection disconnects
 * such a connection and discards any error.
 */
package au.com.dorrodor.Common.FileSystem.Database;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

import java.sql.Connection;

public class fsConnectionFactoryDatabase extends fsConnectionFactoryBase
{

    private fsConnectionFactoryDatabase()
    {
        super("DATABASE");
    }

    /**
     * The holder class is initialized only when getInstance first reads it, and the JVM runs class
     * initialization once, so a single instance is created lazily.
     */
    private static class SingletonHolder
    {
        private static fsConnectionFactoryDatabase instance = new fsConnectionFactoryDatabase();
    }

    public static fsConnectionFactoryDatabase getInstance()
    {
        return fsConnectionFactoryDatabase.SingletonHolder.instance;
    }

    @Override
    public fsConnectionInt getConnection(String theId, String theScope) throws Exception
    {
        // The config stored under theId must be a DataSourceDatabaseConfig; any other type makes
        // this cast throw ClassCastException.
        DataSourceDatabaseConfig theConfig = (DataSourceDatabaseConfig) getConfig(theId);
        DatabaseConfig dbconfig = theConfig.DatabaseConfig;

        String appName = ApplicationManager.getInstance().getAppName();
        String appVersion = ApplicationManager.getInstance().getAppVersion();

        DbHandler db = null;
        Connection conn = null;

        Class<?> cls = Class.forName(dbconfig.DbHandler);
        // The named class must implement DbHandler and declare a public (DatabaseConfig, String,
        // String) constructor; otherwise getConstructor throws NoSuchMethodException.
        if (DbHandler.class.isAssignableFrom(cls))
        {
            db = (DbHandler) cls.getConstructor(DatabaseConfig.class, String.class, String.class).newInstance(dbconfig, appName, appVersion);
            conn = db.getConnection();
        }
        else
            throw new Exception("Invalid DB handler class");

        // The handler travels with the connection, so disconnect can later release both through
        // the same object.
        return new fsConnectionDatabase(conn, db, theId, theConfig.SourceTable, theConfig.SourceTableColCreationDate,
                theConfig.SourceTableColFilename, theConfig.SourceTableColFileData,
                theConfig.SourceTableColUpdate, theConfig.SourceTableColSequence,
                theConfig.SourceTableProcessAttemptCount, theConfig.SourceTableMaxProcessAttemptCount, theScope);
    }


    @Override
    public void freeConnection(fsConnectionInt theConnection)
    {
        // Passing a connection of another type, or a failed disconnect, is silently swallowed
        // here, so callers never learn that freeing failed.
        try
        {
            ((fsConnectionDatabase) theConnection).disconnect();
        }
        catch (Exception e)
        {
            // ignore exception
        }
    }
}
