/*
 * Callback contract for receiving formatted error, warning and info messages together with their
 * SLF4J marker.
 */
package au.com.dorrodor.Common.Logging;

import org.slf4j.Marker;

public interface LogListenerInt {
    void error(Marker marker, String message);
    void warning(Marker marker, String message);
    void info(Marker marker, String message);
}
