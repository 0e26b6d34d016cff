package au.com.dorrodor.Common.Application;

/**
 * A library loaded by ApplicationManager from the application_extension_class setting (a class with a
 * no-argument constructor): initialised after the core managers are configured, started in register()
 * before the web server and stopped first on shutdown.
 */
public interface ApplicationExtensionInt {

	public String name();

	public String version();

	public void initialise() throws Exception;

	public void start() throws Exception;

	/**
	 * Called before the other services shut down, so they are still available here.
	 */
	public void stop() throws Exception;
}
