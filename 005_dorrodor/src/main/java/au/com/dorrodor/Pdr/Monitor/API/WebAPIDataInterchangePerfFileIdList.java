/*
 * Returns, as a JSON list, the performance files recorded against one monitor id. The config
 * manager singleton resolves the active source from system, application, instance and an optional
 * installation id. That source's pdr_monitor_id is then passed to getPerfFile.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

@WebPath("/api/data_interchange/performance/files")
public class WebAPIDataInterchangePerfFileIdList {

    /**
     * Unlike the system-scoped APIs, no AuthContext is declared here.
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataInterchangePerfFileIdList(@WebParam(source="system",      mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
                                @WebParam(source="application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
                                @WebParam(source="instance",    mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
                                    @WebParam(source="installationId", mandatory = false, validatorParam = WebParamValidationEnum.POSITIVE) Integer theInstallationId) throws Exception {

        Object connection = null;

        pdrMonitorSource mSource = pdrMonitorConfigManager.getInstance().getActiveSource(theSystem, theApplication, theInstanceId, theInstallationId);

        // mSource is dereferenced without a check, so the call relies on getActiveSource returning
        // a source.
        int pdr_monitor_id = mSource.pdr_monitor_id;

        return JsonUtilities.listToJson(pdrMonitorConfigManager.getInstance().getPerfFile(pdr_monitor_id));

    }




}
