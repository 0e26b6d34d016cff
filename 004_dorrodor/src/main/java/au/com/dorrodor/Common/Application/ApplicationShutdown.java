package au.com.dorrodor.Common.Application;

/**
 * JVM shutdown hook that shuts the registered application and its services down.
 */
public class ApplicationShutdown extends Thread {

	public ApplicationShutdown() {
		// Naming the thread makes the hook recognisable in thread dumps.
		super("ApplicationShutdown");
	}

	@Override
	public void run() {
		ApplicationManager.getInstance().shutdown();
	}
}
