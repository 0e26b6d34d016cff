package au.com.dorrodor.Common.Application;

/**
 * Simple application interface.
 *
 */
public interface ApplicationInt {
    public String getAppName();
    
    public String getAppVersion();

    // Shutdown the application
	public void stop();

	// Notify the application all threads have shutdown.
    public void finaliseShutdown();
}
