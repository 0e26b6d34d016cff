/*
 * Cuts a text file down to the lines from a given line number to the end, where a negative number
 * counts back from the end. translateFileAction parses the line parameter and resolves a negative
 * value by counting the file's lines. It then streams the kept lines to a .tmp file in the working
 * directory and renames that file over the original, keeping the source modified date. A missing
 * or unparseable parameter leaves the file untouched and returns it as is.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationTail extends pdrFileTranslationBase implements pdrFileTranslationInt {
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationTail.class);
	private static final String PARAM_LINE = "line";

	public pdrFileTranslationTail() {
		super("TAIL");
		super.registerParam("l", PARAM_LINE, true, "Line number of the source file");

	}

	@Override
	public boolean acceptFile(fsFileInfo theFile) {
		return(isTextFile(theFile));
	}

	@Override
	public boolean getChangesPayload() {
		return true;
	}

	@Override
	protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory,
			int theThreadId) throws Exception
	{
		List<fsFileInfo> targetFiles = new ArrayList<fsFileInfo>();
		Long lineNo = null;
		String lineNoStr = getParam(PARAM_LINE);
		
		try {
			// A non-numeric value is caught and logged here, leaving lineNo null, so the
			// missing-parameter branch below also runs and the file passes through unchanged.
			lineNo = (Util.isBlank(lineNoStr)) ? null : Long.valueOf(lineNoStr);
		} catch(Exception ex) {
			Util_Logger.warning(logger, "Invalid line parameter (" + lineNoStr + ") in " + getId() + " translator");
		}
		
		if(lineNo == null) {
			Util_Logger.warning(logger, "Missing parameter " + PARAM_LINE + " in " + getId() + " translator, ignoring action");
			targetFiles.add(theFile);
		}
		else {
			String outputFile = theWorkingDirectory + "/" + theFile.getFilename();
			String tmpOutputFile = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
		
			// If the line number is negative denoting counting back from the end of the file, compute
			// its value now from the file length
			if(lineNo.intValue() < 0) {
				long lineCount;
				// Counted with the same reader and charset as the copy below.
				try (BufferedReader lines = new BufferedReader(new FileReader(outputFile, StandardCharsets.UTF_8))) {
					lineCount = lines.lines().count();
				}
				lineNo = lineCount + lineNo + 1;
			}
					
			long lineNumber = 0L;
			String line = "";
			
			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(tmpOutputFile))) {
				try (BufferedReader reader = new BufferedReader(new FileReader(outputFile, StandardCharsets.UTF_8))) {
					while((line = reader.readLine()) != null) {
						lineNumber++;
						
						// Lines before lineNo are dropped. The first kept line is written with no
						// separator before it and each later one gets one, so there is no trailing
						// line break. A start beyond the last line, such as 20 in a 10-line file,
						// yields an empty file.
						if(lineNumber > lineNo) writer.newLine();
						if(lineNumber >= lineNo) writer.write(line);
					}
					
					reader.close();
					writer.flush();
					writer.close();
				} catch (Exception ex) {
					Util_Logger.error(logger, ex, "Error processing tail translation: " + ex.getMessage());
				}
			}
			
			// Copy the temporary output file onto the original.  Note we do this even if there has been an error
			// raised
			if(theFile.getModifiedDate() != null) new File(tmpOutputFile).setLastModified(theFile.getModifiedDate().getTime());
			// Replaces the original with the cut .tmp file, which has just been given the source
			// modified date.
			FileUtilities.renameFile(tmpOutputFile, outputFile);
	
			// A copy of the incoming file info is refreshed from the cut file on disk so its
			// attributes match the new content.
			fsFileInfo fileInfo = new fsFileInfo(theFile);
			fileInfo.setFileParameters(new File(outputFile));
			targetFiles.add(fileInfo);
		}
		
		return targetFiles;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("Tail");
		sb.append("\n");
		sb.append("From line : " + getParamRaw(PARAM_LINE));
		return sb.toString();
	}

}
