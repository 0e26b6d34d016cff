package au.com.dorrodor.Common.FileSystem.Memory;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Memory filestore implementation representing the entire collection of file
 * resources managed within a Memory connection. Files are stored as fsFileInfo
 * objects.
 * 
 * <p>
 * The MemoryFilestore aims to represent a single filesystem. This means that
 * files are included in an overall map structure that supports a key
 * tree-structured by directory.
 */
public class fsConnectionMemoryFilestore {
  // Map contains String keys representing directory paths. A null or empty
  // directory is stored as '.'
  private Map<String, Map<String, fsFileInfo>> fileStore = new HashMap<String, Map<String, fsFileInfo>>();

  // Helper method handle normalising directory paths. Returns '.' if directory
  // is null or empty.
  public String getDir(String theDirectory) {
    // Blank directories collapse to ".", so null, "" and "." all refer to the same entry.
    return Util.isBlank(theDirectory, ".");
  }

  /**
   * Returns the list of folders or directories in the filestore. If the
   * directory is currently empty, it is still returned in the list of folders.
   * 
   * @return
   */
  public List<String> listFolders() {
    // A copy of the key set, so changing the list does not touch the store; a directory stays
    // listed after all its files are deleted.
    return new ArrayList<String>(fileStore.keySet());
  }

  /**
   * Returns a the Map of files for the provided directory. The provided
   * directory path is used to lookup the Map of files from the underlying
   * fileStore. If the path is null or empty, then the current working directory
   * '.' is used. Returns null if the path does not exist.
   * 
   * @param sourceDirectory
   * @return
   */
  public Map<String, fsFileInfo> listFiles(String sourceDirectory) {
    return fileStore.get(getDir(sourceDirectory));
  }

  /**
   * Returns the file represented by the passed fsFileInfo and removes it from
   * the filestore. The file is identified by meta-data in sourceFile.
   * theLocalPath is ignored.
   * 
   * @param sourceFile
   * @param theLocalPath
   * @return
   */
  public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) {
    fsFileInfo theFile = null;

    if (fileStore.containsKey(getDir(sourceFile.getDirectory()))) {
      // This removes the file, so a second call with the same file returns null.
      theFile = fileStore.get(getDir(sourceFile.getDirectory())).remove(sourceFile.getFilename());
    }

    return theFile;

  }

  /**
   * Adds the fsFileInfo object to the filestore as the directory provided.
   * 
   * @param destDirectory
   * @param theFile
   */
  public void addFile(String destDirectory, fsFileInfo theFile) {
    // Lookup directory list from store. If no files exist from this folder,
    // then mapped value will be null. Create a new map and add to directory.
    String dir = getDir(destDirectory);
    Map<String, fsFileInfo> dirListing = fileStore.get(getDir(destDirectory));
    if (dirListing == null) {
      // Case-insensitive ordering means "A.txt" and "a.txt" are one entry: a later add replaces
      // the earlier value but keeps the first key's case.
      dirListing = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
      fileStore.put(dir, dirListing);
    }

    // Now add the file
    theFile.setDirectory(dir);
    dirListing.put(theFile.getFilename(), theFile);
  }

  /**
   * Deletes the specified file from the filestore.
   * 
   * @param sourceDirectory
   * @param theFilename
   */
  public void deleteFile(String sourceDirectory, String theFilename) {
    if (fileStore.containsKey(getDir(sourceDirectory))) {
      // Deleting a missing file or directory does nothing, and the directory key is kept even when
      // it becomes empty.
      fileStore.get(getDir(sourceDirectory)).remove(theFilename);
    }
  }

  /**
   * Determines whether the file exists and returns true of it does, false
   * otherwise.
   * 
   * @param sourceDirectory
   * @param theFilename
   * @return
   */
  public boolean exists(String sourceDirectory, String theFilename) {
    boolean exists = false;

    if (fileStore.containsKey(getDir(sourceDirectory))) {
      exists = fileStore.get(getDir(sourceDirectory)).containsKey(theFilename);
    }

    return exists;
  }
}
