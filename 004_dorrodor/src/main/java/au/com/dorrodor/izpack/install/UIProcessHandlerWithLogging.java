package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper around AbstractUIProcessHandler to automatically log to a logging class
 */
public class UIProcessHandlerWithLogging
{
  /** The base handler */
  private AbstractUIProcessHandler baseHandler;
  /** The logger */
  private Logger logger;
  /**
   * Constructor takes an installer AbstractUIProcessHandler and a Logger object
   * @param handler Installer handler
   * @param theLogger The logger
   */
  public UIProcessHandlerWithLogging(
    AbstractUIProcessHandler handler,
    Logger theLogger
  ) {
    // A null handler (a class run from the command line) leaves only the logger.
    baseHandler = handler;
    logger = theLogger;
  }
  
  /**
   * Start process
   * @param jobid name of the job
   */
  public void startProcess(String jobid) {
    // Each call writes to the local logger first and only then forwards to the installer handler,
    // so the log entry exists even if the handler call throws.
    logger.log(Level.INFO, jobid);
    if (baseHandler != null) baseHandler.startProcess(jobid);
  }
  
  /**
   * End process
   */
  public void finishProcess() {
    logger.log(Level.INFO, "Finished process");
    if (baseHandler != null) baseHandler.finishProcess();
  }
  
  /**
   * Log info message - form 1
   * @param mesg message
   * @param warning message is a warning?
   */
  public void logOutput(String mesg, boolean warning) {
    if (warning) {
      logger.log(Level.WARNING, mesg);
    }
    else {
      logger.log(Level.INFO, mesg);
    }
    // The warning flag is passed through unchanged, so the handler's display level matches the
    // logged level.
    if (baseHandler != null) baseHandler.logOutput(mesg, warning);  
  }
  
  /** Log info message - form 2
   * @param mesg message
   */
  public void logOutput(String mesg) {
    logger.log(Level.INFO, mesg);
    if (baseHandler != null) baseHandler.logOutput(mesg, false);  
  }

  /** Log exception
   * @param mesg message
   * @param e exception
   */
  public void logOutput(String mesg, Exception e) {
    logger.log(Level.WARNING, mesg, e);
    // The handler takes no exception argument, so the stack trace only reaches the local logger;
    // the handler only sees the message, flagged as a warning.
    if (baseHandler != null) baseHandler.logOutput(mesg, true);  
  }

  public void emitNotification(String mesg) {
    logger.log(Level.INFO, mesg);
    if (baseHandler != null) baseHandler.emitNotification(mesg);
  }
  
  public boolean emitWarning(String title, String mesg) {
    logger.log(Level.WARNING, mesg);
    // The user's answer from the handler is returned to the caller unchanged.
    return baseHandler == null || baseHandler.emitWarning(title, mesg);
  }
  
  public void emitError(String title, String mesg) {
    logger.log(Level.SEVERE, mesg);
    if (baseHandler != null) baseHandler.emitError(title, mesg);
  }
  
  public void emitError(String title, String mesg, Exception ex) {
    logger.log(Level.SEVERE, mesg, ex);
    // Only the message reaches the handler; the exception is kept in the local log.
    if (baseHandler != null) baseHandler.emitError(title, mesg);
  }

}
