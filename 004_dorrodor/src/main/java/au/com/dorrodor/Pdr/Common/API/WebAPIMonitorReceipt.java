/*
 * Handles a POST that acknowledges monitoring data by transaction id, taken from the request body
 * and gated by DELETE authorisation. The shared monitor manager first checks the caller's UUID,
 * then records the receipt, and the reply is a plain message saying whether the id was newly
 * acknowledged.
 */
package au.com.dorrodor.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

/**
 *
 * Class WebAPIMonitorReceipt is the REST interface to process receipt of monitoring
 * data.
 */
@WebPath("/api/monitor/receipt")
public class WebAPIMonitorReceipt extends WebAPIBaseClass
{
    /**
     *
     * This operation tells the server thatwe've processed the monitor data.
     *
     */
	@WebPOST(Action = AuthorisationActionEnum.DELETE)
	@WebContent(WebContent.MediaType.TEXT_XML)
    public String receivedMonitorData(@WebParam(source="_body", mandatory=true, validatorParam=WebParamValidationEnum.STR_OBJECT_ID) final String theTransactionId) throws Exception
    {
    	String myReturn = null;
    	
    	pdrMonitorManager myMgr = pdrMonitorManager.getInstance();
    	
    	// Any exception thrown here propagates before acknowledgeReceipt runs, so no receipt is
    	// recorded for that request.
    	myMgr.checkUUID(getUUID());

    	// A false result is reported as an earlier acknowledgement of the same id, so a repeated
    	// POST gets a message rather than an error.
    	if (myMgr.acknowledgeReceipt(theTransactionId))
    	{
    		myReturn = "Processed acknowledgement receipt for TransactionId " + theTransactionId;
    	} else
    	{
    		myReturn = "TransactionId " + theTransactionId + " has already been acknowledged";
    	}
    	
    	return myReturn;
    }
}
