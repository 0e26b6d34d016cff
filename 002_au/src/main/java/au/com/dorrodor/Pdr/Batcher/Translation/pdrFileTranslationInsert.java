/*
 * Inserts one line of text before a given 1-based line number of a text file. The file is copied
 * line by line to a .tmp file in the working directory, with the text written just ahead of the
 * matching line. The .tmp file then takes the source's modified date and is renamed over the
 * input, and a refreshed copy of the file info is returned. Blank text or line parameters leave
 * the file untouched and return the input info.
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

public class pdrFileTranslationInsert extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(pdrFileTranslationInsert.class);
  
  private static final String    PARAM_LINE             = "line";
  private static final String    PARAM_TEXT             = "text";
  
  public pdrFileTranslationInsert()
  {
    super("INSERT");
    super.registerParam("l", PARAM_LINE, true , "Line number of the source file");
    super.registerParam("t", PARAM_TEXT, true , "The text to insert");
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
    Long insertLineNo             = null;
    String lineStr                = this.getParam(PARAM_LINE);
    try
    {
      // A non-numeric line value is caught and replaced by 1, so the text goes at the top of the
      // file.
      insertLineNo = (Util.isBlank(lineStr))?null:Long.valueOf(lineStr);
    }
    catch(Exception ex)
    {
      Util_Logger.warning(logger, "Invalid line parameter ("+lineStr+"), assuming +1");
      insertLineNo = Long.valueOf(1);
    }
    String replaceWith            = this.getParam(PARAM_TEXT);
    
    // A blank line value leaves insertLineNo null, and the file is then passed through unchanged.
    if ((Util.isBlank(replaceWith)) || (insertLineNo == null))
    {
      Util_Logger.warning(logger, "Missing parameters "+PARAM_LINE+" and "+PARAM_TEXT+" in "+this.getId()+" translator, ignoring action");
      returnFiles.add(theFile);
    }
    else
    {
      String inFileName = theWorkingDirectory + "/" + theFile.getFilename();
      String outFileName = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
      boolean writtenInsert = false;

      long lineNo = 0L;
      // Files.newBufferedWriter writes UTF-8, matching the reader, so non-ASCII text survives the
      // copy.
      try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outFileName)))
      {
        try (BufferedReader br = new BufferedReader(new FileReader(inFileName, StandardCharsets.UTF_8)))
        {
          String currentLine = null;
          while ((currentLine = br.readLine()) != null)
          {
            lineNo ++;           
            
            // Insert before the requested line
            if (lineNo == insertLineNo)
            {
              writer.write(replaceWith);
              writer.newLine();
              writtenInsert = true;
            }
            
            writer.write(currentLine);
            // Every copied line gets the platform line separator, so the output ends with one even
            // if the input did not.
            writer.newLine();
          }
          br.close();
          writer.flush();
          writer.close();
        }
        catch (Exception e)
        {
          Util_Logger.error(logger, e, "Error processing insert translation: "+e.getMessage());
        }
      }
      
      // Log warning if at end of file and we never wrote the insert line
      if (writtenInsert == false)
      {
        Util_Logger.warning(logger, "Reached end of file "+theFile.getFilename()+" [lines = "+lineNo +"] before INSERT translator specified at line "+insertLineNo);
      }
      
      // Now replace
      if (theFile.getModifiedDate() != null)
      {
        new File(outFileName).setLastModified(theFile.getModifiedDate().getTime());
      }
      // This rename runs whenever both parameters are present, including after a read exception
      // has been caught above, so the input is replaced by whatever reached the .tmp file.
      FileUtilities.renameFile(outFileName, inFileName);      
      fsFileInfo returnFile = new fsFileInfo(theFile);
      returnFile.setFileParameters(new File(inFileName));
      returnFiles.add(returnFile);
    }
    
    return returnFiles;
  }

  @Override
  public String getDescription()
  {
    StringBuilder desc = new StringBuilder();
    desc.append("Insert text into file");
    desc.append("\n");
    desc.append("At line : "+this.getParamRaw(PARAM_LINE));
    desc.append("\n");
    desc.append("Text    : "+this.getParamRaw(PARAM_TEXT));
    return desc.toString();
  }
}
