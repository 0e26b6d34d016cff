package au.com.dorrodor.Common.Threading;

import java.util.Date;

/**
 * Contract a monitored thread's check implements, giving the monitor its schedule, fatality and a
 * way to reset the thread.
 */
public interface threadMonitorCheckInt {
    
/*
 * Provides status of whether or not this check is available for a required thread
 */
public boolean getCheckIsAvailable();

/*
 * Provide the length of the business cycle in which this check will run
 */
public int getCheckBusinessCycleSeconds();
    
/*
 * Provide the timestamp for when this check will run
 */
public Date getCheckTimestamp();

/*
 * Provide the description for this check
 */
public String getCheckDescription();

/*
 * Is a check failure fatal for the underlying process
 */
public boolean getCheckIsFatal();

/*
 * Request reset of the thread as required
 */
public void resetThread();

/*
 * Optional status report to be embedded in alerts
 * and outputted in log entries
 */
public threadMonitorStatusItem getStatusReport();
}
