package au.com.dorrodor.izpack.install;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Backup the installation directory 
 *
 */
public class installationDirectoryBackup implements PanelAction
{
  private static final Logger logger = Logger.getLogger(installationDirectoryBackup.class.getName());
  private String foldersToBackup;
  private boolean copyFailed;

  @Override
  public void initialize(PanelActionConfiguration configuration)  {
    
    logger.log(Level.CONFIG,"installationDirectoryBackup: Initializing.");
    
    if (configuration == null) {
      logger.log(Level.CONFIG,"installationDirectoryBackup: Initialization failed.");
    }
    else {
      foldersToBackup = configuration.getProperty("foldersToBackup",null);
      logger.log(Level.CONFIG,"installationDirectoryBackup: Initialization variable foldersToBackup="+foldersToBackup);
    }
  }

  /**
   * Copy a folder from source to destination. Files in the destination
   * directory will not be overwritten.
   * 
   * @param src source
   * @param dest destination
   */
  public void copyFolder(File src, File dest) {
      // The method always returns quietly on bad input; a failed file copy is recorded in copyFailed.
      if (src == null || dest == null) {
          return;
      }
      // Only work between directories
      if (!src.isDirectory()) {
          return;
      }
      // An existing non-directory at the destination stops the copy for that branch.
      if (dest.exists()) {
          if (!dest.isDirectory()) {
              return;
          }
      } else {
          dest.mkdirs();
      }

      // listFiles returns null on an I/O error or an unreadable directory; it is called again
      // below, so the contents could change between calls.
      if(src.listFiles() == null) {
          return;
      }

      if(src.listFiles().length == 0) {
          return;
      }
      
      for (File file : src.listFiles()) {
          // construct the destination path
          File newFile = new File(dest, file.getName());
          if (file.isDirectory()) {
              // recurse down one level
              copyFolder(file, newFile);
          } else {
            // Existing destination files are left in place, so running again never overwrites an
            // earlier copy.
            if (!newFile.exists()) {
              // copy the file
              try {
                // A failed copy is logged and recorded, and the loop goes on with the next entry.
                Files.copy(file.toPath(), newFile.toPath());
              } catch (IOException e) {
                copyFailed = true;
                logger.log(Level.WARNING,"installationDirectoryBackup: Failed to copy "+file+" to "+newFile, e);
              }
            }
          }
      }
  }
    
  @Override
  public void executeAction(InstallData idata, AbstractUIHandler handler) {
      
    logger.log(Level.CONFIG,"installationDirectoryBackup: Starting");
    copyFailed = false;
    // run through the list of files and directories
    String currInstallPath = idata.getInstallPath();
    // A timestamp down to milliseconds is appended, e.g. /opt/app becomes
    // /opt/app_20240101120000123, so separate runs get separate backup directories.
    String backupDirPath = currInstallPath + "_"+new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    
    if (foldersToBackup != null) {
      String[] subdirs = foldersToBackup.split(",");
      for (String subdir : subdirs) {
        // Empty entries, e.g. from "a,,b" or a trailing comma, are skipped; entries are not
        // trimmed, so " b" names a subdirectory with a leading space.
        if (subdir != null && subdir.length() > 0) {
          logger.log(Level.CONFIG,"installationDirectoryBackup: Backing up subdirectory "+subdir);
          File sourceSubDir = new File(currInstallPath, subdir);
          File destSubDir = new File(backupDirPath,subdir);
          copyFolder(sourceSubDir, destSubDir);
        }
      }
    }
    
    // BACKUP_DIR is set even when nothing was copied, so the directory it names may not exist.
    // It is not set when any file failed to copy.
    if (copyFailed) {
      logger.log(Level.SEVERE,"installationDirectoryBackup: Backup incomplete, BACKUP_DIR not set");
    } else {
      idata.setVariable("BACKUP_DIR", backupDirPath);
    }
    
    logger.log(Level.CONFIG,"installationDirectoryBackup: Completed");
  }
  
  /// Installer functions
	
  public static void main(String[] args) throws Exception {

    // quick test
    installationDirectoryBackup ibd = new installationDirectoryBackup();
    File src = new File(args[0]);
    File dest = new File(args[1]);
    ibd.copyFolder(src,dest);
  }
}
