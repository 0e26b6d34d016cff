package au.com.dorrodor.Common.Logging;

import au.com.dorrodor.Common.Application.ApplicationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General utility methods for the logger. Handles error processing and notifies 
 * registered log listeners of warnings and errors.
 */
public class Util_Logger {

	private static Logger logger = LoggerFactory.getLogger(Util_Logger.class);
	
	/**
	 * The list is unsynchronised, so listeners should be added before other threads start logging.
	 */
	private static List<LogListenerInt> listeners = new ArrayList<LogListenerInt>();
	
	public static void addListener(LogListenerInt l) {
		listeners.add(l);
	}

	
	/**
	 * Generates debug output
	 * 
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 */
	public static void debug(Logger theLogger, String theMessage) {
		theLogger.debug(theMessage);
	}

	
	/**
	 * Generates information output for user
	 * 
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 */
	public static void info(Logger theLogger, String theMessage) {
		theLogger.info(theMessage);
	}
	
	
	/**
	 * Generates warning output for user and notifies the listeners.<br>
	 * 
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 */
	public static void warning(Logger theLogger, String theMessage) {
		Util_Logger.warning(theLogger, theMessage, null);
	}
	
	
	/**
	 * Generates warning output for user and notifies the listeners.<br>
	 * If the exception is an {@link ApplicationException} nothing is output.
	 * 
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 * @param	theException	Exception causing warning. Can be <b>null</b>
	 */
	public static void warning(Logger theLogger, String theMessage, Exception theException) {
		
		// A warning with no exception is always logged and passed on to every listener.
		if (theException == null) {
			theLogger.warn(theMessage);
			for (LogListenerInt lli : listeners) {
				lli.warning(theMessage);
			}
		} else if (!(theException instanceof ApplicationException)) {
			// An ApplicationException is taken as already reported, so it is neither logged nor
			// passed to listeners.
			theLogger.warn(theMessage, theException);
			for (LogListenerInt lli : listeners) {
				lli.warning(theMessage);
			}
		}
		
	}
	
	
	/**
	 * Generates error output for user and throws a processing error.
	 * 
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 * @throws	ApplicationException		Thrown to cancel the application
	 */
	public static void error(Logger theLogger, String theMessage) throws ApplicationException {
		
		Util_Logger.error(theLogger, theMessage, null);
		
	}

	
	/**
	 * Generates error output for user and throws a processing error.<br>
	 * An {@link ApplicationException} passed in is rethrown without being output again.
	 *  
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 * @param	theException	Exception causing error. Can be <b>null</b>
	 * @throws	ApplicationException	Thrown to cancel the application
	 */
	public static void error(Logger theLogger, String theMessage, Exception theException) 
			throws ApplicationException {
		
		if (theException == null) {
			theLogger.error(theMessage);
			for (LogListenerInt lli : listeners) {
				lli.error(theMessage);
			}
			// Every path of this method ends in a throw, so callers never continue after it
			// returns normally.
			throw new ApplicationException(theMessage);
		}
		
		// An ApplicationException is rethrown as the same object, so its message is kept and the
		// given message is dropped without being logged.
		if (theException instanceof ApplicationException)
			throw (ApplicationException) theException;
		
		theLogger.error(theMessage, theException);
		for (LogListenerInt lli : listeners) {
			lli.error(theMessage);
		}
		throw new ApplicationException(theMessage);
		
	}
	
	
	/**
	 * Generates error output for user but does not throw the processing error<br>
	 * Purpose of this message is to just ignore exception and log that you have done so
	 *  
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 * @param	theException	Exception causing error. Can be <b>null</b>
	 */
	@SuppressFBWarnings(value="DE_MIGHT_IGNORE", justification="Method is intended to absorb exceptions")
	public static void errorNoRaise(Logger theLogger, String theMessage, Exception theException) {
		
		// Generate the content and ignore any exception raised
		try {
			// Both the ApplicationException raised by error and any exception from a logger or
			// listener are swallowed here.
			Util_Logger.error(theLogger, theMessage, theException);
		} catch (Exception e) {
		}
		
	}
	

	/**
	 * Generates error output for user but does not throw the processing error<br>
	 * Purpose of this message is to just ignore exception and log that you have done so
	 *  
	 * @param	theLogger	Common logger
	 * @param	theMessage	Message to output
	 */
	@SuppressFBWarnings(value="DE_MIGHT_IGNORE", justification="Method is intended to absorb exceptions")
	public static void errorNoRaise(Logger theLogger, String theMessage) {
		
		// Generate the content and ignore any exception raised
		try {
			Util_Logger.error(theLogger, theMessage);
		} catch (Exception e) {
		}
		
	}
	
	
}
