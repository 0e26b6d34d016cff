package au.com.dorrodor.Common.FileSystem.FTP;

/**
 * Lazily created single factory for FTPS connections, initialised on first use through the holder
 * class.
 */
public class fsConnectionFactoryFTPS extends fsConnectionFactoryFTPBase
{

    //
    // Singleton design pattern to ensure only a single fsConnectionFactory instance is used by the FileSystem APIs
    //
    private fsConnectionFactoryFTPS()
    {
        super("FTPS", FtpConnectionIntEDT_FTPS.class);
    }
    
    private static class SingletonHolder
    {
        private static fsConnectionFactoryFTPS instance = new fsConnectionFactoryFTPS();
    }

    // return the existing instance, or if this is the first invocation, create it and pass it back
    public static fsConnectionFactoryFTPS getInstance()
    {
        return SingletonHolder.instance;
    }
    
}
