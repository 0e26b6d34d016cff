package au.com.dorrodor.Common.FileSystem.FTP;

/**
 * Lazily created single factory for SFTP connections, initialised on first use through the holder
 * class.
 */
public class fsConnectionFactorySFTP extends fsConnectionFactoryFTPBase
{

    //
    // Singleton design pattern to ensure only a single fsConnectionFactory instance is used by the FileSystem APIs
    //
    private fsConnectionFactorySFTP()
    {
        super("SFTP", FtpConnectionIntEDT_SFTP.class);
    }
    
    private static class SingletonHolder
    {
        private static fsConnectionFactorySFTP instance = new fsConnectionFactorySFTP();
    }

    // return the existing instance, or if this is the first invocation, create it and pass it back
    public static fsConnectionFactorySFTP getInstance()
    {
        return SingletonHolder.instance;
    }
}
