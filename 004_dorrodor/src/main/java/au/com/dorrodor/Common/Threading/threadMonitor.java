/*
 * Singleton Runnable that supervises the application's background work. addThreadManaged starts
 * each thread at once and records it, and checkThreads then loops every itsSleep milliseconds
 * until stop is called. On each pass it restarts dead threads, tests registered inactivity checks,
 * touches the instance lock file, runs filesystem checks, logs a periodic status report and logs
 * certificates once a day. getStatus builds a tree of status items, and formatStatusReport renders
 * it as indented text. setAppDetails should be called before the loop starts, because the loop
 * reads the report interval only once and skips status reports while the application name is
 * blank.
 */
package au.com.dorrodor.Common.Threading;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationExtensionInt;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.InstanceLockManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Files.FilesystemMonitor;
import au.com.dorrodor.Common.Files.FilesystemStatus;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServerManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class runs in the background periodically and monitors the state of registered threads
 * 
 *
 */

public class threadMonitor implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(threadMonitor.class);
	
	// At the 9am hour a copy of the certs is written to the log
	private static final int DAILY_REPORT_TIME = 9; 
	
	private List<managedThread> itsThreadsManaged;
	
	private List<threadMonitorCheckInt> itsChecks;
		
	/**
	 * Milliseconds between passes of the check loop, defaulting to 5 seconds; it also serves as
	 * the step added to the status report counter.
	 */
	private int itsSleep; 
	
	private volatile boolean itsIsRunning = true;
	
	private String itsAppName;
	
	private String itsAppVersion;
	
	private Class<?> itsAppClass;
	
	/**
	 * Milliseconds between status reports, defaulting to one hour.
	 */
	private volatile int itsStatusReportInterval;
	
	/**
	 * Set once certificates have been logged during the report hour, and cleared at any later hour
	 * so the next day's report hour logs again.
	 */
	private boolean itsDoneDailyReport;
	
	private threadMonitor() {
		itsThreadsManaged = new ArrayList<managedThread>();
		itsChecks = new ArrayList<threadMonitorCheckInt>();
		itsSleep = 5 * 1000;
		itsStatusReportInterval = 3600 * 1000;
		itsDoneDailyReport = false;
	}
		
	private static class SingletonHolder {
		private static threadMonitor instance = new threadMonitor();
	}

	public static threadMonitor getInstance() {
		return SingletonHolder.instance;
	}
	
	@SuppressFBWarnings(value = {"DM_STRING_CTOR", "AT_STALE_THREAD_WRITE_OF_PRIMITIVE"}, justification="Avoid holding object references. Values are set at application startup and do not change dynamically")
	public void setAppDetails(AppConfiguration c) {
		// A null AppName or AppVersion throws NullPointerException here.
		itsAppName = new String(c.AppName);
		itsAppVersion = new String(c.AppVersion);
		itsAppClass = c.AppClass;
		// Configuration values are in seconds: 300 becomes 300000 ms; values above about 2,147,483
		// seconds overflow int.
		itsStatusReportInterval = c.ThreadStatusReportingInterval * 1000;
		itsSleep = c.ThreadStatusCheckInterval * 1000;
	}
	
	public void addThreadManaged(Runnable theClass, String theName, boolean isDaemon) {
		addThreadManaged(theClass, theName, isDaemon, Thread.NORM_PRIORITY);
	}
	
	public void addThreadManaged(Runnable theClass, String theName, boolean isDaemon, int theThreadPriority) {
		managedThread t = new managedThread();
		t.itsClass = theClass;
		t.itsIsDaemon = isDaemon;
		t.itsName = theName;
		t.itsThreadPriority = theThreadPriority;
		
		// The thread is started before it is added to the list, and itsThread is already set, so
		// the check loop never starts it a second time.
		startManagedThread(t);
		synchronized(itsThreadsManaged) {
			itsThreadsManaged.add(t);
		}
	}
	
	private void startManagedThread(managedThread t) {
		Util_Logger.info(logger, (t.itsThread == null ? "Starting" : "Restarting") + " managed thread [" + t.itsName + "]");
		// A finished Java thread cannot be restarted, so each start builds a new Thread around the
		// same Runnable instance, which carries its state across restarts.
		Thread nt = new Thread(t.itsClass);
		nt.setDaemon(t.itsIsDaemon);
		nt.setName(t.itsName);
		nt.setPriority(t.itsThreadPriority);
		nt.start();	
		t.itsThread = nt;
	}
	
	public void addCheck(threadMonitorCheckInt theCheck) {
		synchronized(itsChecks) {
			itsChecks.add(theCheck);
		}
	}

	public URL getAppLocation() {
		// Fails with an exception if setAppDetails has not been called or the class has no code
		// source; getStatus catches that and logs a warning.
		return itsAppClass.getProtectionDomain().getCodeSource().getLocation();
	}

	public threadMonitorStatusItem getStatus() {
		threadMonitorStatusItem i = new threadMonitorStatusItem("Status Report");
		i.addItem("Application", itsAppName + " v" + itsAppVersion);
		URLConnection c = null;
		InputStream connIn = null;

		try {
			URL u = getAppLocation();
			i.addItem("Installed at", u.toString());

			c = u.openConnection();
			i.addItem("Executable timestamp", Util.dateToStr(new Date(c.getLastModified()), "dd/MM/yyyy HH:mm:ss"));
			
			connIn = c.getInputStream();
			connIn.close();
			connIn = null;
			c = null;
		
		} catch (Exception e) {
			Util_Logger.warning(logger, e, "Detected error preparing status report: " + e.getMessage());
		}
				
		// Check to see if we need an extensions section
		List<ApplicationExtensionInt> exts = ApplicationManager.getInstance().getExtensions();
		if (exts != null && !exts.isEmpty()) {
			threadMonitorStatusItem extensions = new threadMonitorStatusItem("Extensions");
			for (ApplicationExtensionInt e : exts) {
				extensions.addItem(e.name(), e.version());
			}
			i.addItem(extensions);
		}
		
		i.addItem("Start time", Util.dateToStr(ApplicationManager.getInstance().getStartDate(), "dd/MM/yyyy HH:mm:ss"));
		i.addItem("Java", System.getProperty("java.vendor") + " v" + System.getProperty("java.version"));
		i.addItem("Operating System", System.getProperty("os.name") + " v" + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		
		// Bytes are divided down to whole megabytes and truncated: 536870912 bytes gives 512, and
		// 2048 prints as "2,048" under a locale that groups with commas.
		i.addItem("Free memory (Mb)", String.format("%,d", Runtime.getRuntime().freeMemory() / (1024*1024)));
		i.addItem("Total memory (Mb)", String.format("%,d", Runtime.getRuntime().totalMemory() / (1024*1024)));
		
		try {
			i.addItem("Hostname", InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			Util_Logger.warning(logger, e, "Detected error preparing status report: " + e.getMessage());
		}

		try {
			i.addItem("Process ID", ManagementFactory.getRuntimeMXBean().getName());
		} catch (Exception e) {
			Util_Logger.warning(logger, e, "Detected error preparing status report: " + e.getMessage());
		}
		
		List<FilesystemStatus> s = FilesystemMonitor.getInstance().getStatus();
		if (s != null) {
			for (FilesystemStatus fs : s) {
				// The fraction full is scaled to a percentage with one decimal: 0.8734 prints as
				// "87.3 %".
				i.addItem(String.format("Filesystem [%s] usage", fs.getDisplayName()), String.format("%.1f %s", fs.getPercentFull() * 100, "%"));
			}
		}
		
		for (threadMonitorCheckInt tmci : itsChecks) {
			i.addItem(tmci.getStatusReport());
		}
		
		return i;
	}

	/**
	 * One tab per nesting level, so level 2 gives two tabs.
	 */
	private String getStatusReportPrePend(int theLevel) {
		String p = "";
		for (int i = 0; i < theLevel; i++) {
			p += "\t";

		}

		return p;

	}

	private int getMaxColumnWidth() {
		return 35;
	}

	private String formatStatusReport(List<threadMonitorStatusItem> theItems, int theLevel) {
		StringBuilder b = new StringBuilder();
		String p = getStatusReportPrePend(theLevel);

		for (threadMonitorStatusItem i : theItems) {
			b.append(p);

			// Names are left-justified and padded to 35 characters so that values line up; longer
			// names are not cut.
			b.append(String.format("%1$-" + getMaxColumnWidth() + "s", Util.noNull(i.getName()).trim()));
			
			// An item with no child list is a leaf printed as "name: value"; otherwise the name
			// becomes a heading and its children are printed one tab deeper.
			if (i.getStatusList() == null) {
				b.append(": ");
				b.append(Util.noNull(i.getValue()).trim());
				b.append("\r\n");
			} else {
				b.append("\r\n");
				b.append(formatStatusReport(i.getStatusList(), theLevel + 1));
			}
		}

		return b.toString();
	}
	
	public String formatStatusReport(threadMonitorStatusItem theStatus) {
		String border = "=============================================================================";
		StringBuilder b = new StringBuilder();
		
		b.append(border);
		b.append("\r\n");
		
		// Only the top item's children are printed between the borders; its own name and value are
		// not.
		if (!theStatus.getStatusList().isEmpty()) {
			b.append(formatStatusReport(theStatus.getStatusList(), 1));
		}
		
		b.append(border);
		
		return b.toString();
	
	}
	
	public void checkThreads() {

		LockManager l = LockManager.getInstance();
		
		// Starting the counter five minutes short of the interval brings the first report about
		// five minutes after the loop starts: with 5 s sleeps, the counter passes the interval
		// after 61 increments. After that it restarts at 0, so a one-hour interval needs 721
		// sleeps.
		int timeSinceLastStatusReport = itsStatusReportInterval - (5 * 60 * 1000);

		while (itsIsRunning) {
			try {

				boolean allOK = true;
				int rc = 0;
				
				synchronized (itsThreadsManaged) {
					for (managedThread t : itsThreadsManaged) {
						if (t.itsThread == null) {
							startManagedThread(t);
						} else if (!t.itsThread.isAlive()){
							Util_Logger.errorNoRaise(logger, "Detected that thread " + t.itsThread.getName() + " is dead");
							allOK = false;
							l.cleanQueue(t.itsThread);
							startManagedThread(t);							
						} else {
							rc++;
						}
					}
				}
				
				synchronized(itsChecks) {
					for (threadMonitorCheckInt t : itsChecks) {
						if (t.getCheckIsAvailable()) {
							// A check has timed out when its last activity is older than now minus
							// its cycle: a 600-second cycle at 10:00:00 gives a cutoff of
							// 09:50:00. The message repeats on every pass until the timestamp
							// moves forward.
							Date checkSinceDate = Util.dateOffset(new Date(), -t.getCheckBusinessCycleSeconds(), Calendar.SECOND);
							if (t.getCheckTimestamp().before(checkSinceDate)) {
								// Only fatal checks reset their thread and suppress the "running
								// OK" line; the others just log a warning.
								if (t.getCheckIsFatal()) {
									Util_Logger.errorNoRaise(logger, "Detected inactivity timeout on " + t.getCheckDescription() + ", last activity was at " + Util.dateToStr(t.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss"));
									t.resetThread();
									allOK = false;
								} else {
									Util_Logger.warning(logger, "Detected inactivity timeout on " + t.getCheckDescription() + ", last activity was at " + Util.dateToStr(t.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss"));
								}
							}
						}
					}
				}

				FilesystemManager.getInstance().performInactivityCheck();
				
				if (allOK) {
					Util_Logger.info(logger, rc + " threads running OK");
				}
				
				InstanceLockManager.getInstance().touchLockFile();
				
				if (timeSinceLastStatusReport > itsStatusReportInterval) {
					// With no application name the report is skipped, but the counter is still
					// reset.
					if (!Util.isBlank(itsAppName)) {
						threadMonitorStatusItem s = getStatus();
						StringBuilder b = new StringBuilder("Status Report");
						b.append("\r\n");
						b.append(formatStatusReport(s));
						Util_Logger.info(logger, b.toString());
					}
					timeSinceLastStatusReport = 0;
					
				} else {
					timeSinceLastStatusReport += itsSleep;
				}
				
				FilesystemMonitor.getInstance().doFreeSpaceCheck();
				
				if (WebServerManager.getInstance().getIsEnabled()) {
					// Sundry job to check the certificates and log them at the right time of day
					int h = LocalDateTime.now().getHour();
				
					// Comparing whole hours makes the certificates log once, on the first pass
					// within the 9 o'clock hour.
					if (h == DAILY_REPORT_TIME) {
						if (!itsDoneDailyReport) {
							CertificateManager.getInstance().logCertificates("Trusted");
							WebServerManager.getInstance().logCertificates();
						
							itsDoneDailyReport = true;
						}						
					} else if (h > DAILY_REPORT_TIME) {
						itsDoneDailyReport = false;
					}
				}
				
			} catch (Exception e) {
				// Any failure in a pass is logged without throwing, so the loop carries on with
				// the next pass.
				Util_Logger.errorNoRaise(logger, e, "Error in check threads: " + e.getMessage());
			}

			try {
				// An interrupted sleep is ignored, so the loop only ends through stop, after
				// finishing its current sleep.
				Thread.sleep(itsSleep);
			} catch (Exception e) {
				
			}

		}
	}

	public void run() {
		checkThreads();
	}

	public void stop() {
		// Only the monitor loop stops; the managed threads keep running.
		itsIsRunning = false;
	}

	public boolean getIsRunning() {
		return itsIsRunning;
	}
	
	public void wakeUpThreads() {
		for (managedThread t : itsThreadsManaged) {
			if (t.itsThread != null) {
				if (t.itsThread.isAlive()) {
					// Only threads in a timed wait, such as a sleep with a timeout, are
					// interrupted to wake them early; threads that are blocked or waiting with no
					// timeout are left alone.
					if (t.itsThread.getState() == Thread.State.TIMED_WAITING) {
						t.itsThread.interrupt();
					}
				}
			}
		}
	}
}
