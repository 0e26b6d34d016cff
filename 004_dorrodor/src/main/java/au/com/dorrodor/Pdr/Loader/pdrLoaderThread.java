package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCPU;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderFileDataLoadConfig;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderFileInt;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processing thread of the PDR loader application. This thread processes the loading of data files into the database.
 */
public class pdrLoaderThread implements Runnable, pdrLoaderThreadStatusInt {

   // Static data
   private static Logger                logger                          = LoggerFactory.getLogger(pdrLoaderThread.class);

   public static final String           PRIORITY_BUMPED                 = "PRIORITY_BUMPED";
   public static final String           SUCCESS                         = "SUCCESS";
   public static final String           PROCESSING                      = "PROCESSING";
   public static final String           FAILED                          = "FAILED";
   public static final String           REREQUEST                       = "RE-REQUEST";
   public static final String           REREQUESTED                     = "RE-REQUESTED";
   public static final String           PROCESS_ORDER_NEWEST            = "NEWEST";
   public static final String           PROCESS_ORDER_OLDEST            = "OLDEST";

   /** Maximum process attempts before archiving to error */
   public static final int              MAX_PROCESS_ATTEMPTS            = 10;

   // Statics/enums
   public static final int              TASK_ACCEPT                     = 0;
   public static final int              TASK_REJECT_ON_MASK             = 1;
   public static final int              TASK_REJECT_DUPLICATE           = 2;
   public static final int              TASK_REJECT_UNKNOWN             = 3;

   private pdrLoaderThreadConfig        itsConfig;
   private String                       itsTempDir;
   private FileMaskSpecification        itsFileMaskSpec;
   private int                          itsMaxTransactionBatch;
   private int                          itsMaxTransactionSize;
   private int                          itsDelay;
   private int                          itsFailWaitInterval;
   private pdrFileEventInt              itsFileEventHandler;
   private int                          itsId;
   private volatile boolean             isBusy;
   private int                          itsNoDatabaseRowsLoaded;
   private long                         itsProcessTime;

   /** Flag whether the thread keeps running. On stop event is set to false */
   private volatile boolean             itsIsRunning;
   private boolean                      itsIsReady                      = false;

   /**
    * Signal for task queue wake up. Set when a new task is accepted so the sleep between processing passes is cut short
    */
   private volatile boolean             itsWakeUp                       = false;

   private pdrLoaderWorkQueue           itsTasks;
   private boolean                      itsDatabaseLoggingEnabled;

   /** Total processed this session */
   private long                         itsTotalFilesProcessed;

   private Date                         itsLastProcessTime;

   private threadMonitorCPU             itsCpuProcessStats;

   public pdrLoaderThread(pdrLoaderThreadConfig theConfig) throws ApplicationException, IOException {

      itsConfig = theConfig;
      itsId = theConfig.Id;
      itsDelay = theConfig.Delay;
      itsFailWaitInterval = theConfig.FailWaitInterval;
      itsFileEventHandler = theConfig.FileEventHandler;
      itsDatabaseLoggingEnabled = theConfig.DatabaseLoggingEnabled;
      itsIsRunning = true;
      itsCpuProcessStats = new threadMonitorCPU(0);

      // Get transaction batching variables
      itsMaxTransactionBatch = theConfig.MaxTransactionBatch;
      itsMaxTransactionSize = theConfig.MaxTransactionSize;

      // Get directory which can be used for temporary files
      itsTempDir = theConfig.TempDir;
      itsFileMaskSpec = theConfig.FileMaskSpec;

      itsTasks = new pdrLoaderWorkQueue();

      // Only the value "OLDEST" (any case) selects FIFO order. A blank or any other value gives
      // newest first.
      boolean isFIFO = false;
      if (!Util.isBlank(theConfig.ProcessOrder) && theConfig.ProcessOrder.equalsIgnoreCase(pdrLoaderThread.PROCESS_ORDER_OLDEST)) {
         isFIFO = true;
      }
      itsTasks.setFIFO(isFIFO);
      itsIsReady = true;
   }

   public int getId() {
      return itsId;
   }

   public pdrLoaderThreadConfig getConfig() {
      return itsConfig;
   }

   public boolean getIsBusy() {
      return isBusy;
   }

   public boolean hasTasks() {
      if (itsTasks != null) {
         return itsTasks.hasTasks();
      } else {
         return false;
      }

   }

   public int accept(pdrLoaderTask theTask) {
      // Return codes are TASK_ACCEPT, TASK_REJECT_ON_MASK or TASK_REJECT_DUPLICATE.
      // TASK_REJECT_UNKNOWN is only the initial value.
      int rc = TASK_REJECT_UNKNOWN;
      String filename = theTask.getFilename();

      // See if we can match the file mask. If not reject
      if (itsFileMaskSpec.checkFileMask(filename)) {
         // Add task to queue
         synchronized (itsTasks) {
            // Check for duplicate task
            if (itsTasks.hasTask(theTask)) {
               rc = TASK_REJECT_DUPLICATE;
               Util_Logger.debug(logger, "Unable to accept task " + filename + " in loader thread " + itsId + " as task is already queued");
            } else {
               itsTasks.addTask(theTask);
               rc = TASK_ACCEPT;
               Util_Logger.debug(logger, "Accepted " + filename + " in loader thread " + itsId);

               // Wake up from processing sleep to get on with the good work!
               itsWakeUp = true;
            }
         }
      } else {
         rc = TASK_REJECT_ON_MASK;
         Util_Logger.debug(logger, "Unable to accept task " + filename + " in loader thread " + itsId + " due to file mask rejection");
      }
      return rc;
   }

   /**
    * Processes a single parsed pdr file
    * 
    * @param theConn
    * @param theTask
    * @return line number reached by the file processor
    * @throws ApplicationException
    */
   private int processFile(Connection theConn, pdrLoaderTask theTask) throws ApplicationException {
      int rc = 0;
      String status = null;
      String statusMsg = null;
      // Nuke out any previous values from last load
      itsNoDatabaseRowsLoaded = 0;
      itsProcessTime = -1;

      // Keep track of the number of process attempts made for a file
      theTask.incrementProcessAttempt();

      // Make sure file is physically on disk. Could delete outside of system
      String filePath = theTask.getPath();
      // If the file is missing, no status is written, the file is not archived, and 0 is returned.
      // The caller then marks the task complete unless it is bumping.
      if (new File(filePath).exists()) {

         try {
            // Try and auto close object and any open db resources
            try (pdrLoaderFileInt processor = theTask.getProcessor();) {
               try {
                  pdrLoaderFileDataLoadConfig theConfig = new pdrLoaderFileDataLoadConfig();
                  theConfig.ThreadId = itsId;
                  theConfig.TempDir = itsTempDir;

                  // Transaction and logging settings
                  theConfig.DatabaseLoggingEnabled = itsDatabaseLoggingEnabled;
                  theConfig.MaxTransactionBatch = itsMaxTransactionBatch;
                  theConfig.MaxTransactionSize = itsMaxTransactionSize;
                  theConfig.JavaDateFormat = itsConfig.JavaDateFormat;
                  theConfig.FileLoadTableCommit = itsConfig.FileLoadTableCommit;

                  processor.configure(theConfig);

                  // Send file process event to handler
                  if (itsFileEventHandler != null) {
                     try {
                        itsFileEventHandler.fileProcessStart(theTask.getPdrReportId(), theTask.getFilename(), theTask.getReportType());

                     } catch (Exception e) {
                        Util_Logger.errorNoRaise(logger, e, "Error processing file start event in handler in thread ID " + itsId + ": " + e.getMessage());
                     }

                  }

                  // The running-state supplier lets the processor stop part way through a file
                  // when stop() is called.
                  rc = processor.processFile(theConn, theTask, this::getIsRunning);

                  // Successful processing unless changed below
                  status = SUCCESS;
                  statusMsg = "";

                  // Set information about statistics of the completed load
                  itsNoDatabaseRowsLoaded = processor.getNoDatabaseRowsLoaded();
                  itsProcessTime = processor.getProcessTime();

                  // For files which are being processed sequentially, like read re-request,
                  // add it to the bumped loading queue if there is other work in the queue's for this thread
                  if (theTask.getIsPriorityBumping()) {

                     if (theTask.isPKViolationDetected()) {
                        Util_Logger.debug(logger,
                              "Processing of [" + theTask.getFilename() + "] bumped due to primay key violation, rolling back current transaction and bumping file");
                        // Rollback current active transaction due to the PK error/aborted transaction mode
                        theConn.rollback();

                     } else {
                        Util_Logger.debug(logger, "Processing of [" + theTask.getFilename() + "] bumped due to priority");
                     }

                     // A bumped status skips archiving below, so the file stays in place for the
                     // next attempt.
                     status = PRIORITY_BUMPED;
                  }

               } catch (Exception ex) {
                  status = FAILED;
                  statusMsg = ex.getMessage();
                  // Make sure no application exceptions propagate out of the loading function
                  Util_Logger.errorNoRaise(logger, ex, "Detected error processing " + filePath + ": " + ex.getMessage());

                  // Try and rollback current transaction so we can update
                  try {
                     // The rollback comes before the audit update in the finally block, so that
                     // update does not run inside the failed transaction.
                     theConn.rollback();
                  } catch (Exception subex) {
                  }

                  // Fire off the error processing asynchronously, we are not to be held up by it
                  if (itsFileEventHandler != null) {
                     final String finalStatusMsg = statusMsg;
                     // The failure event runs on its own thread so a slow handler cannot delay
                     // archiving or the rest of the queue. Its daemon setting comes from the
                     // handler.
                     Thread thread = new Thread(() -> {
                        try {
                           itsFileEventHandler.fileProcessFailed(theTask.getPdrReportId(), theTask.getFilename(), theTask.getReportType(), finalStatusMsg);

                        } catch (Exception e) {
                           Util_Logger.errorNoRaise(logger, e, "Error processing file failed event in handler in thread ID " + itsId + ": " + e.getMessage());
                        }
                     });
                     thread.setDaemon(itsFileEventHandler.useDaemonThread());
                     thread.start();
                  }
               } finally {
                  try {
                     // Only update the audit table if a processor was created
                     if (processor != null) {
                        processor.updateAuditTable(theConn, theTask, status, statusMsg);
                     }

                     // Archive file unless it is being retried sequentially by the task thread with the priority queue
                     if (!status.equalsIgnoreCase(PRIORITY_BUMPED)) {
                        // If failed move to error else move to archive
                        if (status.equalsIgnoreCase(FAILED)) {
                           try {
                              pdrLoaderDataIOManager.getInstance().getProvider().archiveReportToError(theTask);
                           } catch (Exception ex) {
                              Util_Logger.error(logger, ex, "Error moving file " + filePath + " to error directory: " + ex.getMessage());
                           }
                        } else {
                           try {
                              pdrLoaderDataIOManager.getInstance().getProvider().archiveReport(theTask);
                           } catch (Exception ex) {
                              Util_Logger.error(logger, ex, "Error moving file " + filePath + " to archive directory: " + ex.getMessage());
                           }
                        }
                     }

                  } catch (Exception e) {

                     // Try and rollback current transaction so we can update
                     try {
                        if (theConn != null) {
                           theConn.rollback();
                        }
                     } catch (Exception subex) {
                     }

                     // Retry the report later unless it has exceeded the maximum process attempts
                     if (theTask.getProcessAttempt() <= MAX_PROCESS_ATTEMPTS) {
                        theTask.setIsComplete(false);
                        Util_Logger.error(logger, e, "Detected error updating audit table for " + filePath + ": " + e.getMessage());
                     } else {
                        Util_Logger.errorNoRaise(logger, "Exceeded process attempts on report " + filePath + ", giving up");
                        pdrLoaderDataIOManager.getInstance().getProvider().archiveReportToError(theTask);
                        Util_Logger.errorNoRaise(logger, e, "Detected error updating audit table for " + filePath + ": " + e.getMessage());
                     }
                  }
               }
            }
         } catch (Exception e) {
            Util_Logger.error(logger, e, "Detected internal problem closing resources: " + e.getMessage());
         }
      }
      return rc;
   }

   public boolean getIsReady() {
      return itsIsReady;
   }

   @Override
   public boolean getIsRunning() {
      return itsIsRunning;
   }

   public void stop() {
      itsIsRunning = false;
   }

   @Override
   public void run() {
      int lastDelay;
      lastDelay = itsDelay;
      LockManager lockMgr = LockManager.getInstance();
      while (itsIsRunning) {

         try {
            lastDelay = itsDelay;
            boolean gotLocks = true;
            boolean acceptsBumpedPriority = true;
            boolean dbCheckPassed = true;

            // Loop through report tasks and run each one if report type lock can be obtained
            while (itsTasks.hasTasks() && gotLocks && acceptsBumpedPriority && dbCheckPassed && itsIsRunning) {
               int i = 0;

               // Init whether we updated the task queue and need to refresh the task list
               boolean tasksUpdated = false;

               // Set params to control fall through processing on task priority level
               gotLocks = false;
               acceptsBumpedPriority = false;

               // Work across all tasks looking for work
               List<pdrLoaderTask> currTasks = itsTasks.getTasks();
               // Restarts of the scan (i reset to 0) happen only when a task completes and is
               // removed, so each pass over the list either shrinks the queue or advances i. That
               // keeps the inner loop finite even while other threads keep adding tasks.
               while (i < currTasks.size() && dbCheckPassed && itsIsRunning) {
                  pdrLoaderTask theTask = currTasks.get(i);
                  String taskName = theTask.getPath();
                  boolean taskCompleted = false;
                  boolean inPauseMode = false;

                  // Check if loading of the task's report type is paused
                  if (theTask.getProcessor() != null && theTask.getProcessor().checkForPauseStatus()) {
                     inPauseMode = pdrConfigManager.getInstance().getReportTypeLoadingPaused(theTask.getReportType());
                  }

                  if (theTask.getIsComplete()) {
                     taskCompleted = true;
                     Util_Logger.debug(logger, "Detected file " + taskName + " has already been processed, removing from queue in loader thread " + itsId);

                  } else if (inPauseMode) {
                     Util_Logger.debug(logger, "Detected file " + taskName + " is in pause mode, holding processing in thread " + itsId);

                  } else {

                     // Set whether we had any low priority bumped files we could even consider processing files in this thread
                     acceptsBumpedPriority = acceptsBumpedPriority || !theTask.getIsPriorityBumped();

                     // Hive off now to see if we can obtain a lock
                     if (lockMgr.addTask(theTask.getLockEntity(), theTask)) {
                        boolean gotLoadLock = true;
                        boolean gotTypeLock = false;

                        try {

                           // If we get the lock here and extended lock required, make sure we get it before continuing
                           if (theTask.getSequentialProcess()) {
                              gotTypeLock = lockMgr.addTask(theTask.getReportType());
                              gotLoadLock = gotTypeLock;
                           }

                           // Outer loop <gotLocks> flag follows whether we have gotten our load lock
                           gotLocks = gotLoadLock;

                           // Check if file is being written to from external data upload handler
                           boolean isLocked = FileUtilities.checkFileIsNotLocked(theTask.getPath());

                           // Safe to process, commence reporting group for this file
                           if (gotLoadLock && isLocked && !theTask.getIsComplete()) {

                              Connection conn = null;

                              try {
                                 // Get a database connection, a failure stops the task loops and uses the fail wait interval
                                 try {
                                    conn = DbManager.getDbConnection();
                                    dbCheckPassed = true;

                                 } catch (Exception dbex) {
                                    dbCheckPassed = false;
                                    lastDelay = itsFailWaitInterval;
                                    Util_Logger.error(logger, dbex, "Detected error getting database connection in loader thread " + itsId + ": " + dbex.getMessage());
                                 }

                                 // isBusy is cleared only when a task is completed and removed. A
                                 // bumped task leaves it set.
                                 isBusy = true;

                                 String startLine = "";
                                 if (theTask.getStartLineNumber() > 0) {
                                    startLine = " from line number " + theTask.getStartLineNumber();
                                 }
                                 Util_Logger.info(logger, "Start process on " + theTask.getPath() + startLine + " in thread ID " + itsId);

                                 int rowCount = processFile(conn, theTask);

                                 // Bumped tasks resume later from the line reached, or from the start after a PK violation
                                 if (theTask.getIsPriorityBumping()) {
                                    synchronized (theTask) {
                                       theTask.setIsPriorityBumped(true);
                                       if (theTask.isPKViolationDetected()) {
                                          // Reset line number to 0 as the transaction was rolled back
                                          theTask.setStartLineNumber(0);
                                       } else {
                                          theTask.setStartLineNumber(rowCount);
                                       }
                                    }

                                 } else {
                                    // Okay we have completed the request, task can be removed from queue
                                    synchronized (theTask) {
                                       theTask.setIsComplete(true);
                                       taskCompleted = true;
                                    }
                                    Util_Logger.info(logger, "End process on " + theTask.getPath() + ((rowCount > 0) ? " [" + rowCount + " lines, " + itsProcessTime + " ms]" : "")
                                          + " in thread ID " + itsId);
                                    itsTotalFilesProcessed++;
                                    itsLastProcessTime = TimeManager.getCurrDate();

                                    // The success event fires only when the processor reached at
                                    // least one line.
                                    if (rowCount > 0 && itsFileEventHandler != null) {

                                       // Fire off a thread to do the file success event processing, we are not to be held up by it
                                       Thread thread = new Thread(() -> {
                                          try {
                                             itsFileEventHandler.fileProcessSuccess(theTask.getPdrReportId(), theTask.getFilename(), theTask.getReportType(),
                                                   itsNoDatabaseRowsLoaded);

                                          } catch (Exception e) {
                                             Util_Logger.errorNoRaise(logger, e,
                                                   "Error processing file success event in handler in thread ID " + itsId + ": " + e.getMessage());
                                          }
                                       });
                                       thread.setDaemon(itsFileEventHandler.useDaemonThread());
                                       thread.start();
                                    }

                                 }

                              } catch (Exception e) {

                                 Util_Logger.errorNoRaise(logger, e, "Detected error processing file in loader thread " + itsId + ": " + e.getMessage());

                                 // Try and rollback current transaction so we can update
                                 try {
                                    conn.rollback();
                                 } catch (Exception subex) {
                                 }
                              } finally {
                                 DbManager.freeDbConnection(conn);
                              }
                           }

                        } finally {
                           // Clean up process locks obtained above
                           if (gotTypeLock) {
                              lockMgr.deleteTask(theTask.getReportType());
                           }
                           lockMgr.deleteTask(theTask.getLockEntity());
                        }
                     }
                  }

                  // Remove completed task from this loaders queue
                  if (taskCompleted) {

                     // Synchronise on the queue as other threads may be adding tasks at the same time
                     synchronized (itsTasks) {
                        itsTasks.removeTask(theTask);
                     }

                     // Restart from the beginning of a fresh task list
                     i = 0;
                     isBusy = false;

                     // Grab fresh list of tasks
                     currTasks = itsTasks.getTasks();

                  } else {
                     i++;
                  }
               }
            }

            // Write out informative debug when tasks remain pending after processing
            if (itsTasks.hasTasks() && gotLocks) {
               Util_Logger.debug(logger, "All tasks in loader thread " + itsId + " are allocated to other threads");
            }

         } catch (Exception ex) {
            Util_Logger.errorNoRaise(logger, ex, "Detected exception in loader thread " + itsId + ": " + ex.getMessage());
         }

         try {

            // Update the thread pdrLoaderThread performance stats
            updateProcessStats();

            // Let's go to sleep for a while before next load
            // Sleep in short intervals so we can respond quickly to newly accepted tasks
            int sleptTotal = 0;
            itsWakeUp = false;
            Util_Logger.debug(logger, "Sleeping for " + lastDelay + "ms in loader thread " + itsId);
            while (!itsWakeUp && sleptTotal < lastDelay) {
               Thread.sleep(100);
               sleptTotal += 100;
            }

         } catch (InterruptedException ignore) {
         }
      }
      Util_Logger.info(logger, "Load thread " + itsConfig.Id + " stopped");
      // The ready flag is cleared only once the loop has exited after stop().
      itsIsReady = false;
   }

   /**
    * This records CPU time for this thread only, and only when the JVM supports it. Otherwise the
    * recorded value is 0, which getStatusReport leaves out.
    */
   private void updateProcessStats() {
      long cpuTime = 0;

      ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
      if (threadMxBean.isCurrentThreadCpuTimeSupported()) {
         cpuTime = threadMxBean.getCurrentThreadCpuTime();
      }

      itsCpuProcessStats = new threadMonitorCPU(cpuTime);
   }

   /**
    * Information report on the internal structures of the PDR loader thread
    *
    * @return
    */
   public threadMonitorStatusItem getStatusReport() {
      threadMonitorStatusItem rc = new threadMonitorStatusItem(itsConfig.Name);
      rc.addItem("Description", itsConfig.Description);
      rc.addItem("Files processed", itsTotalFilesProcessed);
      if (itsLastProcessTime != null) {
         rc.addItem("Last Active", Util.dateToStr(itsLastProcessTime, "dd/MM/yyyy HH:mm:ss"));
      }
      rc.addItem("Transactional work queue items", itsTasks.getNoHighPriorityTasks());
      rc.addItem("Archive backfill work queue items", itsTasks.getNoLowPriorityTasks());

      // Add cpu time if any has been recorded
      if (itsCpuProcessStats != null) {
         synchronized (itsCpuProcessStats) {
            if (itsCpuProcessStats.getCPUTime() > 0) {
               rc.addItem("CPU time", Long.toString(itsCpuProcessStats.getCPUTime()) + " " + itsCpuProcessStats.getCPUTimeValue());
            }
         }
      }
      return rc;
   }

   public ProcessFlowConfig getProcessFlow() throws Exception {
      ProcessFlowConfig flow = new ProcessFlowConfig(true);
      flow.setDescription(itsConfig.Description);

      // Build a node for each data source, linking the internal one into the flow
      ProcessFlowNode sourceNode = null;
      FilesystemManager fsMgr = FilesystemManager.getInstance();
      for (String dataSourceName : fsMgr.getDataSources()) {
         DataSourceConfigBase dataSourceConfig = fsMgr.getDataSourceConfig(dataSourceName);
         ProcessFlowNode dataSourceNode = new ProcessFlowNode(dataSourceName, ProcessFlowShapeEnum.leanr,
               "Data Source\nName : " + dataSourceName + "\nProtocol : " + dataSourceConfig.Protocol + "\nDir : "
                     + dataSourceConfig.getBaseDir(),
               ProcessFlowStyleEnum.SOURCE);
         if (dataSourceName.equalsIgnoreCase("internal")) {
            sourceNode = dataSourceNode;
         }
      }

      String filterDesc = "Accept all";
      if (itsConfig.FileMaskSpec != null) {
         filterDesc = "Apply thread filter\n" + itsConfig.FileMaskSpec.getMaskDescriptionForLog();
      }
      ProcessFlowNode filterNode = new ProcessFlowNode("FLT", ProcessFlowShapeEnum.rect, filterDesc, ProcessFlowStyleEnum.PROCESS);
      ProcessFlowNode acceptNode = new ProcessFlowNode("D1", ProcessFlowShapeEnum.diamond, "Accept Report ?", ProcessFlowStyleEnum.PROCESS);
      ProcessFlowNode queueNode = new ProcessFlowNode("Q", ProcessFlowShapeEnum.rect, "Report Queue\n" + itsTasks.getProcessOrder(),
            ProcessFlowStyleEnum.PROCESS);

      StringBuilder processDesc = new StringBuilder();
      processDesc.append("Parse and Load");
      if (!Util.isBlank(itsConfig.JavaDateFormat)) {
         processDesc.append("\n");
         processDesc.append("Date Fmt : " + itsConfig.JavaDateFormat);
      }
      ProcessFlowNode processNode = new ProcessFlowNode("PROCESS", ProcessFlowShapeEnum.rect, processDesc.toString(), ProcessFlowStyleEnum.PROCESS);
      ProcessFlowNode endNode = new ProcessFlowNode("END", ProcessFlowShapeEnum.stadium, "End", ProcessFlowStyleEnum.PROCESS);
      ProcessFlowNode commitCheckNode = new ProcessFlowNode("D2", ProcessFlowShapeEnum.diamond,
            "End of data\nor\nRows > " + itsConfig.MaxTransactionSize, ProcessFlowStyleEnum.PROCESS);
      ProcessFlowNode databaseNode = new pdrLoaderProcessFlow().getDatabaseNode();

      flow.addLink(sourceNode, filterNode, "New Reports");
      flow.addLink(filterNode, acceptNode, "New Reports");
      flow.addLink(acceptNode, queueNode, "Yes");
      flow.addLink(acceptNode, endNode, "No");
      flow.addLink(queueNode, processNode, "Get next report");
      flow.addLink(databaseNode, processNode, "PDR_Config mapping");
      flow.addLink(processNode, commitCheckNode, "Rows");
      flow.addLink(commitCheckNode, processNode, "No, Continue");
      flow.addLink(commitCheckNode, databaseNode, "Yes, Commit");
      flow.addLink(commitCheckNode, queueNode, "Yes, Get Next Report");
      return flow;
   }
}
