/*
 * Deletes source files whose last-modified time is older than a retention window, without
 * downloading or uploading anything. Each poll cycle computes the cutoff and clears a counter.
 * processFileCheck selects files older than the cutoff and counts them, processSingleFileAction
 * just reports success, and the handler answers true to removing the source after processing.
 * completePollCycle logs the count and clears it.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerPurge extends pdrBatcherHandlerBase
{
  public pdrBatcherHandlerPurge( pdrBatcherHandlerConfig theConfig ) throws ApplicationException
  {
    super( theConfig );
    
    // Fixed for the handler's life; a value of zero or less means itsPurgeBeforeDate is never set,
    // so processFileCheck selects no files.
    itsRetentionTimeMins = theConfig.RetentionTimeMins;
  }

  @Override
  protected boolean requiresDestinationDirectoryListing()
  {
    return( false );
  }
  
  @Override
  protected boolean logDirectoryEntry()
  {
    return( false );
  }

  @Override
  protected boolean removeSourceFileAfterProcessing()
  {
    return( true );
  }

  /**
   * No local copy is fetched, and processSingleFileAction never reads theLocalFile.
   */
  @Override
  protected boolean downloadSourceFile()
  {
    return( false );
  }
  
  @Override
  protected void startPollCycle( String theSourceDir  /* unused parameter */)
  {
    // reset the purge count
    itsRemovedFileCount = 0;

    // calculate the purge before date
    if( itsRetentionTimeMins > 0 )
    {
      // Example: 1440 minutes puts the cutoff exactly 24 hours before the cycle starts, so a file
      // modified 25 hours earlier is selected and one modified 23 hours earlier is not.
      itsPurgeBeforeDate  = Util.dateOffset( new Date(), -itsRetentionTimeMins, Calendar.MINUTE );
    }
    else
    {
      Util_Logger.warning( logger, "Retention time is not defined for purging thread " + this.getId() );
    }
  }
  
  @Override
  protected void startPollCycleDirectory( String theSourceDir )
  {  
  }

  @Override
  protected void preProcessSourceDirList( String theSourceDir, List<fsFileInfo> sourceDirList /* unused parameter */ )
  {    
  }

  @Override
  protected void completePollCycle( String theSourceDir )
  {    
    // log if required
    if( itsRemovedFileCount > 0 )
    {
      Util_Logger.info( logger, "Purged " + itsRemovedFileCount + " files from directory " + theSourceDir + " with last modified date < " + Util.dateToStr( itsPurgeBeforeDate, "dd-MM-yyyy HH:mm:ss" ) );
      // Clearing after the log stops a second completePollCycle before the next startPollCycle
      // from reporting the same files again.
      itsRemovedFileCount = 0;
    }
  }
  
  @Override
  protected boolean processFileCheck( fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing  /* unused parameters */, boolean firstTarget  /* unused parameters */ )
  {
    boolean result = false;
    
    if( ( itsPurgeBeforeDate != null ) && ( theFile != null ) )
    {
      // before is strict, so a file modified exactly at the cutoff is kept.
      if( theFile.getModifiedDate().before( itsPurgeBeforeDate ) )
      {
        result = true;
        // Counted when the check passes, before any removal is attempted.
        itsRemovedFileCount++;
      }
    }
    
    return( result );
  }

  @Override
  protected fsProcessStatus processSingleFileAction( fsConnectionInt sourceConnection, 
                                                     fsFileInfo      theSourceFile, 
                                                     fsFileInfo      theLocalFile, 
                                                     String          theSourceDir   /* unused parameter */,
                                                     fsConnectionInt destConnection /* unused parameter */, 
                                                     String          theDestinationDir /* unused parameter */, 
                                                     Map<String, fsFileInfo> theDestDirListing /* unused parameter */, 
                                                     boolean firstTarget            /* unused parameter */, 
                                                     boolean lastTarget             /* unused parameter */ )
  {
    fsProcessStatus status = new fsProcessStatus();
    // This method deletes nothing itself; it only returns a success status.
    status.setProcessSuccess();
    
    return( status );
  }
  
  private static Logger logger = LoggerFactory.getLogger( pdrBatcherHandlerPurge.class );
  
  private int     itsRetentionTimeMins;
  private int     itsRemovedFileCount;
  private Date    itsPurgeBeforeDate;
}
