package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Handles the signals named by -DshutdownSignal (used instead of a shutdown hook): shuts the
 * application down, then ends the JVM.
 */
public class SignalHandlerImpl implements SignalHandler {

	private static Logger logger = LoggerFactory.getLogger(SignalHandlerImpl.class);

	@Override
	public void handle(Signal theSignal) {
		Util_Logger.info(LogMarker.APP_STATE, logger, "Received signal " + theSignal.getName() + ", shutting down");
		ApplicationManager.getInstance().shutdown();
		// Exits with status 0 once shutdown has returned; there is no shutdown hook here to run it
		// again.
		System.exit(0);
	}
}
