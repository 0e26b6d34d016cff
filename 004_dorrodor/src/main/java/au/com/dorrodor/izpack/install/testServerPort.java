/*
 * Tells whether a TCP port on this machine can be bound, both as an installer process step and as
 * a validator for a user-input field. Both paths parse the port text and call
 * checkPortIsAvailable.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;

import java.net.ServerSocket;
import java.util.logging.Logger;

public class testServerPort implements Validator {
	private static final Logger logger = Logger.getLogger(testServerPort.class.getName());
	
	/**
	 * Binding a ServerSocket and closing it at once shows the port was free. A port in use, a
	 * refused bind or a value outside 0 to 65535 throws and gives false, and port 0 binds any free
	 * port, so it gives true.
	 */
	private boolean checkPortIsAvailable(int portval) {
		try {
			ServerSocket socket = new ServerSocket(portval);
			socket.close();
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		UIProcessHandlerWithLogging uHandler = new UIProcessHandlerWithLogging(handler, logger);
		boolean available = false;
		int portval = 0;

		try {
			portval = Integer.parseInt(args[0]);
			available = checkPortIsAvailable(portval);
			if (available) {
				uHandler.logOutput("Confirmed web server port " + portval + " available");
			}
		} catch (Exception exception) {
			// A non-numeric argument lands here and then also triggers the not-available error
			// below, because available stays false.
			uHandler.emitError("Web server port error", "Error checking web server port: " + exception.getMessage(), exception);
		}
		
		if (!available) {
			uHandler.emitError("Web server port error", "Web server port " + portval + " is not available, please choose a different port");
		}
		
		return available;
	}
	
	/**
	 * Checks the panel's first field (index 0); text that does not parse gives false.
	 */
	public boolean validate(ProcessingClient client) {
		boolean success = false;
		int afield = 1 - 1;
		
		try {
			int temp=Integer.parseInt(client.getFieldContents(afield));
			
			success=checkPortIsAvailable(temp);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
		return success;
	}
}
