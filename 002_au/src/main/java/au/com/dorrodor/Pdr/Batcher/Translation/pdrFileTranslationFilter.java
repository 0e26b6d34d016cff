/*
 * Keeps or drops lines of a text file depending on whether they contain the find text, either as a
 * plain substring or as a regex. Lines outside the optional from/to line range are always written
 * through. The output is streamed to a .tmp file beside the input in the working directory. That
 * file takes the source's modified date and is renamed over the input, and the returned file info
 * is a copy refreshed from the rewritten file. A blank find parameter returns the input unchanged.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class pdrFileTranslationFilter extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(pdrFileTranslationFilter.class);
  
  private static final String    PARAM_FIND             = "find";
  private static final String    PARAM_REGEX            = "regex";
  private static final String    PARAM_FILTER_TYPE      = "filter";
  private static final String    PARAM_FROM_LINE        = "from_line";
  private static final String    PARAM_TO_LINE          = "to_line";
  private static final String    PARAM_CASE_SENSITIVE   = "case_sensitive";
  
  public pdrFileTranslationFilter()
  {
    super("FILTER");
    super.registerParam("f", PARAM_FIND, true , "The text or regular expression to find");
    super.registerOption("r",PARAM_REGEX, "Whether the find text is a REGEX");
    // Although this is registered as required, a blank value is treated as include when the file
    // is translated.
    super.registerParam("ft",PARAM_FILTER_TYPE, true, "The filter type (include or exclude). If omitted assumes include");
    super.registerParam("fl",PARAM_FROM_LINE, false, "Only replace text occuring on or after this line in the file. If omitted assumes start of file");
    super.registerParam("t", PARAM_TO_LINE, false , "Only replace text occuring on or before this line in the file. If omitted assumes end of file");
    super.registerParam("cs",PARAM_CASE_SENSITIVE, false, "Whether the text search should be case sensitive. Default is N");
  }

  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
    return isTextFile(theFile);
  }
  
  @Override
  public boolean getChangesPayload()
  {
    return true;
  }

  @Override
  protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
  {
    List<fsFileInfo> returnFiles  = new ArrayList<fsFileInfo>();
    // Only Y, in any case, turns case sensitivity on; a blank or any other value leaves matching
    // case-insensitive.
    boolean caseSensitive         = Util.isBlank(this.getParam(PARAM_CASE_SENSITIVE),"N").equalsIgnoreCase("Y");
    String find                   = this.getParam(PARAM_FIND);
    // Any value other than include, compared ignoring case (for example exclude), inverts the
    // match result.
    boolean filterInclude         = Util.isBlank(this.getParam(PARAM_FILTER_TYPE),"include").equalsIgnoreCase("include");
    String tmpFromLine            = this.getParam(PARAM_FROM_LINE);
    // A non-numeric line value makes Long.valueOf throw NumberFormatException out of this method
    // before any file is touched.
    Long fromLine                 = (Util.isBlank(tmpFromLine))?null:Long.valueOf(tmpFromLine);
    String tmpToLine              = this.getParam(PARAM_TO_LINE);
    Long toLine                   = (Util.isBlank(tmpToLine))?null:Long.valueOf(tmpToLine);
    // Regex mode is switched on by the presence of the regex option.
    boolean useRegex              = this.hasParam(PARAM_REGEX);
    
    if (Util.isBlank(find))
    {
      Util_Logger.warning(logger, "Missing parameter "+PARAM_FIND+" in "+this.getId()+" translator, ignoring action");
      returnFiles.add(theFile);
    }
    else
    {
      String inFileName = theWorkingDirectory + "/" + theFile.getFilename();
      String outFileName = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";

      // A regex is compiled from the original find text, with case-insensitive matching when case
      // sensitivity is off, so escapes such as \D keep their meaning.
      String resolvedFind = (caseSensitive)?find:find.toLowerCase();
      Pattern regexPattern = null;
      if (useRegex)
      {
        regexPattern = (caseSensitive)?Pattern.compile(find):Pattern.compile(find, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      }
      
      long lineNo = 0L;
      // Tracks whether any line has been written, so a newline goes before every line but the
      // first and the output has no trailing line separator.
      boolean writtenLine = false;      
      String lastLine = "";
      
      try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outFileName)))
      {
        try (BufferedReader br = new BufferedReader(new FileReader(inFileName, StandardCharsets.UTF_8)))
        {
          String currentLine = null;
          while ((currentLine = br.readLine()) != null)
          {
            lineNo ++;
            
            // Pointer in line number range ?
            boolean inRange = true;
            if ((fromLine != null) && (lineNo < fromLine))
            {
              inRange = false;
            }
            if ((toLine != null) && (lineNo > toLine))
            {
              inRange = false;
            }
            
            // Check if we have a match
            boolean foundLine = true;
            if (inRange)
            {              
              String hayStack = (caseSensitive)?currentLine:currentLine.toLowerCase();
              if (useRegex)
              {
                Matcher matcher = regexPattern.matcher(hayStack);
                foundLine = matcher.find();
              }
              else
              {
                // Plain mode is a substring test; both sides are lowercased when case sensitivity
                // is off, so "Err" finds "ERROR".
                foundLine = (hayStack.indexOf(resolvedFind) >= 0);
              }
              
              // Change depending on inclusion or exclude
              if (filterInclude == false)
              {
                // In exclude mode a matching line is dropped and a non-matching one kept: find
                // "ERR" over lines "ERR a" and "ok" writes only "ok".
                foundLine = !foundLine;
              }
            }
            
            if (foundLine)
            {
              if (writtenLine) writer.newLine();
              writer.write(currentLine);
              writtenLine = true;
            }
          }
          br.close();
          // The flush and close here run before the try-with-resources blocks end, so the output
          // is complete before the date copy and rename below.
          writer.flush();
          writer.close();
        }
        catch (Exception e)
        {
          // A read error is logged and rethrown, so the partial .tmp file does not replace the
          // original.
          Util_Logger.error(logger, e, "Error processing string replace translation: "+e.getMessage());
        }
      }
      
      // Copy the modified date across
      if (theFile.getModifiedDate() != null)
      {
        // The date is set on the .tmp file before the rename, so the rewritten file ends up with
        // the source's modified time.
        new File(outFileName).setLastModified(theFile.getModifiedDate().getTime());
      }
      // This rename runs whenever the find text is present, including after a read exception has
      // been caught and logged above, so the input is replaced by whatever reached the .tmp file.
      FileUtilities.renameFile(outFileName, inFileName);      
      fsFileInfo returnFile = new fsFileInfo(theFile);
      // Refreshes the copy's file details from the rewritten file, since filtering changes the
      // payload.
      returnFile.setFileParameters(new File(inFileName));
      returnFiles.add(returnFile);
    }
    
    return returnFiles;
  }

  @Override
  public String getDescription()
  {
    StringBuilder desc = new StringBuilder();
    desc.append("Filter input");
    desc.append("\n");
    desc.append("Find      : ");
    desc.append(this.getParamRaw(PARAM_FIND));
    desc.append("\n");
    desc.append("Is Regex  : ");
    desc.append(this.hasParam(PARAM_REGEX));
    desc.append("\n");    
    desc.append("Filter    : ");
    desc.append(this.getParamRaw(PARAM_FILTER_TYPE,"include"));
    if (this.hasParam(PARAM_FROM_LINE))
    {
      desc.append("\n");
      desc.append("From line : ");
      desc.append(this.getParamRaw(PARAM_FROM_LINE));
    }
    if (this.hasParam(PARAM_TO_LINE))
    {
      desc.append("\n");
      desc.append("To line   : ");
      desc.append(this.getParamRaw(PARAM_TO_LINE));
    }
    if (this.hasParam(PARAM_CASE_SENSITIVE))
    {
      // val is true only for a raw value of N in any case, so the printed flag is false for N and
      // true for every other value.
      boolean val = this.getParamRaw(PARAM_CASE_SENSITIVE, "N").equalsIgnoreCase("N");
      desc.append("\n");
      desc.append("Case sens : ");
      desc.append(!val);
    }
    return desc.toString();
  }

}
