package au.com.dorrodor.Common.FileSystem.IDX;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

/**
 * Process-wide singleton factory for the "IDX" protocol.
 */
public class fsConnectionFactoryIDX extends fsConnectionFactoryBase
{
    private fsConnectionFactoryIDX()
    {
        super("IDX");
    }


   /**
    * Code responsible for lazy instantiation.
    */
    private static class SingletonHolder
    {
        /**
         * The holder class is loaded only on the first getInstance call, which gives lazy,
         * thread-safe creation.
         */
        private static fsConnectionFactoryIDX instance = new fsConnectionFactoryIDX();
    }


    /**
     * Get an instance of the AEMO Integrated Data Exchange connection factory.  
     *
     * @return     A reference to the AEMO Integrated Data Exchange connection factory.
     */
    public static fsConnectionFactoryIDX getInstance()
    {
        return SingletonHolder.instance;
    }


    /*
     * Get connection to the AEMO Integrated Data Exchange over IDX.
     */
    @Override
    public fsConnectionInt getConnection(String theId, String theScope) throws Exception
    {
        // The cast assumes the id is registered under the IDX protocol; a null config fails with a
        // NullPointerException on the next line.
        DataSourceIDXConfig config = (DataSourceIDXConfig) getConfig(theId);

        // The Integer and Boolean fields are unboxed here, so they rely on setDefaultValues having
        // run.
        fsConnectionIDX connection = new fsConnectionIDX(theId, config.BaseURL, config.getProxy(), config.TimeoutConnectionSecs, config.TimeoutTransferSecs, config.FilenameMask, config.UseDefaultSSLContext, config.FlowControlURL, config.FlowControlHeaderValues, theScope);
        
        // The auth provider is scoped to the same base URL and scope as the connection.
        connection.setAuthProvider(getWebAuthProvider(config, config.BaseURL, theScope));

        return(connection);
    }

} // fsConnectionFactoryIDX
