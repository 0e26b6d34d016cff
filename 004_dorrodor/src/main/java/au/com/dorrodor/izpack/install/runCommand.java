/*
 * Runs one command line built from the arguments and reports whether it exited with status 0.
 * args[0] "Y" selects Windows cmd and any other value selects bash. args[1] is a log file that
 * output is appended to when it is non-empty, and the remaining arguments are chained into the
 * command. Each output line goes to that file and to the process handler, and a failure raises an
 * error dialog.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Scanner;
import java.util.logging.Logger;

public class runCommand {
	private static final Logger logger = Logger.getLogger(runCommand.class.getName());

	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		UIProcessHandlerWithLogging phandler = new UIProcessHandlerWithLogging(handler, logger);
		boolean success=false;
		BufferedWriter buff=null;
		StringBuffer cmd = new StringBuffer("");
		String outfile=null;
		
		try {
			int pos=0;
			boolean cswin=args[pos++].equalsIgnoreCase("Y");
			outfile=args[pos++];
			
			if (outfile!=null && outfile.length()>0) {
				/* Setup log file */
				buff=new BufferedWriter(new FileWriter(outfile, true));
			}
			
			// Commands are joined with " & " for cmd or " ; " for bash, so N, "", "cd /tmp", "ls"
			// gives "cd /tmp ; ls"; each command runs whatever the status of the one before it.
			for (int i=pos;i<args.length;i++) {
				
				if (i>pos) {
					if (cswin) {
						 cmd.append(" & ");
					}
					else {
						 cmd.append(" ; ");
					}
				}
				
				cmd.append(args[i]);
			}
			
			phandler.logOutput("Running OS command " + cmd.toString());
			
			new ProcessBuilder("/bin/bash","-c",cmd.toString());
			ProcessBuilder processBuilder;
			if (cswin) {
				processBuilder = new ProcessBuilder("cmd", "/c",cmd.toString());
			}
			else {
				processBuilder = new ProcessBuilder("/bin/bash", "-c",cmd.toString());
			}
			// Standard error is merged into standard output so one reader sees all of it, in
			// order.
			processBuilder.redirectErrorStream(true);
			Process process = processBuilder.start();
			
			Scanner scanner = new Scanner(process.getInputStream());
			// Output is read to the end before waitFor, so the child cannot stall on a full output
			// pipe.
			while (scanner.hasNextLine()) {
				String nxtLine=scanner.nextLine();
				
				if (buff!=null) {
					buff.write(nxtLine);
					buff.write("\n");
				}
				
				phandler.logOutput(nxtLine);
			}
			process.waitFor();
			
			success=process.exitValue()==0;
			
			if (buff!=null) {
				buff.flush();
			}
			
		} catch (Exception exception) {
			phandler.logOutput("Error running OS command " + cmd.toString() + ": " + exception.getMessage(), exception);
		}
		finally {
			/* Close log file */
			try { buff.close(); } catch (Exception e) { }
		}
		
		// The message names the log file whenever args[1] was read; otherwise it shows the command
		// text.
		if (!success) {
			if (outfile!=null) {
				phandler.emitError("Operating system command error", "Error running OS command, please check log file "+outfile);
			}
			else {
				phandler.emitError("Operating system command error", "Error running OS command "+cmd.toString()+", please check command details");
			}
		}
		
		return success;
	}
}
