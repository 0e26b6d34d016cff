/*
 * Receives log callbacks from the logging layer and turns each one into a pdrLoggerRec stamped
 * with the current time, the thread name and a random UUID. Each record goes to the monitor
 * manager's singleton cache.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Logging.LogListenerInt;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Marker;

public class pdrMonitorLogger implements LogListenerInt
{
    public void logMessage(Marker theMarker, String theLevel, String theLogMessage)
    {
        pdrLoggerRec iRec = new pdrLoggerRec();
        iRec.setEventDate(new Date());
        if (theMarker != null)
            iRec.setMarker(theMarker.getName());
        iRec.setLevel(theLevel);
        iRec.setMessage(theLogMessage);
        iRec.setThreadId(Thread.currentThread().getName());
        iRec.setUUID(UUID.randomUUID().toString());
        pdrMonitorManager.getInstance().addLogRecord(iRec);
    }
    

    @Override
    public void error(Marker theMarker, String theLogMessage)
    {
        logMessage(theMarker, "ERROR", theLogMessage);
    }


    @Override
    public void warning(Marker theMarker, String theLogMessage)
    {
        logMessage(theMarker, "WARNING", theLogMessage);
    }


    @Override
    public void info(Marker theMarker, String theLogMessage)
    {
        // Info messages are kept only when they carry a marker, while errors and warnings are
        // always forwarded.
        if (theMarker != null)
            logMessage(theMarker, "INFO", theLogMessage);
    }
}
