/*
 * Renames a file in the working directory to a name built from the name parameter. Tokens in that
 * parameter are first resolved against the file, then each regex/replacement pair from the replace
 * list is applied in order. Every file is accepted, and the translator reports a filename change
 * but no payload change. It returns one copied file info that points at the working directory and
 * carries the new name. A blank name parameter returns the input file info unchanged.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.List;

public class pdrFileTranslationFileRename extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(pdrFileTranslationFileRename.class);
  
  private static final String    PARAM_NAME             = "name";
  private static final String    PARAM_REPLACE          = "replace";
  
  public pdrFileTranslationFileRename()
  {
    super("RENAME");
    super.registerParam("n", PARAM_NAME, true , "The new filename specification");
    // translateFileAction reads these values as consecutive pattern/replacement pairs.
    super.registerParamList("r", PARAM_REPLACE, false , "The regex expression to search for and to replace with as a pair of parameters. Multiple criteria as additional pairs of parameters");
  }

  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
    return true;
  }
  
  @Override
  public boolean getChangesPayload()
  {
    return false;
  }

  @Override
  public boolean getChangesFilename()
  {
    return true;
  }

  @Override
  protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
  {
    List<fsFileInfo> returnFiles  = new ArrayList<fsFileInfo>();
    String newFileName            = this.getParam(PARAM_NAME);
    String[] replace              = this.getParamList(PARAM_REPLACE);
    
    if (Util.isBlank(newFileName))
    {
      Util_Logger.warning(logger, "Missing parameter "+PARAM_NAME+" in "+this.getId()+" translator, ignoring action");
      returnFiles.add(theFile);
    }
    else
    {
      // Point the new file info at the working directory
      fsFileInfo newFile = new fsFileInfo(theFile);
      // The copy still holds the original filename, so the rename source below is the file's
      // current location in the working directory.
      newFile.setDirectory(theWorkingDirectory);
      
      // First resolve the name to new name
      String resolvedName = ConfigTokenResolver.process(newFileName, theFile);
      
      // Now apply any reg expression replacements
      if (replace != null)
      {
        // Each pair works on the previous result with String.replaceAll, so patterns are regexes:
        // name "data_01.csv" with pairs ("_", "-") and ("\.csv$", ".txt") becomes "data-01.txt".
        for(int i=0;i<replace.length;i+=2)
        {
          resolvedName = resolvedName.replaceAll(replace[i], replace[i+1]);
        }
      }
      
      // Now rename
      FileUtilities.renameFile(newFile.getDirectory()+"/"+newFile.getFilename(), newFile.getDirectory()+"/"+resolvedName);
      
      // Now update the file
      newFile.setFilename(resolvedName);      
      // The caller gets the renamed copy, while the original info object keeps its old directory
      // and name.
      returnFiles.add(newFile);
    }
    
    return returnFiles;
  }

  @Override
  public String getDescription()
  {
    StringBuilder desc = new StringBuilder();
    desc.append("Rename file");
    desc.append("\n");
    desc.append("New name : "+this.getParamRaw(PARAM_NAME));
    if (this.hasParam(PARAM_REPLACE))
    {
      // Each list element goes on its own line, so patterns and replacements alternate in the
      // description.
      for(String pattern: this.getParamList(PARAM_REPLACE))
      {
        desc.append("\n");
        desc.append("Replace  : "+pattern);
      }
    }
    return desc.toString();
  }

}
