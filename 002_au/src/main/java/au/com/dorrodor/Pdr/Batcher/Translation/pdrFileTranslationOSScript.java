package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a script with the input file's path as its argument; the script works on the file in place,
 * and the file is passed on only if it still exists afterwards.
 */
public class pdrFileTranslationOSScript extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationOSScript.class);

  private final static String PARAM_NAME = "name";
  private final static String PARAM_DELETE = "delete";

  public pdrFileTranslationOSScript()
  {
    super("SCRIPT");

    super.registerParam("l", PARAM_NAME, true, "Operating system script file to execute");

    super.registerOption("d", PARAM_DELETE, "Set this option if the external script can remove the input file (e.g. virus scan)");

  };

  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
    return true; // Accept all files
  }

  @Override
  public boolean getChangesPayload()
  {
    return true;
  };

  @SuppressWarnings("deprecation")
  @Override
  protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
  {
    List<fsFileInfo> out = new ArrayList<fsFileInfo>();

    // Retrieve the command name
    String command = getParam(PARAM_NAME);
    // The delete option only decides whether a vanished input is logged as a warning or as an
    // error; in both cases the file is dropped from the output.
    boolean allowDelete = hasParam(PARAM_DELETE);

    if (command == null) {
      Util_Logger.warning(logger, "Missing parameter " + PARAM_NAME + " in " + getId() + " translator, ignoring action");
      out.add(theFile);
    }
    else {
      boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");

      if (logger.isDebugEnabled()) {
        Util_Logger.debug(logger, "Command: " + command.toString());
      }

      List<String> options = new ArrayList<>();
      if (isWindows) {
        options.add("cmd");
        options.add("/c");
      }
      else {
        options.add("/bin/bash");
        options.add("-c");
      }

      // bash -c takes the argument after the command as $0, so the command hands it on to the script
      options.add(isWindows ? command : command + " \"$0\"");

      // Build the full filenames (incl.path) for the input file
      String inputFilename = theWorkingDirectory + "/" + theFile.getFilename();
      if (isWindows) {
        // On Windows the path gets backslashes so that cmd receives a native path, and is quoted
        // so that cmd takes its characters literally.
        options.add("\"" + inputFilename.replace('/', '\\') + "\"");
      }
      else {
        options.add(inputFilename);
      }

      ProcessBuilder processBuilder = new ProcessBuilder();
      processBuilder.command(options);
      processBuilder.redirectOutput(new File(isWindows ? "NUL" : "/dev/null"));
      Process process = processBuilder.start();
      // stdout is discarded and stderr is read until the script closes it, so output cannot
      // block the script before it exits.
      StringBuilder stringBuilder = new StringBuilder();
      try (Scanner scanner = new Scanner(process.getErrorStream());) {
        while (scanner.hasNextLine()) {
          String line = scanner.nextLine();
          if (stringBuilder.length() > 0) {
            stringBuilder.append("\r\n");
          }
          stringBuilder.append(line);
        }
      }
      process.waitFor();

      // A non-zero exit is only logged; the file is still passed on if it remains.
      if (process.exitValue() != 0) {
        Util_Logger.error(logger, "Error processing OS script translation: " + stringBuilder.toString());
      }

      // Check to see if the file still there
      File file = new File(inputFilename);
      if (file.exists()) {
        fsFileInfo theFile2 = new fsFileInfo(theFile);
        theFile2.setDirectory(theWorkingDirectory);

        // Update the file parameters to reflect the new file size
        theFile2.setSize(file.length());

        out.add(theFile2);
      }
      else {
        if (allowDelete) {
          Util_Logger.warning(logger, "Input file [" + theFile.getFilename() + "] removed following OS script [" + command
              + "] translation");
        }
        else {
          Util_Logger.error(logger, "Detected file [" + theFile.getFilename() + "] no longer available following OS script ["
              + command + "] translation");
        }
      }
    }

    return out;
  }

  @Override
  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Run OS script");
    sb.append("\n");
    sb.append("Name         : ");
    sb.append(getParamRaw(PARAM_NAME));
    // No newline is added before this label, so it follows straight after the name on the same
    // line.
    sb.append("Allow delete :");
    sb.append(hasParam(PARAM_DELETE));
    return sb.toString();
  }
}
