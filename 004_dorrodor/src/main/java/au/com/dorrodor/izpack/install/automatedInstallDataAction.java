/*
 * Sets up an installer panel action that can change the java.util.logging line format, registers
 * the install data with the shared automatedInstallDataManager, and adds a title and configured
 * properties to the installer messages. initialize must run first, because it captures the title,
 * log format and property map that executeAction reads.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Java.Util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.util.Map;

/**
 * Update install data
 *
 */
public class automatedInstallDataAction implements PanelAction 
{
  private String itsTitle;
  private Map<String,String> itsProperties;
  private String itsLogFormat;
  
  @Override
  public void initialize(PanelActionConfiguration configuration)
  {
    itsTitle = configuration.getProperty("title",null);
    itsProperties = configuration.getProperties();
    itsLogFormat = configuration.getProperty("log_format",null);
  }

  @Override
  public void executeAction(InstallData idata, AbstractUIHandler handler) {
    // change the log format
    if (!Util.isBlank(itsLogFormat))
      System.setProperty("java.util.logging.SimpleFormatter.format", itsLogFormat);
    
    // keep a reference to the install data
    automatedInstallDataManager.getInstance().setData(idata);
    // supplement with property overrides
    customMessages itsMessages = new customMessages();
    // The title goes under the installer.reversetitle key, property entries with null values are
    // skipped, and the message set is added only when it holds at least one entry.
    if (itsTitle != null) {
      itsMessages.put("installer.reversetitle", itsTitle);
    }
    if (itsProperties != null) {
      for (String key : itsProperties.keySet()) {
        String value = itsProperties.get(key);
        if (value != null)
          itsMessages.put(key, value);
      }
    }
    // update the idata messages
    if (itsMessages.size() > 0)
      idata.getMessages().add(itsMessages);
  }
  
}
