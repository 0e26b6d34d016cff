/*
 * Quartz job that runs one cycle of a registered batcher handler. It reads ID and NAME from the
 * job data map and takes a LockManager task named THREAD_<id>. A trigger that fires while the
 * previous run still holds that task is skipped. Once it holds the task, it looks up the handler,
 * runs executeCycle and releases the task. On any exception it releases the task only if this run
 * took it, sleeps the fail wait interval, and rethrows to Quartz.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerJob implements Job {
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerJob.class);
	
	public void execute(JobExecutionContext theContext) throws JobExecutionException {
		String taskId;
		
		LockManager lockManager = LockManager.getInstance();

		// This default holds when the failure happens before a handler is found, for example a
		// missing ID or an id that getHandler rejects.
		int sleepMillis = 60000; // 1 minute;
		boolean addedTask = false;
		taskId = null;
		try {
			JobDataMap data = theContext.getJobDetail().getJobDataMap();
			int id = data.getInt("ID");
			String name = data.getString("NAME");

			taskId = "THREAD_" + id;
			addedTask = lockManager.addTask(taskId);
			if (addedTask) {
				Util_Logger.info(logger, "Detected quartz job for thread " + name);
				// Get the handlerId
				pdrBatcherHandlerInt handler = pdrBatcherHandlerManager.getInstance().getHandler(id);
				if (handler != null) {
					sleepMillis = handler.getFailWaitInterval();

					// Handler exists. Execute it
					handler.executeCycle();
					
					Util_Logger.info(logger, "Completed quartz job for thread " + name);
				}

				// The success path releases the task here; the catch block releases it on failure.
				lockManager.deleteTask(taskId);
			} else {
				Util_Logger.info(logger, "Skipping scheduled execution of batcher thread " + id + " as previous job is still in progress");
			}
		} catch (Exception e) {
			Util_Logger.warning(logger, e, "Detected error: " + e.getMessage());
			// The task is released only when this run added it, so a failure cannot free a lock
			// held by another run of the same thread.
			if (addedTask) {
				lockManager.deleteTask(taskId);
			}

			// Sleep for the fail wait interval for the thread
			try {
				// The sleep blocks this Quartz worker thread, which spaces out retries of a
				// failing handler.
				Thread.sleep(sleepMillis);
			} catch (Exception e2) {
			}
			
			// The true flag asks Quartz to refire the job immediately, and that refire happens
			// after the sleep above.
			throw new JobExecutionException(e, true);
		}
	}
}
