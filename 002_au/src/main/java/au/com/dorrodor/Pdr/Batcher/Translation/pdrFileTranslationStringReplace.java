/*
 * Rewrites a text file in place by applying a regular-expression replacement to each line,
 * optionally limited to an inclusive line range. The parameters registered in the constructor are
 * read for each file in translateFileAction. The result is streamed to a .tmp file beside the
 * original in the working directory, and that .tmp file is then renamed over the original,
 * carrying over the source modified date. The returned list holds one entry describing the
 * rewritten file.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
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

public class pdrFileTranslationStringReplace extends pdrFileTranslationBase implements pdrFileTranslationInt {
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationStringReplace.class);
	private static final String PARAM_FIND = "find";
	private static final String PARAM_REPLACE = "replace";
	private static final String PARAM_FROM_LINE = "from_line";
	private static final String PARAM_TO_LINE = "to_line";
	private static final String PARAM_CASE_SENSITIVE = "case_sensitive";
	
	/**
	 * Registers find and replace as required parameters, and the line range and case flag as
	 * optional ones, under the REPLACE id.
	 */
	public pdrFileTranslationStringReplace() {
		super("REPLACE");
		super.registerParam("f", PARAM_FIND, true, "The text to find, can be a regular expression");
		super.registerParam("r", PARAM_REPLACE, true, "The text to substitute");
		super.registerParam("fl", PARAM_FROM_LINE, false, "Only replace text occuring on or after this line in the file. If omitted assumes start of file");
		super.registerParam("t", PARAM_TO_LINE, false, "Only replace text occuring on or before this line in the file. If omitted assumes end of file");
		super.registerParam("cs", PARAM_CASE_SENSITIVE, false, "Whether the text search should be case sensitive. Default is N");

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
		// The flag is true when the value returned by Util.isBlank with fallback N equals N,
		// ignoring case. In that case the pattern gets the (?i) prefix, so matching is
		// case-insensitive unless case_sensitive holds some other value.
		boolean caseSensitive = Util.isBlank(getParam(PARAM_CASE_SENSITIVE), "N").equalsIgnoreCase("N");
		String find = ((caseSensitive) ? "(?i)" : "") + getParam(PARAM_FIND);
		// The replacement text goes through the config token resolver with the current file before
		// use. Because it is then handed to replaceAll, a $ or backslash in the result is read as
		// a group reference or an escape.
		String replace = ConfigTokenResolver.process(getParam(PARAM_REPLACE), theFile);
		String fromLineStr = getParam(PARAM_FROM_LINE);
		// A non-numeric from_line or to_line throws NumberFormatException out of the method, while
		// a blank value means no bound on that side.
		Long fromLine = (Util.isBlank(fromLineStr)) ? null : Long.valueOf(fromLineStr);
		String toLineStr = getParam(PARAM_TO_LINE);
		Long toLine = (Util.isBlank(toLineStr)) ? null : Long.valueOf(toLineStr);
		
		if((Util.isBlank(find)) || (Util.isBlank(replace))) {
			Util_Logger.warning(logger, "Missing parameters " + PARAM_FIND + " and " + PARAM_REPLACE + " in " + getId() + " translator, ignoring action");
			targetFiles.add(theFile);
		}
		else {
			// The file must already be in the working directory under its own name, because this
			// path is both the input read below and the target of the final rename.
			String outputFile = theWorkingDirectory + "/" + theFile.getFilename();
			String tmpOutputFile = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
		
			long lineNo = 0;
			String line = "";
			
			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(tmpOutputFile))) {
				try (BufferedReader reader = new BufferedReader(new FileReader(outputFile, StandardCharsets.UTF_8))) {
					while((line = reader.readLine()) != null) {
						boolean process = true;
						
						lineNo++;
						
						if((fromLine != null) && (lineNo < fromLine)) process = false;
						if((toLine != null) && (lineNo > toLine)) process = false;
												
						String content = (process) ? line.replaceAll(find, replace) : line;
							
						// The separator is written before every line except the first, so the
						// output never ends with a line break and lines are joined with the
						// platform separator whatever the input used.
						if(lineNo > 1) writer.newLine();
						writer.write(content);						
					}
					
					reader.close();
					writer.flush();
					writer.close();
				} catch (Exception ex) {
					Util_Logger.error(logger, ex, "Error processing string replace translation: " + ex.getMessage());
				}
			}
			
			// Copy the temporary output file onto the original.  This is only reached when no error
			// has been raised
			if(theFile.getModifiedDate() != null) new File(tmpOutputFile).setLastModified(theFile.getModifiedDate().getTime());
			// Before this rename the .tmp file is stamped with the source file's modified date, so
			// the rewritten file keeps that timestamp.
			FileUtilities.renameFile(tmpOutputFile, outputFile);
	
			// A copy of the incoming file info is refreshed from the rewritten file on disk, so
			// attributes such as size reflect the new content.
			fsFileInfo fileInfo = new fsFileInfo(theFile);
			fileInfo.setFileParameters(new File(outputFile));
			targetFiles.add(fileInfo);
		}
		
		return targetFiles;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("String replace");
		sb.append("\n");
		sb.append("Find      : ");
		sb.append(getParamRaw(PARAM_FIND));
		sb.append("\n");
		sb.append("Replace   : ");
		sb.append(getParamRaw(PARAM_REPLACE));
		if(hasParam(PARAM_FROM_LINE)) {
			sb.append("\n");
			sb.append("From line : ");
			sb.append(getParamRaw(PARAM_FROM_LINE));
		}
		if(hasParam(PARAM_TO_LINE)) {
			sb.append("\n");
			sb.append("To line   : ");
			sb.append(getParamRaw(PARAM_TO_LINE));
		}
		if(hasParam(PARAM_CASE_SENSITIVE)) {
			// Prints true only when case_sensitive holds a value other than N, which matches the
			// (?i) choice made in translateFileAction.
			boolean caseSensitive = getParamRaw(PARAM_CASE_SENSITIVE, "N").equalsIgnoreCase("N");
			sb.append("\n");
			sb.append("Case sens : ");
			sb.append(!caseSensitive);
		}
		
		return sb.toString();
	}

}
