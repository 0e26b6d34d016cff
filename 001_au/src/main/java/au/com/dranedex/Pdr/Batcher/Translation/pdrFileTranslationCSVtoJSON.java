package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.CSV.Csv;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a .FLATCSV file into a JSON document of the form {"data": [ {...}, ... ]}. The first line
 * gives the keys, and every later line becomes one object.
 */
public class pdrFileTranslationCSVtoJSON extends pdrFileTranslationBase
	                                   implements pdrFileTranslationInt {
    private static Logger  logger = LoggerFactory.getLogger(pdrFileTranslationCSVtoJSON.class);
	
    
	/**
	 * This parser is shared by every call on this instance.
	 */
	private final Csv csvParser = new Csv();   
	    	
	private static final String PARAM_DATE_FORMAT = "date_format";
	private static final String PARAM_DATE_MIN_LENGTH = "date_min_length";
	    

	/**
	 * A default constructor for the class.
	 * 
	 */
	public pdrFileTranslationCSVtoJSON() {
		// Both date parameters are required, so parseParams fails when either one is missing.
		super("CSV_TO_JSON");
		
		super.registerParam("d", PARAM_DATE_FORMAT, true, "The date format specification");
		super.registerParam("l", PARAM_DATE_MIN_LENGTH, true, "The minimum length of a date field");
	}

	
	/********************************************************************************************
     * This operation tests whether the translator should be applied to a file or not.
	 * 
     * @param theFile
     *            The name or pattern of the file.                   

     * @return Whether to apply translator to the file.
	 ********************************************************************************************/
	@Override
	public boolean acceptFile(fsFileInfo theFile) {
		return (theFile.getFilename().toUpperCase().endsWith(".FLATCSV"));
	}

	
	/********************************************************************************************
     * This operation applies the translation to a file.
     *
     * @param theFile
     *            The name or pattern of the file to translate. This should not be the full
     *             path, just the name.
     *                   
     * @param theWorkingDirectory
     *            The directory to carry out the translation in.
     *            
     * @param theThreadId
     *            The ID of the current thread. Allows for file names to be unique for each 
     *            thread.

     * @return A list of files after the translation has been applied. The path of each file
     *            will be given as an absolute path. The file instances must be created by the 
     *            translator, not just changed. This is needed to ensure that files are not
     *            removed by another process. For example, an archival process could be
     *            attempting to remove files from the unprocessed directory at the same time as
     *            a translation process is running that has identified a file as old. When the 
     *            translation process creates its own copy of the file info, the archival
     *            process can detect if the file has been changed and accidentally not remove
     *            it.
	 * @throws Exception 
	 ********************************************************************************************/
	@Override
	public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
    	List<fsFileInfo> wReturn = new ArrayList<fsFileInfo>();
    	String dateFormat = getParam(PARAM_DATE_FORMAT);
    	// A missing or non-numeric date_min_length throws NumberFormatException here, before any
    	// file is opened.
    	int minDateLength = Integer.parseInt(getParam(PARAM_DATE_MIN_LENGTH));
    	
		String srcFile = theWorkingDirectory + "/" + theFile.getFilename();
		String tmpFile = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
		
		// getName is used here, not getFilename, to build the output name.
		String dstFilename = theFile.getName() + ".json";
		String dstFile = theWorkingDirectory + "/" + dstFilename;
		
		long lineNum = 0;
		String line = "";
		String[] headers = null;
		try (	BufferedWriter writer = Files.newBufferedWriter(Paths.get(tmpFile));) {
			try (	BufferedReader reader = new BufferedReader(new FileReader(srcFile)); ) {
				while ((line = reader.readLine()) != null) {
					lineNum++;
					
					String[] cols = csvParser.parse(line);
					if (lineNum == 1) {
						// Write the header line.
						headers = cols;
						// The opening bracket is written only after a header line has been read.
						// An empty source file produces an empty output file.
						writer.write("{\"data\": [");
					} else {
						// Write the data row.
						if (lineNum > 2) {
							writer.write(",");
						}
						writer.write("{");
						// The header count decides the keys. Extra columns are dropped, and
						// missing ones become null.
						for (int i = 0; i < headers.length; i++) {
							if (i > 0) {
								writer.write(",");
							}
							writer.write("\"");
							// Headers and values are escaped for JSON before they are written.
							writer.write(escapeJson(headers[i]));
							writer.write("\": ");
							
							// Get the value
							String value = null;
							if (i < cols.length) {
								value = cols[i];
								// Only values of at least minDateLength characters are tried as
								// dates. A failed parse leaves the value unchanged.
								if (value != null && value.length() >= minDateLength) {
									try {
										Date date = Util.strToDate(value, dateFormat);
										value = JsonUtilities.dateToStr(date);
									} catch (Exception e) {
										// Its not a date, just keep the value.
									}
								}
							}
							// Blank values, including cells that are missing, are written as JSON
							// null. Every other value is written as a quoted string.
							if (Util.isBlank(value)) {
								writer.write("null");
							} else {
								writer.write("\"");
								writer.write(escapeJson(value));
								writer.write("\"");
							}
						}
						writer.write("}");					
					}
				}
				// The closing bracket is written only when a header was seen, which keeps the
				// output matched to the opening bracket.
				if (headers != null) {
					writer.write("]}");
				}
				writer.flush();
				writer.close();
			} catch (Exception e) {
				// A read or write error is only logged. The rename and delete below still run, so
				// a partial JSON file replaces the source.
				Util_Logger.error(logger, "Error processing CSV to JSON translation: " + e.getMessage(), e);
			}
			FileUtilities.renameFile(tmpFile, dstFile);
			// The source file is removed, so the caller gets back only the new .json file.
			FileUtilities.deleteFile(theFile);
			
			// Return the new file.
			fsFileInfo dst = new fsFileInfo(theFile);
			dst.setDirectory(theWorkingDirectory);
			dst.setFilename(dstFilename);
			dst.setSize(new File(dstFile).length());
			wReturn.add(dst);
		}
													
		return wReturn;
	}

	private static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
