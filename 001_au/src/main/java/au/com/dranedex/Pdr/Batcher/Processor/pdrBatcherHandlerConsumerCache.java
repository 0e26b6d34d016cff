/*
 * Uploads files like the plain consumer but leaves sources in place and uses the shared
 * pdrFileCacheManager to remember which files were handled. pollSource lists the source, records
 * the data source id and directory in instance fields, and filters the listing through the cache
 * manager; fileProcessSuccess later writes each finished file to the cache under those same
 * recorded values. processFileCheck asks the cache manager again, keyed by this handler's data
 * source id and the file's own directory. fileProcessSuccess therefore depends on pollSource
 * having run first for the directory being processed.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumerCache extends pdrBatcherHandlerBase
{
  public pdrBatcherHandlerConsumerCache( pdrBatcherHandlerConfig theConfig ) throws ApplicationException
  {
    super( theConfig );
    
    FileMaskSpec = theConfig.FileMaskSpec;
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
   * Returns the cache manager's answer for this file unchanged; the destination listing and
   * first-target flag play no part.
   */
  @Override
  protected boolean processFileCheck( fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget /* unused parameter */ )
  {
    // check if this file has been processed
    return( pdrFileCacheManager.getInstance().processFileCheck( this.getDataSourceId(), theFile.getDirectory(), theFile ) );
  }

  /**
   * Sources are not removed, so later polls list them again and each one passes through the cache
   * lookups in pollSource and processFileCheck.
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

  @Override
  protected List<fsFileInfo> pollSource( fsConnectionInt source, String theSourceBaseDir, String theSourceDir ) throws Exception
  {
    // get list of all files
    List<fsFileInfo> result = super.pollSource( source, theSourceBaseDir, theSourceDir );
    
    // store the currently processed source and file directory in this instance for
    // when we change file state to processed
    CurrentSource    = source.getDataSourceId();
    CurrentDirectory = theSourceDir;
    
    // filter all currently processed files from the list
    return( pdrFileCacheManager.getInstance().processDirectoryList( CurrentSource, CurrentDirectory, result, super.getConfig().FileMaskSpec ) );
  }
  
  @Override
  protected void fileProcessSuccess( fsFileInfo theFile )
  {
    // mark that file has been processed
    pdrFileCacheManager.getInstance().processedFile( CurrentSource, CurrentDirectory, theFile );
    
    // The file is written to the cache before the inherited success handling runs.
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
      // Same delete-then-put step as the plain consumer: an existing same-named destination file
      // is removed only when AllowOverwrite is set, and any exception leaves the fresh status to
      // be returned.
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
  
  private static Logger logger = LoggerFactory.getLogger( pdrBatcherHandlerConsumerCache.class );
  
  /**
   * Overwritten on every pollSource call, so they always describe the most recent poll;
   * fileProcessSuccess reads them, not the file's own directory.
   */
  private String                CurrentSource;
  private String                CurrentDirectory;
  private FileMaskSpecification FileMaskSpec;
}
