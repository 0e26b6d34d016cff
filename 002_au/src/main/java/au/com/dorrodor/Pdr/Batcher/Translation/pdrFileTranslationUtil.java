/*
 * Builds the ordered list of translators from a configuration string and runs a file through them
 * step by step. resolveConfig splits the string into actions, looks up each id through the
 * factory, and hands each translator its parameters and the data source id. transformSourceFile
 * feeds the current set of files through each translator in turn. Files a translator does not
 * accept go through the factory's default translator, and one file can fan out into many. When a
 * debug folder is given, each step appends input and output summaries to a debug.txt and copies
 * the files into a per-step folder.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationUtil {
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationUtil.class);
	
	/**
	 * Returns an empty list for a blank configuration. Any failure to resolve or configure an
	 * action aborts the whole call with an exception that carries the cause's message.
	 */
	public static List<pdrFileTranslationInt> resolveConfig(String theTranslatorConfig, String theDataSourceId) throws Exception {
		List<pdrFileTranslationInt> transSpec = new ArrayList<pdrFileTranslationInt>();

		if(!Util.isBlank(theTranslatorConfig)) {
			// Parse the translator configuration string
			// The pipe (|) character is used to delimit multiple transformations with the file
			Util_Logger.debug(logger, "Detected translator configuration: " + theTranslatorConfig);

			// This regular expression copes with quoted parameter values containing the pipe (|) delimiter character
			String[] actions = theTranslatorConfig.split("\\|(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1);

			if(actions != null) {
				// There are translation actions so we will now create the handler classes under each payload
				for(String action : actions) {
					// Valid action entries are
					// - action-code
					// - action-code space param-1 space param-2...
					// where each param is enclosed in double quotes if it contains any spaces.  Quotes within parameter
					// values should be doubled
					if(!Util.isBlank(action)) {
						try {
							action = action.trim();
							Util_Logger.debug(logger, "Detected translation action: " + action);

							String translationId = action;
							String translationParams = null;

							// The id is everything before the first space, and an action with no
							// space keeps a null parameter string.
							int pos = action.indexOf(" ");

							if(pos > 0) {
								translationId = action.substring(0, pos);
								translationParams = action.substring(pos + 1);
							}

							Util_Logger.debug(logger, "Detected translator ID: " + translationId);

							// The order of this list is the order the steps run in, and each
							// translator's parameters are parsed before its data source id is set.
							pdrFileTranslationInt transObj = pdrFileTranslationFactory.getInstance().getTranslator(translationId);
							transObj.parseParams(Util.getColumns(translationParams, ' '));
							transObj.setDataSourceId(theDataSourceId);
							transSpec.add(transObj);
						} catch(Exception ex) {
							throw new Exception("Error instantiating file translator handler class: " + ex.getMessage(), ex);
						}
					}
				}
			}
		}

		return transSpec;
	}
	
	/**
	 * Lists the file's event parameters sorted by name in three passes. New entries (absent from
	 * theInputVariables) come first, then Changed entries (value differs, ignoring case), then
	 * unchanged entries marked -. With a null input map every entry is marked -. Keys found only
	 * in the input map are not listed, and a file with no event data gets just the heading and a
	 * blank line.
	 */
	private static void emitVariables(fsFileInfo theFile, Map<String, String> theInputVariables, PrintWriter writer) {
		writer.println("            Variables:");

		fsEventData eventData = theFile.getEventData();
		if(eventData != null) {
			Map<String, String> vars = eventData.getEventParameters();
			if(vars != null) {
				String format = "%20s%40s = %s\n";
				writer.printf(format, "State", "Name", "Value");
				writer.println("\t\t\t   -------------------------------------------------------------------------------------------------------");
				
				List<String> keys = new ArrayList<String>(vars.keySet());
			    Collections.sort(keys);

				if(theInputVariables == null) {
					for(String key : keys) {
						writer.printf(format, "-", key, vars.get(key));
					}
				}
				else {
					for(String key : keys) {
						if(!theInputVariables.containsKey(key)) {
							writer.printf(format, "New", key,  vars.get(key));
						}
					}

					for(String key : keys) {
						if((theInputVariables.containsKey(key)) && (!theInputVariables.get(key).equalsIgnoreCase(vars.get(key)))) {
							writer.printf(format, "Changed", key,  vars.get(key));
						}
					}

					for(String key : keys) {
						if((theInputVariables.containsKey(key)) && (theInputVariables.get(key).equalsIgnoreCase(vars.get(key)))) {
							writer.printf(format, "-", key, vars.get(key));
						}
					}
				}
			}
		}
		
		writer.println();
	}
	
	/**
	 * Writes a numbered list of the files with their variables and copies each file that exists on
	 * disk into a per-step folder. For example, step 2 of REPLACE copies into "Step 02 - REPLACE"
	 * with names like in_file001_ followed by the filename. A step's input and output copies share
	 * that folder and are told apart by the type prefix.
	 */
	private static void emitFileSummary(Path debugLogPath, int stepNo, String translatorId, String title, String type, List<fsFileInfo> files, Map<String, String> theInputVariables, PrintWriter writer) throws IOException {
		Path filePath = Paths.get(debugLogPath.toString(), String.format("Step %02d - %s", stepNo, translatorId));
		Files.createDirectories(filePath);
		
		int fileNo = 0;
		writer.printf("    %s Files:\n", title);
		
		for(fsFileInfo file : files) {
			fileNo++;
			writer.printf("        %2d: %s\n", fileNo, file.getFilename());

			writer.println();
			emitVariables(file, theInputVariables, writer);
			
			File physicalFile = new File(file.getPath());
			if(physicalFile.exists()) FileUtilities.copy(physicalFile, new File(Paths.get(filePath.toString(), type + "_file" + String.format("%03d", fileNo) + "_" + file.getFilename()).toString()));			
		}

		writer.println();
	}
	
	/**
	 * Opens debug.txt in append mode so every step of one run builds a single log. Failures are
	 * logged without being raised, so debug output never stops the transform.
	 */
	private static void emitDebugPreTransform(Path debugLogPath, int stepNo, pdrFileTranslationInt fileTranslator, List<fsFileInfo> inputFiles) {
		try {
			// Append to the debug log file
			File debugFile = new File(Paths.get(debugLogPath.toString(), "debug.txt").toString());

			try (FileWriter out = new FileWriter(debugFile, true); BufferedWriter bufOut  = new BufferedWriter(out); PrintWriter writer = new PrintWriter(bufOut)) {
				// If this is not the first step then add a separator line
				if(stepNo > 1) {
					writer.println("====================================================================");
					writer.println();
				}
				writer.printf("Transform  : %s\n", fileTranslator.getId());
				writer.printf("Parameters : %s\n", fileTranslator.getParametersStr());
				writer.printf("Step       : %d\n", stepNo);
				writer.println();				
								
				// Emit the list of input files
				emitFileSummary(debugLogPath, stepNo, fileTranslator.getId(), "Input", "in", inputFiles, null, writer);
			}
		} catch(Exception ex) {
			Util_Logger.errorNoRaise(logger, ex, "Unable to append translator debug pre-transform information: %s", ex.getMessage());
		}		
	}
	
	/**
	 * Receives the pre-step variables so the output list can mark new and changed variables; a
	 * null map marks every variable as unchanged.
	 */
	private static void emitDebugPostTransform(Path debugLogPath, int stepNo, pdrFileTranslationInt fileTranslator, Map<String, String> theInputVariables, List<fsFileInfo> outputFiles) {
		try {
			// Append to the debug log file
			File debugFile = new File(Paths.get(debugLogPath.toString(), "debug.txt").toString());

			try (FileWriter out = new FileWriter(debugFile, true); BufferedWriter bufOut  = new BufferedWriter(out); PrintWriter writer = new PrintWriter(bufOut)) {
				// Emit the list of output files
				emitFileSummary(debugLogPath, stepNo, fileTranslator.getId(), "Output", "out", outputFiles, theInputVariables, writer);
			}
		} catch(Exception ex) {
			Util_Logger.errorNoRaise(logger, ex, "Unable to append translator debug post-transform information: %s", ex.getMessage());
		}		
	}

	/**
	 * Returns the files produced by the last step that completed, or the original file alone when
	 * there is no translator config. An error in a step is logged rather than thrown. The list
	 * from before that step is returned because a step's results are swapped in only after every
	 * file has been translated.
	 */
	public static List<fsFileInfo> transformSourceFile(fsFileInfo theFile, pdrBatcherHandlerConfigTranslator theFileTranslator, String theHoldingDir, int theThreadId, String theDebugLogFolder, String theTransformLabel) throws ApplicationException {
		List<fsFileInfo> transformedFiles = new ArrayList<fsFileInfo>();
		transformedFiles.add(theFile);
	
		try {	
			int stepNo = 0;
			
			// Apply all transformation steps in order to the file
			if(theFileTranslator != null) {
				Path debugLogPath = null;
				if(!Util.isBlank(theDebugLogFolder)) {
					// Each run gets its own folder under the debug folder, file name, a
					// millisecond timestamp and the label, so repeated runs for the same file do
					// not overwrite each other.
					debugLogPath = Paths.get(theDebugLogFolder, theFile.getName(), Util.dateToStr(TimeManager.getCurrDate(), "yyyyMMddHHmmssSSS") + "_" + theTransformLabel);
					Files.createDirectories(debugLogPath);
					Util_Logger.debug(logger, "Emitting [%s] translation debug information for [%s] to [%s]", theTransformLabel, theFile.getFilename(), debugLogPath.toString());
				}
				
				for(pdrFileTranslationInt fileTranslator : theFileTranslator.TranslationSpec) {
					stepNo++;
					Util_Logger.debug(logger, "Executing transform step [%d] with translator [%s] with parameters [%s]", stepNo, fileTranslator.getId(), fileTranslator.getParametersStr());				
					
					Map<String, String> preTransformVars = null;
					
					if(debugLogPath != null) {
						emitDebugPreTransform(debugLogPath, stepNo, fileTranslator, transformedFiles);
						
						// Variables are captured only when the step has a single input, because
						// outputs cannot be paired with one of several inputs. Otherwise the
						// output summary marks every variable as unchanged.
						if(transformedFiles.size() == 1) {
							preTransformVars = new HashMap<String, String>();
							fsFileInfo preTransformFile = transformedFiles.get(0);
							if((preTransformFile.getEventData() != null) && (preTransformFile.getEventData().getEventParameters() != null)) preTransformVars.putAll(preTransformFile.getEventData().getEventParameters());
						}
					}
					
					List<fsFileInfo> workingFileList = new ArrayList<fsFileInfo>();
					
					// Every file in the current set goes through the step, and all results are
					// concatenated in input order to form the next step's input.
					for(fsFileInfo sourceFile : transformedFiles) {
						Util_Logger.debug(logger, "Checking eligibility for input file [%s]", sourceFile.getFilename());
						if(fileTranslator.acceptFile(sourceFile)) {
							Util_Logger.debug(logger, "Translating input file [%s]", sourceFile.getFilename());
							// A translator may return several files, as unzip does, or a single
							// refreshed entry for the same file.
							workingFileList.addAll(fileTranslator.translateFile(sourceFile, theHoldingDir, theThreadId));
						}
						else {
							Util_Logger.debug(logger, "Input file [%s] is pass through", sourceFile.getFilename());
							// This translator will not handle the file so pass it through the default translator
							workingFileList.addAll(pdrFileTranslationFactory.getInstance().getTranslatorDefault().translateFile(sourceFile, theHoldingDir, theThreadId));
						}
					}						
					
					transformedFiles = workingFileList;
					
					if(debugLogPath != null) {
						emitDebugPostTransform(debugLogPath, stepNo, fileTranslator, preTransformVars, transformedFiles);
					}
				}
			}
		} catch(Exception ex) {
			Util_Logger.error(logger, ex, "Detected file transform error: " + ex.getMessage() + " in thread " + theThreadId);
		}
		
		return transformedFiles;
	}
	
}
