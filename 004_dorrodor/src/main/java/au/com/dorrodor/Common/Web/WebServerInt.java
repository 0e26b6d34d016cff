package au.com.dorrodor.Common.Web;

/**
 * A web server implementation.
 * 
 *
 */
public interface WebServerInt {
	/**
	 * Configure the service.
	 * @param theConfig The configuration object.
	 * @throws Exception Configuraton failed.
	 * 
	 */
	void configure(WebServerConfig theConfig) throws Exception;


	/**
	 * Start the listener.
	 * @throws Exception Start up failed.
	 * 
	 */
	void start() throws Exception;


	/**
	 * Stop the listener.
	 * @throws Exception Shutdown failed.
	 * 
	 */
	void stop() throws Exception;
	
}
