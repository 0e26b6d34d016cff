/*
 * Expands an archive found in the working directory and replaces it in the pipeline with one file
 * entry per extracted file. Each entry is a copy of the archive's file info refreshed from the
 * extracted file, so it carries over the archive's other attributes. With the warning option set,
 * a failed extraction is logged and the archive is passed on unchanged instead of failing the
 * step.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationUnzip extends pdrFileTranslationBase implements pdrFileTranslationInt {
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationUnzip.class);
	private static final String PARAM_WARNING = "warning";
	
	public pdrFileTranslationUnzip() {
		super("UNZIP");
		super.registerOption("w", PARAM_WARNING, "Set this flag to log warning but not raise an exception if zip file is corrupted");
	}

	@Override
	public boolean acceptFile(fsFileInfo theFile) {
		// Selection is by extension only, compared in upper case, so .zip, .Zip and .ZIP all
		// match.
		return((theFile.getFilename().toUpperCase().endsWith(".ZIP")) || 
			   (theFile.getFilename().toUpperCase().endsWith(".7Z")) || 
			   (theFile.getFilename().toUpperCase().endsWith(".GZ")) || 
			   (theFile.getFilename().toUpperCase().endsWith(".TGZ")));
	}

	@Override
	public boolean getChangesPayload() {
		return true;
	}
	
	/**
	 * Reports a filename change because the extracted files, under their own names, take the
	 * archive's place.
	 */
	@Override
	public boolean getChangesFilename() {
		return true;
	}

	@Override
	protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory,
			int theThreadId) throws Exception 
	{
		List<fsFileInfo> targetFiles = new ArrayList<fsFileInfo>();
		boolean warningMode = hasParam(PARAM_WARNING);
		
		try {
			// Extraction writes into the same working directory that holds the archive, and each
			// returned path is opened as a file on disk.
			List<String> zippedFiles = ZipUtilities.unzip(theWorkingDirectory + "/" + theFile.getFilename(), true, theWorkingDirectory);
			for(String zippedFile : zippedFiles) {
				File workingFile = new File(zippedFile);
				fsFileInfo fileInfo = new fsFileInfo(theFile);
				fileInfo.setFileParameters(workingFile);
				targetFiles.add(fileInfo);
			}
		} catch(Exception ex) {
			if(!warningMode) {
				throw ex;
			}
			else {
				// Drops any entries already built from a partial extraction, so the step outputs
				// only the original archive.
				targetFiles.clear();
				targetFiles.add(theFile);
				Util_Logger.warning(logger, ex, "Unable to unip [%s]: %s", theFile.getFilename(), ex.getMessage());
			}
		}
		
		return targetFiles;
	}

	@Override
	public String getDescription() {
		return "Unzip";
	}

}
