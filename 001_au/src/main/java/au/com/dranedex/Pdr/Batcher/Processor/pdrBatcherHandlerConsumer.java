/*
 * Uploads each file the poll has copied locally to the destination connection, optionally deleting
 * a same-named file there first. Every listed file is accepted, no destination listing is
 * requested, and the handler answers true to both downloading the source file and removing it
 * after processing. The poll-cycle hooks keep no state and are empty, so the only work per file
 * happens in processSingleFileAction.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumer extends pdrBatcherHandlerBase
{
  public pdrBatcherHandlerConsumer( pdrBatcherHandlerConfig theConfig ) throws ApplicationException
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
   * Accepts every file; the destination listing and the first-target flag are ignored.
   */
  @Override
  protected boolean processFileCheck( fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget /* unused parameter */ )
  {
    return( true );
  }

  @Override
  protected boolean removeSourceFileAfterProcessing()
  {
    return( true );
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
  protected fsProcessStatus processSingleFileAction( fsConnectionInt sourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt destConnection, 
                                                     String theDestinationDir, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget /* unused parameter */, boolean lastTarget )
  {
    // This fresh status is returned unchanged if exists, deleteFile or putFile throws, since the
    // exception is logged and swallowed below.
    fsProcessStatus status = new fsProcessStatus();
    
    if( destConnection.logOperations() )
    {
      Util_Logger.info( logger, "Now putting " + theLocalFile.getFilename() + " to " + theDestinationDir + " in thread " + this.getId() );
    }

    try
    {
      // With AllowOverwrite set, a file of the same name at the destination is deleted before the
      // put; without it, putFile meets whatever is already there.
      if( this.getConfig().AllowOverwrite )
      {
        if( destConnection.exists( theDestinationDir, theLocalFile.getFilename() ) )
        {
          destConnection.deleteFile( theDestinationDir, theLocalFile.getFilename() );
        }
      }
      
      // lastTarget and the holding directory are passed straight through to putFile.
      status = destConnection.putFile( theLocalFile, theDestinationDir, lastTarget, this.getHoldingDir() );
    }
    catch( Exception e )
    {
      Util_Logger.errorNoRaise( logger, "Detected FTP error: " + e.getMessage() + " in thread " + this.getId(), e );
    }
    
    return( status );
  }
  
  private static Logger logger = LoggerFactory.getLogger( pdrBatcherHandlerConsumer.class );
}
