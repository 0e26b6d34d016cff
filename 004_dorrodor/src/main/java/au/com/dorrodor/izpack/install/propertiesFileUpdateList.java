/*
 * Sets one key in a key=value file to a comma-joined list built from the arguments. args[0] is the
 * file, args[1] the key, args[2] a fallback value, and args[3] onward are comma-separated pieces.
 * The single name/value pair goes to the inherited processFile, and run returns true only if no
 * exception escapes.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Logger;

public class propertiesFileUpdateList extends propertiesFileUpdater {
	private static final Logger logger = Logger.getLogger(propertiesFileUpdateList.class.getName());

	public boolean run(AbstractUIProcessHandler handler, String[] args) {
	    boolean success = false;
		UIProcessHandlerWithLogging phandler = new UIProcessHandlerWithLogging(handler, logger);
		String inputf = "Unknown";
		
		try {
			phandler.startProcess("Property List Updater");
			inputf = args[0];
			String name=args[1];
			String value=args[2];
			String built=null;
			// Empty pieces are dropped, so args[3]="a,,b" and args[4]="c" build "a,b,c".
			for (int i = 3; i < args.length; i++) {
				String[] bits=args[i].split(",");
				if (bits!=null) {
					for (int j=0;j<bits.length;j++) {
						if (bits[j]!=null && bits[j].length()>0) {
							if (built!=null) {
								built+=","+bits[j];
							}
							else {
								built=bits[j];
							}
						}
					}
				}
			}
			// No non-empty piece was found, so the fallback is used; an empty fallback makes
			// processLine write "# key" instead of a value.
			if (built==null) {
				built=value;
			}
			
			phandler.logOutput("Updating "+name+" ...");
			
			String[] names=new String[1];
			String[] values=new String[1];
			
			names[0]=name;
			values[0]=built;
			
			processFile(inputf,names,values);
			
			success = true;
		} catch (Exception exception) {
			phandler.logOutput("Error processing updates to " + inputf + ": " + exception.getMessage(), exception);
		} finally {
			phandler.finishProcess();
		}
		
		return success;
	}
	
	public static void main(String[] args) throws Exception {
		propertiesFileUpdateList c = new propertiesFileUpdateList();
		c.run(null, args);
	}
}
