/*
 * Static logging helpers that format printf-style messages, write them to an SLF4J logger and pass
 * info, warning and error text on to registered LogListenerInt listeners. The shorter overloads
 * fill in a null marker or exception and delegate to the fullest form of each level. The error
 * methods log and then end by throwing ApplicationException, while errorNoRaise wraps them and
 * discards that exception. Debug and trace output is never passed to the listeners.
 */
package au.com.dorrodor.Common.Logging;

import au.com.dorrodor.Common.Application.ApplicationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * This class provides static utility methods good wrappers and overloaded forms of the general logging functions
 * 
 *
 */

public class Util_Logger {
	/**
	 * Shared by every call in the process; listeners are notified in the order they were added,
	 * and one added twice is notified twice.
	 */
	private static List<LogListenerInt> listeners = new ArrayList<LogListenerInt>();

	public static void addListener(LogListenerInt l)  {
		listeners.add(l);
	}

	/**
	 * A null or empty argument list returns the text untouched, so a message such as "100% done"
	 * logged with no arguments is not run through String.format; with arguments, formatMessage("%d
	 * files", 3) gives "3 files".
	 */
	private static String formatMessage(String theMessage, Object... args){
		if (args == null) {
			return theMessage;
		} else if (args.length > 0) {
			return String.format(theMessage, args);
		} else {
			return theMessage;
		}
	}
	
	public static void debug(Logger logger, String theMessage, Object... args){
		debug(null, logger, theMessage, args);
	}
	
	public static void debug(Marker marker, Logger logger, String theMessage, Object... args){
		logger.debug(marker, formatMessage(theMessage, args));
	}

	public static void trace(Logger logger, String theMessage, Object... args){
		logger.trace(formatMessage(theMessage, args));
	}

	public static void info(Logger logger, String theMessage, Object... args){
		info(null, logger, theMessage, args);
	}
	
	public static void info(Marker marker, Logger logger, String theMessage, Object... args){
		String s = formatMessage(theMessage, args);
		logger.info(marker, s);
		
		// The logger is written first, so the listeners receive exactly the formatted text that
		// was logged.
		for (LogListenerInt lli : listeners) {
			lli.info(marker, s);
		}
	}

	public static void warning(Logger logger, String theMessage, Object... args){
		// Passes a null exception, which takes the plain-warning branch of the full overload.
		warning(logger, null, theMessage, args);
	}
	
	public static void warning(Marker marker, Logger logger, String theMessage, Object... args){
		warning(marker, logger, null, theMessage, args);
	}
	
	public static void warning(Logger logger, Exception e, String theMessage, Object... args){
		warning(null, logger, e, theMessage, args);
	}

	public static void warning(Marker marker, Logger logger, Exception e, String theMessage, Object... args){
		String s = formatMessage(theMessage, args);
		if (e == null) {
			logger.warn(marker, s);

			for (LogListenerInt lli : listeners) {
				lli.warning(marker, s);
			}
		} else {
			// An ApplicationException is neither logged nor sent to listeners here; only other
			// exceptions are logged with their stack trace.
			if (!(e instanceof ApplicationException)) {
				logger.warn(marker, s, e);

				for (LogListenerInt lli : listeners) {
					lli.warning(marker, s);
				}

			}
		}
	}
	
	public static void error(Logger logger, String theMessage, Object... args) throws ApplicationException  {
		// The cast binds the call to the overload that takes an exception, with no exception
		// given.
		error(null, logger, (Exception)null, theMessage, args);
	}
	
	public static void error(Marker marker, Logger logger, String theMessage, Object... args) throws ApplicationException  {
		error(marker, logger, (Exception)null, theMessage, args);
	}
	
	public static void error(Marker marker, Logger logger, Exception e, String theMessage, Object... args) throws ApplicationException  {
		String s = formatMessage(theMessage, args);
 		if (e == null) {
			logger.error(marker, s);

			for (LogListenerInt lli : listeners) {
				lli.error(marker, s);
			}

			// With no cause, the formatted text becomes the message of a new ApplicationException.
			throw new ApplicationException(s);
		} else {
			// An existing ApplicationException is rethrown unchanged without being logged again;
			// any other exception is logged with its stack trace and wrapped as the cause.
			if (e instanceof ApplicationException) {
				throw (ApplicationException)e;
			} else {
				logger.error(marker, s, e);

				for (LogListenerInt lli : listeners) {
					lli.error(marker, s);
				}

				throw new ApplicationException(s, e);
			}
		}
	}
	
	public static void error(Logger logger, Exception e, String theMessage, Object... args) throws ApplicationException{
		error(null, logger, e, theMessage, args);
	}	

	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification="Method is intended to absorb exceptions")
	public static void errorNoRaise(Marker marker, Logger logger, Exception e, String theMessage, Object... args){
		try {
			// The error call ends by throwing, so this catch is what turns it into a log-only
			// call.
			error(marker, logger, e, theMessage, args);
		} catch ( Exception e2 ) {
			// Ignore
		}
	}
	
	public static void errorNoRaise(Logger logger, Exception e, String theMessage, Object... args){
		errorNoRaise(null, logger, e, theMessage, args);
	}
	
	// Log the value, but dont raise an exception ..
	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification="Method is intended to absorb exceptions")
	public static void errorNoRaise(Logger logger, String theMessage, Object... args){
		try {
			error(logger, theMessage, args);
		} catch ( Exception e2 ) {
			// Ignore
		}
	}

	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification="Method is intended to absorb exceptions")
	public static void errorNoRaise(Marker marker, Logger logger, String theMessage, Object... args) {
		try {
			error(marker, logger, theMessage, args);
		} catch ( Exception e2 ) {
			// Ignore
		}
	}
}
