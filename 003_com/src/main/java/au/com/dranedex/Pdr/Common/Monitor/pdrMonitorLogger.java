/*
 * Turns each error or warning reported through the logging listener into a log record. The record
 * is stamped with the current time, the calling thread's name and a fresh random UUID, then queued
 * in the monitor manager singleton.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Logging.LogListenerInt;

import java.util.Date;
import java.util.UUID;

public class pdrMonitorLogger implements LogListenerInt {

    public void logMessage(String theLevel, String theLogMessage) {
        
        pdrLoggerRec rec = new pdrLoggerRec();
        rec.setEventDate(new Date());
        rec.setLevel(theLevel);
        rec.setMessage(theLogMessage);
        rec.setThreadId(Thread.currentThread().getName());
        // This UUID is the key that acknowledgeLogMessages later matches against, ignoring case.
        rec.setUUID(UUID.randomUUID().toString());
        
        pdrMonitorManager.getInstance().addRecord(rec);
        
    }

    @Override
    public void error(String theLogMessage) {
        logMessage("ERROR",theLogMessage);
    }

    @Override
    public void warning(String theLogMessage) {
        logMessage("WARNING",theLogMessage);
    }

}
