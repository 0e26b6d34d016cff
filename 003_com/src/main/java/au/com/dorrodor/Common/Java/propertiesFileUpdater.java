package au.com.dorrodor.Common.Java;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to carry out updates to property files. Replacement properties are given in a {@link List}  
 * of {@link propertiesFileEntry} and are applied to a given input file. The output is written to 
 * a temporary file with the suffix <i>.tmp</i> which then replaces the input file. Lines that are 
 * not updated, including comments, are preserved.<br>
 * An update with a blank value is written as a comment. An update with InsertAfter set is written 
 * immediately after the named property.<br>
 * Any update not written once all lines in the input file have been processed is reported as an 
 * error and the input file is left unchanged.<br>
 * For files ending in <i>.properties</i> backslashes in values are converted to forward slashes.
 */
public class propertiesFileUpdater {

	private static Logger logger = LoggerFactory.getLogger(propertiesFileUpdater.class);
	
	
	/**
	 * Write out a property unless it has already been written.<br>
	 * A blank value is written as a comment. The property is marked as processed, then the first 
	 * update whose InsertAfter names this property is written directly after it, so that 
	 * properties can be inserted recursively after others.
	 * 
	 * @param	pfe			The property to process
	 * @param	theUpdates	Details of all updates to perform
	 * @param	pw			The output file to write to
	 * @throws	Exception	Thrown if an error occurs
	 */
	private void processProperty(propertiesFileEntry pfe, List<propertiesFileEntry> theUpdates, 
			PrintWriter pw) throws Exception {
		
		// Write out the new property
		if (!pfe.FoundEntry) {
			// A blank value is written as a commented name rather than "Name=", so the property
			// ends up disabled rather than set to empty.
			if (Util.isBlank(pfe.Value))
				pw.println("# " + pfe.Name);
			else
				pw.println(pfe.Name + "=" + pfe.Value);
			// The entry is marked before any recursive insert, so an InsertAfter chain that loops
			// back to this property stops here instead of recursing without end.
			pfe.FoundEntry = true;
			for (propertiesFileEntry update : theUpdates) {
				if (Util.isBlank(update.InsertAfter))
					continue;
				// The property name is trimmed but InsertAfter is not, so an InsertAfter with
				// surrounding spaces never matches.
				if (!pfe.Name.trim().equalsIgnoreCase(update.InsertAfter))
					continue;
				processProperty(update, theUpdates, pw);
				// Only the first such update is inserted here
				break;
			}
		}

	}
	
	
	/**
	 * Process a line of the input file. If the property name on the line matches an update then 
	 * the update replaces the line, otherwise the line is written out unchanged. Any update that 
	 * is to be inserted after this property is then written.
	 * 
	 * @param	theLine		The line to process
	 * @param	theUpdates	Details of all updates to perform
	 * @param	pw			The output file to write to
	 * @throws	Exception	Thrown if an error occurs
	 */
	private void processLine(String theLine, List<propertiesFileEntry> theUpdates, 
			PrintWriter pw) throws Exception {
		
		// Only the text before the first "=" is compared, so comment lines and lines without "="
		// match an update only if their whole text equals an update name, ignoring case and
		// surrounding spaces.
		String entryName = theLine.split("=")[0];
		boolean entryUpdated = false;
		for (propertiesFileEntry pfe : theUpdates) {
			if (entryName.trim().equalsIgnoreCase(pfe.Name)) {
				processProperty(pfe, theUpdates, pw);
				entryUpdated = true;
				// Allow only one update
				break;
			}
		}

		// Retain line if no update found
		if (!entryUpdated)
			pw.println(theLine);

		// Process update that is to be added after this one
		for (propertiesFileEntry pfe : theUpdates) {
			// Allow only one insert
			if (!Util.isBlank(pfe.InsertAfter) && 
					entryName.trim().equalsIgnoreCase(pfe.InsertAfter)) {
				// processProperty skips entries already written, so an update that replaced this
				// line and also names it in InsertAfter is not written twice.
				processProperty(pfe, theUpdates, pw);
				break;
			}
		}
		
	}
	
	
	/**
	 * Process input file with updates
	 * 
	 * @param	theInputFile	Name of input file
	 * @param	theUpdates		Details of all updates to perform
	 * @throws	Exception		Thrown if an error occurs
	 */
	protected void processFile(String theInputFile, List<propertiesFileEntry> theUpdates) 
			throws Exception {
		
	    String line;
	    String tmpFileName = theInputFile + ".tmp";
	    
		try {
			
			// Make a new file and process
			try (FileReader fr = new FileReader(theInputFile);
					BufferedReader br = new BufferedReader(fr);
					FileWriter fw = new FileWriter(tmpFileName);
					PrintWriter pw = new PrintWriter(fw)) {
				// Every input line is passed on, so a file with no lines still fails the missing
				// property check below unless there are no updates.
				for (;;) {
					line = br.readLine();
					if (line == null)
						break;
					processLine(line, theUpdates, pw);
				}
				
				// Check for missing properties
				for (propertiesFileEntry pfe : theUpdates)
					if (!pfe.FoundEntry)
						throw new Exception("Detected missing property [" + pfe.Name + "] in " + 
								theInputFile);
			}
			
		    // Rename files
			FileUtilities.renameFile(tmpFileName, theInputFile);

		} catch (Exception e) {
			// Any failure, including a missing property, removes the partial temporary file and
			// leaves the input file untouched, then rethrows the original exception.
			try {
				FileUtilities.deleteFile(tmpFileName);
			} catch (Exception e1) {
				// Do nothing if delete of temporary failed as it could be it was never created
			}
			throw e;
		}
		
	}
	
	
	/**
	 * Main execution which performs updates to the given input file.<br>
	 * Converts all backslashes to forward slashes in <i>.properties</i> files and passes 
	 * the update to {@link #processFile(String, List)}.
	 * 
	 * @param	theInputFile	Name of input file
	 * @param	theUpdates		Details of all updates to perform
	 * @throws	ApplicationException	Thrown if an error occurs
	 */
	public void run(String theInputFile, List<propertiesFileEntry> theUpdates) 
			throws ApplicationException {
		
		try {
			// A null update list does nothing and does not touch the file; an empty list rewrites
			// the file unchanged.
			if (theUpdates != null) {
				for (propertiesFileEntry u : theUpdates) {
					// Change backslashes to forward slashes
					if (theInputFile.toLowerCase().endsWith(".properties") && u.Value != null)
						u.Value = u.Value.replace('\\', '/');
				}
				processFile(theInputFile, theUpdates);
			}
				
		} catch (Exception e) {
			// Util_Logger.error always throws, so every failure leaves this method as an
			// ApplicationException after being logged.
			Util_Logger.error(logger, "Error processing updates to " + theInputFile + ": " + 
					e.getMessage(), e);
		}
		
	}
	
	
}
