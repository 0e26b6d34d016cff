/*
 * Returns one batcher thread's process flow as JSON. It finds the handler whose getId equals the
 * positive thread id in the path and serialises whatever getProcessFlow returns. An unknown id
 * raises an exception naming that id, unlike the configuration endpoint, which returns null.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

@WebPath("/api/app/threads/${thread}/processflow")
public class WebAPIBatcherThreadProcessFlow
{
  @WebGET(Action = AuthorisationActionEnum.READ)
  @WebContent(WebContent.MediaType.APPLICATION_JSON)
  public String getThreadProcessFlow(
      @WebParam(mandatory = true, source = "thread", validatorParam = WebParamValidationEnum.POSITIVE)
                  int theThreadId)
      throws Exception
  {
    Object rtn = null;

    pdrBatcherHandlerInt handler = null;
    // This is a linear scan over the manager's current handlers; the first handler with a matching
    // id wins.
    for (pdrBatcherHandlerInt h : pdrBatcherHandlerManager.getInstance().getHandlers()) {
      if (h.getId() == theThreadId) {
        handler = h;
        break;
      }
    }
    if (handler != null) {
      rtn = JsonUtilities.toJson(handler.getProcessFlow());
    } else {
      throw new Exception("Invalid batcher thread " + theThreadId);
    }
    return ((String)rtn);
  }
}
