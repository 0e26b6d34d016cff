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
import au.com.dorrodor.Common.Web.WebServer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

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
 * Singleton class used to manage thread classes and monitor the status
 */
public class threadMonitor implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(threadMonitor.class);
	/**
	 * Hour of day from 0 to 23, compared with LocalDateTime.getHour in checkThreads.
	 */
	private static final int DAILY_REPORT_TIME = 9; // 24 hour time
	
	private List<managedThread>			itsThreadsManaged;
	private List<threadMonitorCheckInt> itsChecks;
	private int 						itsSleep;
	private volatile boolean			itsIsRunning = true;
	private String						itsAppName;
	private String						itsAppVersion;
	private Class						itsAppClass;
	private int							itsStatusReportInterval;
	private boolean						itsDoneDailyReport;
	
	
	/**
	 * Private constructor, initialises list of managed threads and checks and also the sleep time.
	 */
	private threadMonitor() {
		
		this.itsThreadsManaged = new ArrayList<managedThread>();
		this.itsChecks = new ArrayList<threadMonitorCheckInt>();
		// Pause between passes of checkThreads, in milliseconds.
		this.itsSleep = 5000;
		this.itsStatusReportInterval = 60 * 60 * 1000; // 1 hour
		this.itsDoneDailyReport = false;
		
    }

	
    /**
     * Use to provide thread singleton instance.<br>
     * Implementation overcomes need for synchronising
     */
    private static class SingletonHolder { 
    	private static threadMonitor instance = new threadMonitor(); 
    }
    
    
    /**
     * @return	the singleton instance
     */
    public static threadMonitor getInstance() {
    	return SingletonHolder.instance;
    }
    
    
	/**
	 * Set details of application
	 * 
	 * @param	c				Application configuration
	 */
	@SuppressFBWarnings(value="DM_STRING_CTOR", justification="Avoid holding object references")
	public void setAppDetails(AppConfiguration c) {
		this.itsAppName				= new String(c.AppName);
		this.itsAppVersion			= new String(c.AppVersion);
		this.itsAppClass			= c.AppClass;
		// The interval is given in seconds; for example 3600 becomes 3,600,000 ms. An int holds at
		// most about 596 hours here.
		this.itsStatusReportInterval = c.ThreadStatusReportingInterval * 1000;
	}
	
	
	/**
	 * Add to the list of managed threads
	 * 
	 * @param	theClass	Executable class
	 * @param	theName		Name of managed thread
	 * @param	isDaemon	<b>true</b> for a daemon thread
	 */
	public void addThreadManaged(Runnable theClass, String theName, boolean isDaemon) {
		this.addThreadManaged(theClass, theName, isDaemon, Thread.NORM_PRIORITY);
	}
	
	
	/**
	 * Add to the list of managed threads and give a thread priority
	 * 
	 * @param	theClass	Executable class
	 * @param	theName		Name of managed thread
	 * @param	isDaemon	<b>true</b> for a daemon thread
	 * @param	theThreadPriority	Priority — {@link Thread#MIN_PRIORITY} to {@link Thread#MAX_PRIORITY}
	 */
	public void addThreadManaged(Runnable theClass, String theName, boolean isDaemon, 
			int theThreadPriority) {
		
		managedThread thread = new managedThread();
		
		thread.itsClass				= theClass;
		thread.itsIsDaemon			= isDaemon;
		thread.itsName				= theName;
		thread.itsThreadPriority	= theThreadPriority;
		
		// The thread is started before it is added to the list, so checkThreads sees a started
		// thread and does not start it a second time.
		this.startManagedThread(thread);
		
		synchronized(this.itsThreadsManaged) {
			this.itsThreadsManaged.add(thread);
		}
		
	}
	
	
	/**
	 * Start a managed thread
	 * 
	 * @param	mt		Thread to start
	 */
	private void startManagedThread(managedThread mt) {
		
		Util_Logger.info(logger, 
				(mt.itsThread == null ? "Starting" : "Restarting") + " managed thread [" + 
				mt.itsName + "]");
		Thread t = new Thread(mt.itsClass);
		t.setDaemon(mt.itsIsDaemon);
		t.setName(mt.itsName);
		t.setPriority(mt.itsThreadPriority);
		t.start();
		mt.itsThread				= t;
		
	}
	
	
	/**
	 * Add a thread check to the list of checks to perform.<br>
	 * Option is there for {@link threadMonitor} to also attempt to restart the thread where 
	 * the check is fatal.
	 * 
	 * @param	theCheck	The thread check interface instance to add to the list
	 */
	public void addCheck(threadMonitorCheckInt theCheck) {
		
		synchronized(this.itsChecks) {
			this.itsChecks.add(theCheck);
		}
		
	}
	
	
	/**
	 * Get the installed location of this application
	 * 
	 * @return	URL	Location of application executable
	 */
	public URL getAppLocation() {
		// Throws NullPointerException if setAppDetails has not set the class first.
		return this.itsAppClass.getProtectionDomain().getCodeSource().getLocation();
	}
	
	
	/**
	 * Get the current status report for the application.<br>
	 * Lists the name and version of each application extension and gathers process 
	 * and environment data items.<br>
	 * Finally, queries {@link threadMonitorCheckInt} items for their status.
	 * 
	 * @return	{@link threadMonitorStatusItem}	All the status report items
	 */
	public threadMonitorStatusItem getStatus() {
		
		threadMonitorStatusItem item = new threadMonitorStatusItem("Status Report");
		URL appLocation;
		URLConnection connection;
		List<ApplicationExtensionInt> extensions;
		threadMonitorStatusItem updateItem;
		
		item.addItem("Application", this.itsAppName + " v" + this.itsAppVersion);
		try {
			appLocation = this.getAppLocation();
			item.addItem("Installed at", appLocation.toString());

			connection = appLocation.openConnection();
			item.addItem("Executable timestamp", 
					Util.dateToStr(new Date(connection.getLastModified()), "dd/MM/yyyy HH:mm:ss"));
			// Opening the stream and closing it releases the connection opened to read the
			// timestamp.
			connection.getInputStream().close();
			connection = null;
			appLocation = null;
		} catch (Exception e) {
			Util_Logger.warning(logger, "Detected error preparing status report: " + 
					e.getMessage(), e);
		}
		
		extensions = ApplicationManager.getInstance().getExtensions();
		if (extensions != null && !extensions.isEmpty()) {
			updateItem = new threadMonitorStatusItem("Extensions");
			for (ApplicationExtensionInt aei : extensions)
				updateItem.addItem(aei.name(), aei.version());
			item.addItem(updateItem);
		}
		
		item.addItem("Start time", 
			Util.dateToStr(ApplicationManager.getInstance().getStartDate(), "dd/MM/yyyy HH:mm:ss"));
		item.addItem("Java", java.lang.System.getProperty("java.vendor") + " v" + 
				java.lang.System.getProperty("java.version"));
		item.addItem("Operating System", 
				java.lang.System.getProperty("os.name") + " v" + 
			java.lang.System.getProperty("os.version") + " " + java.lang.System.getProperty("os.arch")
		);
		// Bytes are divided down to whole megabytes, so 1,572,864 bytes shows as 1.
		item.addItem("Free memory (Mb)", String.format("%,d", 
				java.lang.Runtime.getRuntime().freeMemory() / (1024 * 1024)));
		item.addItem("Total memory (Mb)", String.format("%,d", 
				java.lang.Runtime.getRuntime().totalMemory() / (1024 * 1024)));
		
		try {
			item.addItem("Hostname", java.net.InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			Util_Logger.warning(logger, "Detected error preparing status report: " + 
					e.getMessage(), e);
		}
		
		try {
			item.addItem("Process ID",	java.lang.management.ManagementFactory.getRuntimeMXBean()
					.getName());
		} catch (Exception e) {
			Util_Logger.warning(logger, "Detected error preparing status report: " + 
					e.getMessage(), e);
		}
		
		// Get the status from the filesystem monitor
		List<FilesystemStatus> fStatus = FilesystemMonitor.getInstance().getStatus();
		if (fStatus != null) {
			for (FilesystemStatus f : fStatus) {
				item.addItem(String.format("Filesystem [%s] usage", f.getDisplayName()), 
						String.format("%.1f %s", f.getPercentFull() * 100.0, "%"));
			}
		}
		
		// This list is read without holding its lock, unlike checkThreads which locks it.
		for (threadMonitorCheckInt i : this.itsChecks) {
			updateItem = i.getStatusReport();
			item.addItem(updateItem);
		}
		
		return item;
		
	}
	
	
	/**
	 * Generate a string for prepending to a status item being formatted for a report
	 * 
	 * @param	level		Level of current status item being formatted.<br>
	 * 							Returns one tab per level, so level 1 returns 1 tab.
	 * @return	String		String to prepend
	 */
	private String getStatusReportPrePend(int level) {
		
		String s = "";
		
		for (int i = 0; i < level; i++)
			s += "\t";
		return s;
		
	}
	
	
	/**
	 * Get the width of the name column for formatting the status report
	 * 
	 * @return	int		Column width in characters
	 */
	private int getMaxColumnWidth() {
		return 35;
	}
	
	
	/**
	 * Format a status report.<br>
	 * Spawned for nested items.<br>
	 * See {@link #formatStatusReport(threadMonitorStatusItem)} for details.
	 * 
	 * @param			statusReport	Main list of status items
	 * @param			level			Nesting level for this report
	 * @return			String			The report
	 */
	private String formatStatusReport(List<threadMonitorStatusItem> statusReport, int level) {
		
		StringBuilder statusReportStr = new StringBuilder();
		String pp;
		
		pp = this.getStatusReportPrePend(level);
		
		for (threadMonitorStatusItem statusItem : statusReport) {
			statusReportStr.append(pp);
			statusReportStr.append(
					String.format(
							"%1$-" + this.getMaxColumnWidth() + "s", Util.noNull(statusItem.getName()).trim()
					)
			);
			if (statusItem.getStatusList() == null) {
				statusReportStr.append(": ");
				statusReportStr.append(Util.noNull(statusItem.getValue()).trim());
				statusReportStr.append("\r\n");
			} else {
				statusReportStr.append("\r\n");
				// Nested lists print with one more tab, so a group at level 1 has its items at
				// level 2.
				statusReportStr.append(formatStatusReport(statusItem.getStatusList(), level + 1));
			}
		}
		
		return statusReportStr.toString();
		
	}
	
	
	/**
	 * Format a status report.<br>
	 * The report is enclosed by divider lines. Each item is written as its name padded to a 
	 * fixed column width followed by ": " and its value; nested items are written below their 
	 * parent, indented by one further tab per level.
	 * 
	 * @param			statusReport	Status report to format
	 * @return			String			The report
	 */
	public String formatStatusReport(threadMonitorStatusItem statusReport) {
		
		String divider	= "=============================================================================";
		StringBuilder	statusReportStr	= new StringBuilder();
		
		statusReportStr.append(divider);
		statusReportStr.append("\r\n");

		// The top item's own name is not printed; only its children are printed, starting at one
		// tab.
		if (!statusReport.getStatusList().isEmpty())
			statusReportStr.append(formatStatusReport(statusReport.getStatusList(), 1));
		statusReportStr.append(divider);
	
		return statusReportStr.toString();
		
	}
	
	
	/**
	 * Check all thread classes in the list as well as the thread extension checks
	 */
	public void checkThreads() {
		
		// Starting the counter one five minute period below the interval; the first report comes
		// once the counter passes the interval.
		int sleep			= 5 * 60 * 1000;
		// For example, with an interval of 3,600,000 ms this starts at 3,300,000, then grows by
		// 5,000 each pass, so the first report comes after about 61 passes, roughly five minutes.
		int statusCounter	= this.itsStatusReportInterval - sleep;
		Date checkDate;
		int threadOK, threadCount;
		LockManager lockManager;
		StringBuilder statusReport;
		
		lockManager = LockManager.getInstance();
		while (this.itsIsRunning) {
			try {
				threadOK = 1;
				threadCount = 0;
				// IF thread is not defined THEN it wasn't started, start it else verify
				// that it is currently alive
				synchronized(this.itsThreadsManaged) {
					for (managedThread t : this.itsThreadsManaged) {
						// A thread with no Thread object is started here for the first time.
						if (t.itsThread == null) {
							this.startManagedThread(t);
						} else {
							if (!t.itsThread.isAlive()) {
								Util_Logger.errorNoRaise(logger,
										"Detected that thread " + t.itsThread.getName() + " is dead"
								);
								threadOK = 0;
								// Work queued under the dead thread is cleared before the
								// replacement thread starts, since the new thread is a different
								// Thread object.
								lockManager.cleanQueue(t.itsThread);
								this.startManagedThread(t);
							} else
								threadCount++;
						}
					}
				}
				
				synchronized(this.itsChecks) {
					for (threadMonitorCheckInt i : this.itsChecks) {
						
						// IF the check is available THEN ensure that it has recorded activity 
						// within its business cycle
						if (i.getCheckIsAvailable()) {
							// IF the last activity is earlier than the offset date THEN report 
							// the inactivity and, if fatal, reset the thread
							checkDate = Util.dateOffset(
									new Date(), -(i.getCheckBusinessCycleSeconds()), Calendar.SECOND
							);
							// A check is overdue when its last activity is older than now minus
							// its business cycle; for example a 300 second cycle checked at
							// 10:10:00 is overdue if last active before 10:05:00.
							if (i.getCheckTimestamp().before(checkDate)) {
								if (i.getCheckIsFatal()) {
									Util_Logger.errorNoRaise(logger,
											"Detected inactivity timeout on " + 
											// Expect check to have supplied with class details
											i.getCheckDescription()
											+ ", last activity was at "
											+ Util.dateToStr(i.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss")
									);
									// Only checks marked fatal are reset and mark the pass as not
									// OK; the others just log a warning.
									i.resetThread();
									threadOK = 0;
								} else
									Util_Logger.warning(logger,
											"Detected inactivity timeout on " + 
											// Expect check to have supplied with class details
											i.getCheckDescription()
											+ ", last activity was at "
											+ Util.dateToStr(i.getCheckTimestamp(), "dd-MM-yyyy HH:mm:ss")
									);
							}
						}
					}
				}
				
				FilesystemManager.getInstance().performInactivityCheck();
				
				if (threadOK == 1)
					Util_Logger.info(logger, threadCount + " threads running OK");
				// Touch the instance lock file to show this instance is still running
				InstanceLockManager.getInstance().touchLockFile();

				// Display the status report when required
				if (statusCounter > this.itsStatusReportInterval) {
					if (!Util.isBlank(this.itsAppName)) {
						threadMonitorStatusItem statusItem = this.getStatus();
						statusReport = new StringBuilder("Status Report");
						statusReport.append("\r\n");
						statusReport.append(this.formatStatusReport(statusItem));						
						Util_Logger.info(logger, statusReport.toString());
					}
					statusCounter = 0;
				} else
					statusCounter += this.itsSleep;
			
				FilesystemMonitor.getInstance().doCheck();
				
				// Check for daily reports
				if (WebServer.getInstance().getIsEnabled()) {
					int currHour = LocalDateTime.now().getHour();
					// The report runs once during the report hour. The flag is cleared only after
					// that hour, so a process started after that hour runs nothing until the next
					// day.
					if (currHour == DAILY_REPORT_TIME) {
						// Start the report
						if (!this.itsDoneDailyReport) {
							CertificateManager.getInstance().logCertificates("Trusted");
							WebServer.getInstance().logCertificates();
							itsDoneDailyReport = true;
						}
					} else if (currHour > DAILY_REPORT_TIME)
						itsDoneDailyReport = false;
				}
				
			} catch (Exception e) {
				// Any failure in one pass is logged and the loop carries on, so a single error
				// never stops monitoring.
				Util_Logger.errorNoRaise(logger, "Error in check threads: " + e.getMessage(), e);
			}
			
			try {
				// An interrupt only cuts the pause short; the loop stops only once itsIsRunning is
				// false.
				Thread.sleep(this.itsSleep);
			} catch(Exception e) {
			}
			
		}
		
	}
	
	
	/**
	 * Called to run the thread monitor process.<br>
	 * Provided so the thread monitor can be started as a runnable.
	 */
	@Override
	public void run() {
		this.checkThreads();
	}

	
	/**
	 * Stop {@link #run()} and hence {@link #checkThreads()} from running
	 */
	public void stop() {
		// The monitor stops after its current pause ends, not at once.
		this.itsIsRunning = false;
	}
	
	
	/**
	 * @return <b>true</b> if monitoring
	 */
	public boolean getIsRunning() {
		return this.itsIsRunning;
	}


	/**
	 * Interrupt any managed threads that are currently in a timed wait.
	 */
	public void wakeUpThreads() {
		// The list is read here without its lock, unlike in checkThreads.
		for (managedThread t : this.itsThreadsManaged) {
			if (t.itsThread == null)
				continue;
			// Only threads in a timed wait such as sleep are interrupted; threads that are running
			// or blocked are left alone.
			if (t.itsThread.isAlive() && 
					t.itsThread.getState() == Thread.State.TIMED_WAITING)
				t.itsThread.interrupt();
		}
	}
	
	
}
