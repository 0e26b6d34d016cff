/*
 * Contract for every file translator. Each translator has an id and is configured from argument
 * strings. It is asked whether it accepts a file, then translates that file in a working directory
 * into a list of resulting file infos. It also reports whether it changes the payload or the
 * filename.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.List;

public interface pdrFileTranslationInt
{
  public String getId();
  public void parseParams(String[] theArgs) throws Exception;
  public boolean acceptFile(fsFileInfo theFile);
  public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception;
  public void setDataSourceId(String theDataSourceId);
  public String getParametersStr();
  public boolean getChangesPayload();
  public boolean getChangesFilename();
  public String getDescription();
}
