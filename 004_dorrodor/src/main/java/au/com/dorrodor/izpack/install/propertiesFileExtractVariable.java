package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Java.Util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.core.substitutor.VariableSubstitutorImpl;
import com.izforge.izpack.data.PanelAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class propertiesFileExtractVariable implements PanelAction {

  private String inputFile;
  private Map<String, String> mergeFields = new HashMap<>();
  
  @Override
  public void initialize(PanelActionConfiguration configuration)
  {
    // for each property in the panel configuration, update the action
    for (Iterator<Map.Entry<String, String>> it = configuration.getProperties().entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> i = it.next();
      // The file key is matched ignoring case; every other property is treated as an install
      // variable mapping.
      if (i.getKey().equalsIgnoreCase("config_file_backup")) {
        inputFile = i.getValue();           
      } else {
        mergeFields.put(i.getKey(), i.getValue());
      }
    }
  }
  
  private Properties loadFile(String filename) throws Exception {
    
    File docInputFile = new File(filename);
    Properties propMap = null;
    // A missing file returns null and the whole extraction is skipped without an error.
    if (docInputFile != null && docInputFile.exists()) {
      // load the properties file
      try (InputStream propStream = new FileInputStream(docInputFile)) {
        propMap = new Properties();
        propMap.load(propStream);
      } catch (Exception ex) {
        throw ex;
      }
    }
    return propMap;
  }  
  
  private String getValue(Properties propMap, String propName) throws Exception {
    String propValue = propMap.getProperty(propName);
    return propValue;
  }
  
  /*
  Properties are key = value pairs from the file.
  Each install variable lists ':'-separated property names; they are
  tried in turn until one has a non-blank value. 
 */ 

	@Override
	public void executeAction(InstallData idata, AbstractUIHandler handler) 
	{
    try {
      // load the properties file
      Properties propMap = loadFile((new VariableSubstitutorImpl(idata.getVariables())).substitute(inputFile));
      
      // test the field values
      if (propMap != null) 
      {
        String value;
        System.out.println(" IN IF ");
        System.out.println(" DOC "+propMap);
        // extract all data by column
        for (Iterator<Map.Entry<String, String>> it = mergeFields.entrySet().iterator(); it.hasNext();) {
          
          Map.Entry<String, String> i = it.next();
          String installVar = i.getKey();
          // e.g. "db.url:jdbc.url" tries db.url first, then jdbc.url.
          String[] columns = Util.getColumns(i.getValue(),':');
          value = null;
          
          // loop through the merging fields
          for (String cval : columns) {
            value = getValue(propMap, cval);
            if (!Util.isBlank(value)) {                  
              // found a hit, stop searching
              break;
            }
          }
          
          // If every name is blank, the last one looked up decides: a blank value is still stored,
          // but a missing one leaves the variable unchanged.
          if (value != null) {
            idata.setVariable(installVar, value);
          }
        }
      } 
  
    } catch (Exception ex) {
      // Any failure shows an error to the user, but variables set before it stay set.
      handler.emitError("Config Error","Error restoring previous configuration from "+inputFile+": "+ex.getMessage());
    }
	}
}
