package au.com.dorrodor.Common.Java;

import java.time.OffsetDateTime;
import java.util.Date;

/**
 * The one source of "now" for the application (the system clock).
 */
public final class TimeManager {

	private TimeManager() {
	}

	public static Date getCurrDate() {
		return new Date();
	}

	/**
	 * Uses the offset of the system default zone at this instant.
	 */
	public static OffsetDateTime getCurrOffsetDateTime() {
		return OffsetDateTime.now();
	}
}
