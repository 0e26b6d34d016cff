package au.com.dorrodor.Common.Logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * This class defines application level markers for log files
 */

public class LogMarker {
	/**
	 * Used for security events
	 */
	public static final Marker SECURITY = MarkerFactory.getMarker("SECURITY");

	/**
	 * Used for application state events
	 */
	public static final Marker APP_STATE = MarkerFactory.getMarker("APP_STATE");

}
