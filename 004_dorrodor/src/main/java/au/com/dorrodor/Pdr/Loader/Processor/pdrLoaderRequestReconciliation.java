/*
 * Handles RECONCILE requests. When the row applies to this instance, it asks the recovery manager
 * to force a reconciliation. Failures are logged and not rethrown.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrRecoveryManager;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderRequestReconciliation extends pdrLoaderRequestInt {
  private static Logger logger = LoggerFactory.getLogger(pdrLoaderRequestReconciliation.class);

  @Override
  public String getRequestType() 
  { return "RECONCILE"; }

  @Override
  public void process(Connection theConn, String[] theDataColumns) throws ApplicationException {
    try {
      if(relevantForThisInstance(theDataColumns)) {
        pdrRecoveryManager.getInstance().forceReconciliation();
      }
    }
    catch (Exception e) {
      Util_Logger.error(logger, e, "Error setting trigger to perform reconciliation:" + e.getMessage());
    }    
  }
}
