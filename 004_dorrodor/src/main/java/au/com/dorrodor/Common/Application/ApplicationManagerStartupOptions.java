/*
 * Holds which services ApplicationManager.init brings up, as a fluent builder: each start or
 * create method sets one flag and returns the same object, and each getter reads one flag back.
 * Flags can only be turned on; nothing clears one once set.
 */
package au.com.dorrodor.Common.Application;

/**
 * The services that ApplicationManager.init starts; built with ApplicationManager.buildStartOptions(),
 * every service is off until asked for.
 */
public class ApplicationManagerStartupOptions {

	/**
	 * All seven flags start false, so an object nobody configured starts no service.
	 */
	private boolean itsStartDatabase = false;
	private boolean itsStartWebServer = false;
	private boolean itsStartDistributedMessaging = false;
	private boolean itsStartFileSystemMonitor = false;
	private boolean itsStartFileSystemManager = false;
	private boolean itsStartAuthenticationManager = false;
	private boolean itsCreateClientCertificateStore = false;

	/**
	 * Chaining, e.g. new ApplicationManagerStartupOptions().startDatabase().startWebServer(),
	 * gives getStartDatabase and getStartWebServer true and the other five false; calling a method
	 * twice changes nothing.
	 */
	public ApplicationManagerStartupOptions startDatabase() {
		itsStartDatabase = true;
		return this;
	}

	public ApplicationManagerStartupOptions startWebServer() {
		itsStartWebServer = true;
		return this;
	}

	public ApplicationManagerStartupOptions startDistributedMessaging() {
		itsStartDistributedMessaging = true;
		return this;
	}

	public ApplicationManagerStartupOptions startFileSystemMonitor() {
		itsStartFileSystemMonitor = true;
		return this;
	}

	public ApplicationManagerStartupOptions startFileSystemManager() {
		itsStartFileSystemManager = true;
		return this;
	}

	public ApplicationManagerStartupOptions startAuthenticationManager() {
		itsStartAuthenticationManager = true;
		return this;
	}

	public ApplicationManagerStartupOptions createClientCertificateStore() {
		itsCreateClientCertificateStore = true;
		return this;
	}

	/**
	 * Getters only report flags; they neither start services nor check how the chosen services
	 * depend on each other.
	 */
	public boolean getStartDatabase() {
		return itsStartDatabase;
	}

	public boolean getStartWebServer() {
		return itsStartWebServer;
	}

	public boolean getStartDistributedMessaging() {
		return itsStartDistributedMessaging;
	}

	public boolean getStartFileSystemMonitor() {
		return itsStartFileSystemMonitor;
	}

	public boolean getStartFileSystemManager() {
		return itsStartFileSystemManager;
	}

	public boolean getStartAuthenticationManager() {
		return itsStartAuthenticationManager;
	}

	public boolean getCreateClientCertificateStore() {
		return itsCreateClientCertificateStore;
	}
}
