/*
 * Passes each file through without reading or writing it: any file is accepted, the payload is
 * reported as unchanged, and the result is a single descriptor built from the input with its
 * directory set to the working directory.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.ArrayList;
import java.util.List;

public class pdrFileTranslationNone extends pdrFileTranslationBase implements pdrFileTranslationInt
{

  public pdrFileTranslationNone()
  {
    super("NONE");

  };

  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
    return true;
  }

  @Override
  public boolean getChangesPayload()
  {
    return false;
  };

  @Override
  protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
  {
    List<fsFileInfo> out = new ArrayList<fsFileInfo>();

    fsFileInfo file = new fsFileInfo(theFile);
    file.setDirectory(theWorkingDirectory);
    // The list always holds exactly this one entry.
    out.add(file);

    return out;
  }

  @Override
  public String getDescription()
  {
    return "Pass Through";
  }
}
