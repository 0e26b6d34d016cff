/*
 * Derives a numeric company id from a gas filename and stores it as an event parameter on the file
 * under the configured variable name, without touching the file's contents. The extension and any
 * tilde-separated section are stripped. The underscore parts are then scanned up to the one
 * starting with int, and the last part becomes the id. A parse failure falls back to the default
 * value when one is set; otherwise it is logged as an error and no variable is set. The same file
 * info is always returned, and only names ending in CSV, in any case, are accepted.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.List;

public class pdrFileTranslationGasCompanyIdFromFilename extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(pdrFileTranslationGasCompanyIdFromFilename.class);

  private static final String PARAM_VAR_NAME    = "variable";
  private static final String PARAM_VAR_DEFAULT = "default";

  public pdrFileTranslationGasCompanyIdFromFilename()
  {
    super("GAS_COMPANY_ID_FROM_FILENAME");
    super.registerParam("n", PARAM_VAR_NAME   , true , "Name of variable to populate Company Id");
    super.registerParam("d", PARAM_VAR_DEFAULT, false, "The default value to apply if not able to be derived");
  }
  
  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
    // The check is on the name's last three characters, so a name with no dot, such as
    // "reportcsv", is accepted too.
    return (theFile.getFilename().toUpperCase().endsWith("CSV"));
  }

  @Override
  public boolean getChangesPayload()
  {
    return false;
  }

  @Override
  protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
  {
    String varName         = this.getParam(PARAM_VAR_NAME);
    String defaultValue    = this.getParam(PARAM_VAR_DEFAULT);
    List<fsFileInfo> files = new ArrayList<fsFileInfo>();
    
    // Gas filenames come in two formats :-
    // INT_xxx_yy.Z99PPPPP
    // SA_SA0001~INT_xxx_yy.Z99PPPPP
    try
    {
      String filename = theFile.getFilename();
      
      // Remove any extension
      if (filename.indexOf(".") >= 0)
      {
        // lastIndexOf strips only the final extension: "a.b.Z01" becomes "a.b".
        filename = filename.substring(0,filename.lastIndexOf("."));
      }
      
      // Now just get the bit we want
      String[] sections = filename.split("~");
      filename = sections[0]; // Get rid of any ~blah
      // A SA_SA0001~ prefix holds no INT part, so the INT section follows the tilde
      if ((sections.length > 1) && !("_" + filename.toLowerCase()).contains("_int")) filename = sections[1];
      
      // Traced: "INT_123_45.Z99" gives parts INT, 123, 45 and company id 45;
      // "SA_SA0001~INT_123_45.Z99" takes the section after the tilde and gives the same id.
      int pointer = 0;
      String[] parts    = filename.split("_");
      StringBuilder sa  = new StringBuilder();
      String separator  = "";
      
      // Scan to "Int..."
      while(parts[pointer].toLowerCase().startsWith("int") == false)
      {
        // Parts before the int part are joined back with underscores, so SA_SA0001_INT_... yields
        // "SA_SA0001".
        sa.append(separator);
        sa.append(parts[pointer]);
        separator = "_";
        pointer++;
        // A name with no part starting with int runs off the end here, and the exception leads to
        // the default-value fallback.
        if (pointer >= parts.length) throw new Exception("File does not comply with Gas INT filemask");
      }
      String sa_id             = sa.toString();
      String int_               = parts[pointer].toUpperCase();
      if (++pointer >= parts.length) throw new Exception("File does not comply with Gas INT filemask");
      // The part after int must parse as an integer once its first character is dropped; a
      // NumberFormatException also goes to the fallback.
      int rollNumber           = Integer.parseInt(parts[pointer].substring(1));
      // At least one part must follow that number, and the id is always the final part, so any
      // parts in between are skipped.
      if (++pointer >= parts.length) throw new Exception("File does not comply with Gas INT filemask"); 
      String companyId         = parts[parts.length-1];
      
      if (Util.isBlank(companyId)) throw new Exception("Empty company Id");
      // A non-integer last part, such as "abc", is rejected and handled like any other parse
      // failure.
      if (Util.isInteger(companyId) == false) throw new Exception("Invalid company Id ["+companyId+"]");
      
      // Assign to the variable name
      theFile.addEventParameter(varName, companyId);  
    }
    catch(Exception ex)
    {
      // The variable stays unset on failure only when no default value is configured.
      if (Util.isBlank(defaultValue))
      {
        Util_Logger.error(logger, ex, "Error extracting company Id from filename [%s]: %s",theFile.getFilename(), ex.getMessage());
      }
      else
      {
        Util_Logger.warning(logger, "Unable to extract company Id from filename [%s], applying default value [%s]",theFile.getFilename(), defaultValue);
        theFile.addEventParameter(varName, defaultValue);
      }      
    }
    
    files.add(theFile);
    return files;
  }


  @Override
  public String getDescription()
  {
    StringBuilder desc = new StringBuilder();
    desc.append("Extract Company Id");
    desc.append("\n");
    desc.append("from filename");
    desc.append("\n");
    desc.append("into variable:");
    desc.append(this.getParamRaw(PARAM_VAR_NAME));
    return desc.toString();
  }
}
