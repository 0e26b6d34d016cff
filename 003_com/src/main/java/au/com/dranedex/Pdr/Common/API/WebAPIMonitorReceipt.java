package au.com.dranedex.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;

/**
 *
 ******************************************************************************
 *         WEB SERVICE: receipt <br>
 *         <br>
 *         <br>
 ******************************************************************************
 *
 */
@WebPath("/api/monitor/receipt")
public class WebAPIMonitorReceipt extends WebAPIBaseClass
{

    /**
     * *************************************************************************
     * Description : Method called by a WebPOST operation. Used to indicate that
     * the receivers of data from monitors has received and processed the data
     * <p>
     * <b>Resources Required:</b> <br>
     * <br>
     * <ul>
     * <li>pdrMonitorManager.getInstance()
     * <li>pdrMonitorManager.acknowledgeReceipt
     * <li>pdrMonitorManager.checkUUID
     * </ul>
     * 
     * @param theTransactionId : String in the body holding the transaction id
     * @return Message String
     * @throws Exception
     **************************************************************************
     */
    @WebPOST(Action = AuthorisationActionEnum.DELETE)
    @WebContent(WebContent.MediaType.TEXT_XML)
    public String receivedMonitorData
    (
        @WebParam(source = "_body", mandatory = true, validator = WebParamValidationEnum.NONE) String theTransactionId
    ) throws Exception
    {
        // Always assigned by one of the two branches below.
        String ret = null;
        
        // Get the monitor manager
        pdrMonitorManager monitorManager = pdrMonitorManager.getInstance();
        
        // This should only be done by authenticated APIs
        monitorManager.checkUUID(getUUID());
        
        // Acknowledge the receipt of the data
        if (monitorManager.acknowledgeReceipt(theTransactionId))
        {
            // A true result means this call did the acknowledgement; false means the id was
            // already acknowledged, so a repeated POST is answered without error.
            ret = "Processed acknowledgement receipt for TransactionId " + theTransactionId;
        }
        else
        {
            ret = "TransactionId " + theTransactionId + " has already been acknowledged";
        }
        
        // Return the return message
        return ret; 
    }

}
