package au.com.dorrodor.Common.FileSystem.FTP;

/**
 * Lazily created single factory for plain FTP. It is built on first getInstance via the holder
 * class, which the JVM initialises safely across threads.
 */
public class fsConnectionFactoryFTP extends fsConnectionFactoryFTPBase
{

    //
    // Singleton design pattern to ensure only a single fsConnectionFactory instance is used by the FileSystem APIs
    //
    private fsConnectionFactoryFTP()
    {
        super("FTP", FtpConnectionIntEDT.class);
    }
    
    private static class SingletonHolder
    {
        private static fsConnectionFactoryFTP instance = new fsConnectionFactoryFTP();
    }

    // return the existing instance, or if this is the first invocation, create it and pass it back
    public static fsConnectionFactoryFTP getInstance()
    {
        return SingletonHolder.instance;
    }
}
