/*
 * Returns the performance SLA configuration from the config manager singleton as a JSON list.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;

@WebPath("/api/data_interchange/performance/sla_config")
public class WebAPIDataInterchangePerfSLAConfigList {

    /**
     * Takes no parameters and declares no AuthContext.
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataInterchangePerfSLAConfigList() throws Exception {

        Object connection = null;

        return JsonUtilities.listToJson(pdrMonitorConfigManager.getInstance().getPerfSLAConfig());

    }




}
