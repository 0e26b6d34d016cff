/*
 * Holds the SignalR event source settings: the hub URL and a list of event names, both read from
 * properties under keys built from the source id. Both default to null. The default setup runs
 * again after deserialization.
 */
package au.com.dorrodor.Common.FileSystem.SignalR;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;

import java.io.ObjectStreamException;
import java.util.Properties;

public class EventSourceSignalRConfig extends EventSourceConfigBase {

	@Override
	public String getProtocol() {
		return "SIGNALR";
	}

	public String getEventSourceScopeLabel() {
		return "api_scope";
	}

	public String NotificationURL;

	/**
	 * A comma-separated list of event names; the notification handler splits it on commas and
	 * subscribes each non-blank name.
	 */
	public String SubscribedEvents;

	// Load the data source specific configuration elements
	@Override
	public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception {

		NotificationURL = getConfig(p, theConfigPrefix, theId + "_notification_url", null);

		SubscribedEvents = getConfig(p, theConfigPrefix, theId + "_susbcribed_events", null);

		// Set any default values
		setDefaultValues();

	}

	@Override
	public void setDefaultValues() {

	}

	// Support for serialization
	protected Object readResolve() throws ObjectStreamException {

		// Set any default values
		setDefaultValues();

		return this;
	}

}
