package au.com.dorrodor.Common.FileSystem.GraphQL;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection factory for GraphQL connections
 */
public class fsConnectionFactoryGraphQL extends fsConnectionFactoryBase
{
    /**
     * Static Logger object
     */
    private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryGraphQL.class);

    /**
     * Private constructor for the singleton factory
     */
    private fsConnectionFactoryGraphQL()
    {
        super("GRAPHQL");
    }

    /**
     * Static class to implement the Singleton pattern
     */
    private static class SingletonHolder {
        /**
         * The holder class is loaded on first use of getInstance, which gives lazy, thread-safe
         * creation through JVM class initialisation without explicit locking.
         */
        private static fsConnectionFactoryGraphQL instance = new fsConnectionFactoryGraphQL();
    }

    /**
     * Get the singleton instance for this connection factory
     *
     * @return Singleton instance of the connection factory
     */
    public static fsConnectionFactoryGraphQL getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Return a connection to the GrpahQL data source with
     * the given ID.
     *
     * @param theId Name of the GraphQL data source
     * @param theScope      String representing the scope of the directory to use
     * @return GraphQL connection
     */
    public fsConnectionGraphQL getConnectionInternal(String theId, String theScope)
    {
        // The cast assumes every config registered under this factory is a
        // DataSourceGraphQLConfig; any other type throws ClassCastException.
        DataSourceGraphQLConfig config = (DataSourceGraphQLConfig) getConfig(theId);

        return new fsConnectionGraphQL(theId,
                config.BaseURL,
                config.getProxy(),
                config.TimeoutConnectionSecs,
                config.TimeoutTransferSecs,
                theScope);
    }

    /**
     * Return a connection to the GraphQL data source with the given ID.
     *
     * @param theId         Name of the data source
     * @param theScope      String representing the scope of the directory to use
     * @return File system connection
     */
    public fsConnectionInt getConnection(String theId, final String theScope) {

        // Generate a connection
        final fsConnectionGraphQL connectionInternal = getConnectionInternal(theId, theScope);

        // Discover the objects available on the connection
        // This will cache the result, speeding up the subsequent initial discovery
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            // Discovery runs on a new single-thread executor per call and the connection is
            // returned before it finishes. The executor is shut down after submission so its thread
            // ends when the task completes, and exceptions inside
            // the task are held by the unread Future rather than logged.
            fsGraphQLDataManager manager = fsGraphQLDataManager.getInstance();
            manager.discoverAvailableObjects(theId, connectionInternal);
        });
        executor.shutdown();

        // Return the connection to the caller
        return connectionInternal;
    }

    @Override
    public void start() {

        // If priming throws, the error is logged and setIsRunning(true) is skipped, so the factory
        // stays not running.
        try {
            primeGraphQLDataManager();
            setIsRunning(true);
        }
        catch (Exception e) {
            Util_Logger.errorNoRaise(logger,
                    e,
                    "Error priming GraphQL Data Manager: " + e.getMessage());
        }
    }

    /**
     * Configure the GraphQL data manager for this application. Discovery of
     * GraphQL objects can be lengthy, so this will prime the data manager
     * to avoid discovery from multiple concurrent threads.
     *
     * @throws ApplicationException Throws exception on error
     */
    private void primeGraphQLDataManager() throws ApplicationException {

        // Prime the data manager
        fsGraphQLDataManager manager = fsGraphQLDataManager.getInstance();
        // Each source is configured in the manager before discovery, since discovery reads that
        // configuration. Runs on the calling thread, so start blocks until every source is
        // discovered.
        for (DataSourceConfigBase config1 : getConfig()) {
            DataSourceGraphQLConfig config = (DataSourceGraphQLConfig) config1;
            manager.configure(config);

            // Generate a connection
            fsConnectionGraphQL connectionInternal = getConnectionInternal(config.Name, null);

            // Discover the objects available on the connection
            // This will cache the result, speeding up the subsequent initial discovery
            manager.discoverAvailableObjects(config.Name, connectionInternal);
        }
    }
}
