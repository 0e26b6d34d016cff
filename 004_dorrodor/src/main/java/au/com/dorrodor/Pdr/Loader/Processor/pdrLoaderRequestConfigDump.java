/*
 * Handles CONFIG_DUMP requests. When a request row applies to this instance, it writes the current
 * time as the STATUS of the SUPPORT "Support Configuration Dump" config item through the running
 * pdrLoader application. Any failure is logged and not rethrown, so the caller continues with its
 * next request.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigItem;
import au.com.dorrodor.Pdr.Loader.pdrLoader;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderRequestConfigDump extends pdrLoaderRequestInt {
  private static Logger logger = LoggerFactory.getLogger(pdrLoaderRequestConfigDump.class);

  @Override
  public String getRequestType() 
  { return "CONFIG_DUMP"; }

  @Override
  public void process(Connection theConn, String[] theDataColumns) throws ApplicationException {
    try {
      if(relevantForThisInstance(theDataColumns)) {
        pdrLoader app = (pdrLoader)ApplicationManager.getInstance().getApplication();
        // The time is written as text in dd/MM/yyyy HH:mm:ss form, the value stored in the config
        // item.
        String aDateStr = Util.dateToStr(TimeManager.getCurrDate(), "dd/MM/yyyy HH:mm:ss");
        /* Store the current time as the status of the support dump config entry */
        app.updateConfig(theConn, List.of(new pdrConfigItem("SUPPORT", "Support Configuration Dump", "STATUS", aDateStr)), false);
        Util_Logger.info(logger, "Updated trigger for generation of support dump file");
      }
    }
    catch(Exception e) {
      // Catching Exception here also swallows the ApplicationException the signature declares.
      Util_Logger.error(logger, e, "Error setting trigger for support dump file: " + e.getMessage());
    }    
  }
}
