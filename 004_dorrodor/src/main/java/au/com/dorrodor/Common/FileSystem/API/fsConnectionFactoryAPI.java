package au.com.dorrodor.Common.FileSystem.API;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

/**
 * This factory implements a singleton that can be used to create File System
 * connections for APIs.
 *
 */
public class fsConnectionFactoryAPI extends fsConnectionFactoryBase
{
    // ///////////////////////////////////////////////////////////////////////////
    // //// SINGLETON STUFF //////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    private fsConnectionFactoryAPI()
    {
        super("API");
    }

    /**
     * SingletonHolder is loaded on the first execution of Singleton.getInstance()
     * or the first access to SingletonHolder.instance, not before.
     *
     * This solution is thread-safe without requiring special language constructs
     * (i.e. volatile or synchronized).
     */
    private static class SingletonHolder
    {
        /**
         * Created once on first getInstance() call, guarded by JVM class initialisation.
         */
        private static fsConnectionFactoryAPI instance = new fsConnectionFactoryAPI();
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static fsConnectionFactoryAPI getInstance()
    {
        return SingletonHolder.instance;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // //// METHODS ///////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    /**
     * This method constructs a connection based on the passed parameter.
     * 
     * @param theId The ID of the connection as it appears in the configuration file
     * @param theScope The scope in which this connection is created
     * @return The connection that has been constructed
     * @throws java.lang.Exception
     */
    @Override
    public fsConnectionInt getConnection(String theId, String theScope) throws Exception
    {
        // The cast fails if the id refers to config of another protocol.
        DataSourceAPIConfig c = (DataSourceAPIConfig) getConfig(theId);
        // The Integer and Boolean config fields are unboxed here; they rely on setDefaultValues
        // having run, or this throws on null.
        fsConnectionAPI r = new fsConnectionAPI(theId, c.BaseURL, c.getProxy(), c.TimeoutConnectionSecs, c.TimeoutTransferSecs, c.UseDefaultSSLContext, c.FilenameMask, theScope);
        // The auth provider is resolved per connection for the base URL and scope.
        r.setAuthProvider(getWebAuthProvider(c, c.BaseURL, theScope));
        return r;
    }

}
