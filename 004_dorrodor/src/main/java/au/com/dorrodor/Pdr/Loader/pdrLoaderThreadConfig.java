/*
 * Holds the settings for one loader thread; XStream reads and writes it with the root element
 * named configuration.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Files.FileMaskSpecification;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("configuration")
public class pdrLoaderThreadConfig
{
    public int Id;
    public String Name;
    public String Description;

    /**
     * The field is transient, so XStream neither writes nor reads the database handler.
     */
    public transient DbHandler Db;

    public FileMaskSpecification FileMaskSpec;
    public String ProcessOrder;
    public int Delay;
    public int FailWaitInterval;
    public boolean DatabaseLoggingEnabled;
    public pdrFileEventInt FileEventHandler;
    public int MaxTransactionBatch;
    public int MaxTransactionSize;
    public String TempDir;
    public String HeartbeatFile;
    public String DefaultDestinationSchema;
    public boolean FileLoadTableCommit;
    public String JavaDateFormat;
}
