package au.com.dorrodor.Common.FileSystem.SignalR;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationInt;

public class fsEventNotificationFactorySignalR extends fsEventNotificationFactoryBase {

	// Private constructor prevents instantiation from other classes
	private fsEventNotificationFactorySignalR() {
		// Specify the protocol handled by this factory
		super("SIGNALR");
	}

	/**
	 * SingletonHolder is loaded on the first execution of Singleton.getInstance()
	 * or the first access to SingletonHolder.INSTANCE, not before.
	 */
	private static class SingletonHolder {
		/**
		 * Built lazily and once, by the JVM's class initialization, which also makes creation
		 * thread-safe without locking.
		 */
		private static fsEventNotificationFactorySignalR instance = new fsEventNotificationFactorySignalR();
	}

	public static fsEventNotificationFactorySignalR getInstance() {
		return SingletonHolder.instance;
	}

	// Create a file event source handler of the specific type
	@Override
	public fsEventNotificationInt createInstance(EventSourceConfigBase cb) throws Exception {

		// The config passed in must be an EventSourceSignalRConfig, because the handler
		// constructor casts it.
		return new fsEventNotificationSignalR(cb);

	}
}
