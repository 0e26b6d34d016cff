package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThread;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;

/**
 * Web API to retrieve loader process flow for a specific loader thread
 * 
 */
@WebPath("/api/app/threads/${thread}/processflow")
public class WebAPILoaderThreadProcessFlow
{

  /**
   * Retrieve loader thread processing data flow for specified loader thread
   *
   * @param theThreadId - Thread to retrieve data flow for (mandatory)
   **/
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getThreadProcessFlow(@WebParam(source = "thread", mandatory = true, validatorParam = WebParamValidationEnum.POSITIVE)
        int theThreadId) throws Exception
    {
      pdrLoaderThreadManager LoaderThreadMgr = pdrLoaderThreadManager.getInstance();
      // This passes the id to getHandler, unlike the configuration endpoint, which scans the list
      // itself.
      pdrLoaderThread LoaderThread = LoaderThreadMgr.getHandler(theThreadId);

      // The thread is dereferenced directly, so an id with no handler fails here unless getHandler
      // throws first.
      return JsonUtilities.toJson(LoaderThread.getProcessFlow());  
    }
}
