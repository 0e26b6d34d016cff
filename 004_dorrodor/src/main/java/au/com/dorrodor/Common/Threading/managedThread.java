package au.com.dorrodor.Common.Threading;

/**
 * Holds preferences and objects representing managed threads that run by the threadMonitor class.
 * 
 *
 */


class managedThread {
	/**
	 * Fields are set by threadMonitor; itsThread is replaced whenever the thread is restarted.
	 */
	public Runnable itsClass;
	
	public String itsName;
	
	public boolean itsIsDaemon;
	
	public int itsThreadPriority; 

	public Thread itsThread;
}
