/*
 * Holds load settings as plain public fields that each loader receives through configure; some
 * loaders overwrite JavaDateFormat afterwards.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

public class pdrLoaderFileDataLoadConfig
{

   public int ThreadId;

   public String TempDir;

   public boolean DatabaseLoggingEnabled;
   public int MaxTransactionBatch;
   public int MaxTransactionSize;

   public String JavaDateFormat;

   public boolean FileLoadTableCommit;

}
