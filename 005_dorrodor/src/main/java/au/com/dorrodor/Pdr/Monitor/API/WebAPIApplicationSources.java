package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Web API providing the list of filesystem data sources available to an application.
 *
 */
@WebPath("/api/system/${system}/${application}/${instanceId}/sources")
public class WebAPIApplicationSources {

    /**
     * Shape of the JSON body returned by each source's /api/filesystem call. Only the "list" field
     * is read; any other fields in the body are ignored.
     */
    class DataSources {
        public List<String> list = new ArrayList<String>();
    }

    /**
     * Retrieve a list of data sources available to the specified system, application and instance
     *
     * @param theSystem system being viewed, injected from URL
     * @param theApplication application being viewed, injected from URL
     * @param theInstanceId application instance id being viewed, injected from URL
     * @param theInstallationId optional id of the installation specified for the application
     * @return JSON string containing a list of data sources available to the specified system, application and instance
     * @throws Exception if a source does not return the data source list
     */
    @WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSources(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
                                       @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
                                       @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
                                       @WebParam(source = "installationId", mandatory = false, validatorParam = WebParamValidationEnum.POSITIVE) Integer theInstallationId) throws Exception {

        WebContent wec = null;
        pdrMonitorConfigManager cm = pdrMonitorConfigManager.getInstance();

        // Determine the sources to query for their data source lists
        List<pdrMonitorSource> sources = cm.getSources(theSystem, theApplication, theInstanceId, theInstallationId);

        List<String> consolidatedList = new ArrayList<String>();
        // With no sources configured the loop is skipped and an empty JSON list is returned.
        for(pdrMonitorSource src : sources) {

            StringBuilder sb = new StringBuilder();

            sb.append(src.getBaseURL());
            sb.append("/api/filesystem");

            // Each source gets its own client so that its own API key is used for HMAC signing.
            WebClient wc = cm.createWebClient();
            wc.setAuthProvider(new WebClientAuthHMAC().setAPIKey(src.API_Key));

            //get the filesystem data sources list
            WebClientRequest webClientRequest = WebClientRequest.builder().GET();
            WebHttpResponse res = wc.send(sb.toString(), webClientRequest);
            // Any status other than 200 aborts the whole request, using the response body as the
            // message. Lists already gathered from earlier sources are discarded, so callers never
            // receive a partial list.
            if(res.ReturnCode == 200) {

                // parse the list from JSON
                DataSources ds = JsonUtilities.fromJson(res.Body, DataSources.class);

                // add each item to the consolidated list if not already present
                if(ds != null && ds.list != null) {
                    // A null body or a missing list adds nothing and is not an error. Names
                    // reported by several sources appear only once.
                    for(String dsItem : ds.list) {
                        if (!consolidatedList.contains(dsItem)) {
                            consolidatedList.add(dsItem);
                        }
                    }
                }
            } else {
                throw new Exception(res.Body);
            }

        }

        // Sorting in natural, case-sensitive String order keeps the output the same whatever order
        // the sources answer in.
        Collections.sort(consolidatedList);

        return JsonUtilities.listToJson(consolidatedList);
    }
}
