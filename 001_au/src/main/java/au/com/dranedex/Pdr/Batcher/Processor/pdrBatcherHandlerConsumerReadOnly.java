/*
 * Uploads files while leaving sources untouched, tracking progress through the shared
 * pdrFileWebManager under a key of data source id, delivery, source directory, file name and
 * modified date. pollSource sorts the listing into a fixed order and, for BACKUP delivery, seeds
 * the manager's default position from the second-newest file. processFileCheck then asks the
 * manager whether each file is eligible, and fileProcessSuccess records each delivered file under
 * the same key. clearDataState empties the manager's cache.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumerReadOnly extends pdrBatcherHandlerBase
{
  public pdrBatcherHandlerConsumerReadOnly( pdrBatcherHandlerConfig theConfig ) throws ApplicationException
  {
    super( theConfig );
  }

  @Override
  protected boolean requiresDestinationDirectoryListing()
  {
    return( false );
  }
  
  @Override
  protected boolean logDirectoryEntry()
  {
    return( true );
  }
  
  /**
   * Returns the directory used as the cache key for the given file.
   */
  private String getSourceDirCacheEntry( fsFileInfo theFile )
  {
    return( theFile.getDirectory() );
  }

  /**
   * The same five values queried here are written by fileProcessSuccess, so a recorded file is
   * looked up with exactly the key it was stored under.
   */
  @Override
  protected boolean processFileCheck( fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget /* unused parameter */ )
  {
    boolean result;
    
    // ask the web file manager whether this file is eligible for processing
    result = pdrFileWebManager.getInstance().processFile( this.getDataSourceId(), this.getDelivery(), getSourceDirCacheEntry( theFile ), theFile.getFilename(), theFile.getModifiedDate() );
    
    return( result );
  }

  /**
   * Sources stay in place and reappear on each poll; whether they are taken again is decided by
   * the web manager's answer in processFileCheck.
   */
  @Override
  protected boolean removeSourceFileAfterProcessing()
  {
    return( false );
  }

  @Override
  protected boolean downloadSourceFile()
  {
    return( true );
  }
  
  @Override
  protected void startPollCycle( String theSourceDir )
  {    
  }
  
  @Override
  protected void startPollCycleDirectory( String theSourceDir )
  {  
  }

  @Override
  protected void preProcessSourceDirList( String theSourceDir, List<fsFileInfo> sourceDirList )
  {    
  }

  @Override
  protected void completePollCycle( String theSourceDir )
  {  
  }
  
  /**
   * Clears the cache of the pdrFileWebManager singleton, the same instance every handler of this
   * class reads and writes.
   */
  @Override
  public void clearDataState()
  {
    pdrFileWebManager.getInstance().clearCache();
  }

  @Override
  protected List<fsFileInfo> pollSource( fsConnectionInt source, String theSourceBaseDir, String theSourceDir ) throws Exception
  {
    List<fsFileInfo> result = super.pollSource( source, theSourceBaseDir, theSourceDir );
    
    // if the source provides a file timestamp then the list is sorted so files are processed from oldest to newest,
    // otherwise it is sorted by filename
    if( source.supportsFileTimestamps() )
    {
      Collections.sort( result, fsFileComparatorManager.getInstance().getComparator( "OLDEST" ) );
    }
    else
    {
      Collections.sort( result, fsFileComparatorManager.getInstance().getComparator( "NAME" ) );
    }
    
    /*
     * For BACKUP delivery reset the default position to the older of the 2 most recent files
     */
    if( this.getDelivery().equalsIgnoreCase( "BACKUP" ) )
    {
      fsFileInfo olderFile = null;
      
      // get the older of the 2 most recent files
      if( result.size() > 1 )
      {
        olderFile = result.get( result.size() - 2 );
      }
      
      if( olderFile != null )
      {
        pdrFileWebManager.getInstance().setDefaultCachePosition( this.getDataSourceId(), this.getDelivery(), getSourceDirCacheEntry( olderFile ), olderFile.getFilename(), olderFile.getModifiedDate() );
      }
    }
    
    return( result );
  }
  
  @Override
  protected void fileProcessSuccess( fsFileInfo theFile )
  {
    // mark that file has been processed
    pdrFileWebManager.getInstance().updateCache( this.getDataSourceId(), this.getDelivery(), getSourceDirCacheEntry( theFile ), theFile.getFilename(), theFile.getModifiedDate() );
    
    // The cache update happens before the inherited success handling.
    super.fileProcessSuccess( theFile );
  }

  @Override
  protected fsProcessStatus processSingleFileAction( fsConnectionInt sourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt destConnection, 
                                                     String theDestinationDir, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget /* unused parameter */, boolean lastTarget )
  {
    fsProcessStatus status = new fsProcessStatus();
    
    if( destConnection.logOperations() )
    {
      Util_Logger.info( logger, "Now putting " + theLocalFile.getFilename() + " to " + theDestinationDir + " in thread " + this.getId() );
    }

    try
    {
      // Overwrite handling and error swallowing match the other consumers: an exception from
      // exists, deleteFile or putFile is logged and the fresh status from above is returned.
      if( this.getConfig().AllowOverwrite )
      {
        if( destConnection.exists( theDestinationDir, theLocalFile.getFilename() ) )
        {
          destConnection.deleteFile( theDestinationDir, theLocalFile.getFilename() );
        }
      }
      
      status = destConnection.putFile( theLocalFile, theDestinationDir, lastTarget, this.getHoldingDir() );
    }
    catch( Exception e )
    {
      Util_Logger.errorNoRaise( logger, "Detected FTP error: " + e.getMessage() + " in thread " + this.getId(), e );
    }
    
    return( status );
  }
  
  private static Logger logger = LoggerFactory.getLogger( pdrBatcherHandlerConsumerReadOnly.class );
}
