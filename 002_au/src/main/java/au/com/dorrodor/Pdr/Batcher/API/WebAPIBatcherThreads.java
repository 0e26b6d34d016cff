/*
 * Lists every handler the batcher manager holds as a JSON summary of id, name, description and
 * scheduling mode. It writes one row per handler, in the order getHandlers iterates. It takes no
 * path parameter and reads every value from each handler's config object.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.List;

@WebPath("/api/app/threads")
public class WebAPIBatcherThreads
{

  public WebAPIBatcherThreads()
  {
  }
  @WebGET(Action = AuthorisationActionEnum.READ)
  @WebContent(WebContent.MediaType.APPLICATION_JSON)
  public String getThreadSummaryStatus()
      throws Exception
  {
    appThreads rtnSet = new appThreads();

    java.util.Collection<pdrBatcherHandlerInt> handlers = pdrBatcherHandlerManager.getInstance().getHandlers();
    for (pdrBatcherHandlerInt handler : handlers) {
      appThread row = new appThread();
      // The Id comes from the config's ThreadId, whereas the per-thread endpoints match on
      // handler.getId().
      row.Id = handler.getConfig().ThreadId;
      row.Name = handler.getConfig().Name;
      row.Description = Util.isBlank(handler.getConfig().Description, handler.getConfig().Name);
      row.Mode = handler.getConfig().SchedulingMode;
      rtnSet.threads.add(row);
    }
    return (JsonUtilities.toJson(rtnSet));
  }
}
