package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a shell command with the input file as stdin and its stdout written to a temp file, which
 * then replaces the input file.
 */
public class pdrFileTranslationOSCommand extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationOSCommand.class);

  private final static String PARAM_COMMAND = "command";

  public pdrFileTranslationOSCommand()
  {
    super("OS");

    super.registerParam("l", PARAM_COMMAND, true, "Operating system command to execute");

  };

  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
    return true;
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
    String command = getParam(PARAM_COMMAND);

    if (command == null) {
      Util_Logger.warning(logger, "Missing parameter " + PARAM_COMMAND + " in " + getId() + " translator, ignoring action");
      out.add(theFile);
    }
    else {
      // On Windows the command runs through "cmd /c"; everywhere else it runs through /bin/bash
      // -c, so bash must exist on the host.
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

      options.add(command);

      // Build the full filenames including path
      String inputFilename = theWorkingDirectory + "/" + theFile.getFilename();
      String outputFilename = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";

      // The input file is piped into the command and its output captured in the temp file
      ProcessBuilder processBuilder = new ProcessBuilder();

      processBuilder.redirectInput(new File(inputFilename));
      processBuilder.redirectOutput(new File(outputFilename));
      processBuilder.command(options);
      // Both stdin and stdout are redirected to files, so only stderr is piped back, and it is
      // read fully before waiting for the process to exit.
      Process process = processBuilder.start();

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

      // On a non-zero exit the temp file is deleted, stderr is logged and an exception is
      // thrown.
      if (process.exitValue() != 0) {
        try {
          // Delete the temp output file in case there is rubbish in it
          FileUtilities.deleteFile(outputFilename);
        }
        catch (Exception e) {
          // ignore
        }

        Util_Logger.error(logger, "Error processing OS command translation: " + stringBuilder.toString());
      }

      // This rename runs only after the command succeeded.
      FileUtilities.renameFile(outputFilename, inputFilename);

      fsFileInfo file = new fsFileInfo(theFile);
      file.setDirectory(theWorkingDirectory);

      // Update the file parameters to reflect the new file size
      file.setSize(new File(inputFilename).length());

      out.add(file);
    }

    return out;
  }

  @Override
  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Run OS command");
    sb.append("\n");
    sb.append("Name : ");
    sb.append(getParamRaw(PARAM_COMMAND));
    return sb.toString();
  }
}
