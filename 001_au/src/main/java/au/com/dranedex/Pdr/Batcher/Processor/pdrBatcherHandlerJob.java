/*
 * Runs one cycle of a registered batcher handler per Quartz firing. The handler id and name come
 * from the job data map, and a LockManager task named after the id stops overlapping runs of the
 * same handler. Any failure is delayed by the handler's fail wait interval before being rethrown
 * for Quartz to re-fire.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pdr specific quartz job
 */
public class pdrBatcherHandlerJob implements Job
{
  @Override
  public void execute( JobExecutionContext theContext ) throws JobExecutionException
  {
    JobDataMap          dataMap;
    // Stays at 60000 ms if the failure comes before the handler is found.
    int                 sleepTime    = 60000;  // default sleep time is 1 minute
    int                 processorId;
    String              processorName;
    String              taskName     = null;
    boolean             taskCreated  = false;
    LockManager         lockManager  = null;
    
    lockManager = LockManager.getInstance();

    try
    {
      dataMap       = theContext.getJobDetail().getJobDataMap();
      processorId   = dataMap.getInt( "ID" );
      processorName = dataMap.getString( "NAME" );
      taskName      = "THREAD_" + processorId;

      // A false result means the task name is already held, so this firing is skipped rather than
      // queued.
      taskCreated = lockManager.addTask( taskName );

      if( taskCreated )
      {
        Util_Logger.info( logger, "Detected quartz job for thread " + processorName );

        pdrBatcherHandlerInt processor = pdrBatcherHandlerManager.getInstance().getHandler( processorId );
  
        if( processor != null )
        {
          // use the processor's fail wait interval as the sleep time if the cycle fails
          sleepTime = processor.getFailWaitInterval();
          
          processor.executeCycle();
          Util_Logger.info( logger, "Completed quartz job for thread " + processorName );
        }

        lockManager.deleteTask( taskName );
      }
      else
      {
        Util_Logger.info( logger, "Skipping scheduled execution of batcher thread " + processorId + " as previous job is still in progress" );
      }
    }
    catch( Exception e )
    {
      // log warning and re-throw the error after a fixed interval with the re-fire flag set
      Util_Logger.warning( logger, "Detected error: " + e.getMessage(), e );
   
      // Only the run that took the lock frees it, so a run that never acquired it cannot release
      // one still in use.
      if( taskCreated )
      {
        lockManager.deleteTask( taskName );
      }
      
      try
      {
        // Interrupts during the wait are ignored; the re-fire flag then asks Quartz to run the job
        // again immediately.
        Thread.sleep( sleepTime );
      }
      catch( Exception s )
      {        
      }
      
      throw new JobExecutionException( e, true );
    }
  }

  private static Logger logger = LoggerFactory.getLogger( pdrBatcherHandlerJob.class );
}
