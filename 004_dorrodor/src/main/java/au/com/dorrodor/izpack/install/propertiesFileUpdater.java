/*
 * Rewrites a key=value text file line by line, changing only the lines whose key matches a
 * requested name and copying every other line as it is. run turns its arguments into parallel name
 * and value arrays. processFile streams the file through processLine into a ".tmp" sibling, then
 * puts that file in place of the original. Subclasses reuse processFile with their own argument
 * layouts, and keys that are not already in the file are never added.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.logging.Logger;

public class propertiesFileUpdater {
	private static final Logger logger = Logger.getLogger(propertiesFileUpdater.class.getName());

	/**
	 * A line is a candidate only if it has "=" after at least one character; its key is the
	 * trimmed text before the first "=", compared without regard to case. For "  Port = 80" and
	 * name "port": value "8080" writes "port=8080", an empty value writes "# port", and null
	 * writes "#   Port = 80". A line such as "#port=1" has key "#port" and passes through
	 * unchanged.
	 */
	private void processLine(String line, String names[], String values[], PrintWriter output) throws Exception {
		String tidyline=line.trim();
		if (tidyline.indexOf("=") > 0) {
			boolean matched=false;
			String part=tidyline.substring(0,tidyline.indexOf("=")).trim();
			for (int i=0;i<names.length;i++) {
				String name=names[i];
				String value=values[i];	
				if (part.equalsIgnoreCase(name)) {
					if (value==null) {
						output.println("# "+line);
					}
					else if (value.length()==0) {
						output.println("# "+name);
					}
					else if (value.length()>0) {
						output.println(name+"="+value);
					}
					matched=true;
					// The first matching name wins, so a later duplicate in the array is not used.
					break;
				}
			}
			if (!matched) {
				output.println(line);
			}
		}
		else {
			output.println(line);
		}
	}
	
	protected void processFile(String inputf, String names[], String values[]) throws Exception {
		String otherFile = "";
		File tempf = null;
		try {
			try (BufferedReader input = new BufferedReader(new FileReader(inputf))) {
				String line = null;
				
				otherFile = inputf + ".tmp";
				
				tempf = new File(otherFile);
				try (FileWriter fr = new FileWriter(tempf); PrintWriter output = new PrintWriter(fr);) {
					while (true) {
						line = input.readLine();
						if (line == null) {
							break;
						}
						processLine(line,names,values,output);
					}
				}
			}
			
			// Delete and rename are each tried up to ten times, with a one-second pause and a
			// garbage collection between tries so that other holders can release the file; each
			// loop stops after ten attempts without throwing.
			File file = new File(inputf);
			int count = 10;
			while (count-- > 0) {
	            if (file.delete()) {
	            	break;
	            }
	            try { Thread.sleep(1000); System.gc(); }
	            catch (InterruptedException e) {}
	        }
	
			file = new File(inputf);
			count = 10;
			while (count-- > 0) {
	           if (tempf.renameTo(file)) {
	        	   break;
	           }
	           try { Thread.sleep(1000); System.gc(); }
	           catch (InterruptedException e) {}
	        }
		}
		catch (Exception exception) {
			// The partial temp file is removed and the same exception is rethrown to the caller's
			// run.
			try { tempf.delete(); }
	        catch (Exception e) {}
			throw exception;
		}
	}
	
	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		boolean success = false;
		UIProcessHandlerWithLogging phandler = new UIProcessHandlerWithLogging(handler, logger);
		String inputf = "Unknown";
		
		try {
			String name, value;

			phandler.startProcess("Property Updater");
			inputf = args[0];

			// Arguments after the file are name/value pairs: with five arguments numit is (5-1)/2
			// = 2, and a trailing name with no value is ignored.
			int numit = (args.length - 1) / 2;
			
			if (numit > 0) {
				String names[] = new String[numit];
				String values[] = new String[numit];
				
				int pos = 0;
				for (int i = 0; i < numit; i++) {
					pos = i * 2;
					pos++;
					name = args[pos];
					pos++;
					value = args[pos];
					names[i] = name;
					values[i] = value;
					if (inputf.toLowerCase().endsWith(".properties")) {
						// Backslashes become forward slashes, so C:\app becomes C:/app, because a
						// properties loader reads a backslash as an escape.
						values[i] = value.replace('\\', '/');
					}
					phandler.logOutput("Updating " + name + " ...");
				}
				
				processFile(inputf,names,values);
			}
			
			// With no pairs the file is left untouched and true is still returned.
			success = true;
		} catch (Exception exception) {
			phandler.logOutput("Error processing updates to " + inputf + ": " + exception.getMessage(), exception);
		} finally {
			phandler.finishProcess();
		}
		
		return success;
	}
	
	public static void main(String[] args) throws Exception {
		propertiesFileUpdater c = new propertiesFileUpdater();
		c.run(null, args);
	}
}
