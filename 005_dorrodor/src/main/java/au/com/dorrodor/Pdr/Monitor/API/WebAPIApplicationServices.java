/*
 * Forwards GET and POST requests under a system, application and instance path to the active
 * remote source for that instance. Both methods rebuild the request path on the source's base URL,
 * sign the call with HMAC using the source's API key, and send it. They return the remote body on
 * status 200 and throw an exception carrying that body otherwise. When there is no active source,
 * nothing is sent and null is returned.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/system/${system}/${application}/${instanceId}")
@SuppressFBWarnings (value={"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD","NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
public class WebAPIApplicationServices extends WebAPIBaseClass
{
   	// Only used to log the resolved target URL at debug level.
   	private static Logger logger = LoggerFactory.getLogger(WebAPIApplicationServices.class);
	
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String doApplicationServices(
			@WebParam (source="system",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
			@WebParam (source="application",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
			@WebParam (source="instanceId",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
			@WebParam (source="installationId",mandatory=false,validatorParam=WebParamValidationEnum.POSITIVE) Integer theInstallationId
		) throws Exception
	{
		String response = null;
		
		pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
		// Only the active source is used, unlike the performance endpoints, which collect all
		// matching sources.
		pdrMonitorSource source = configMgr.getActiveSource(theSystem, theApplication, theInstanceId, theInstallationId);
		
		if (source != null)
		{
			// rebuild the request path against the active source, skipping the local routing prefix
			String[] usarr = getURL().split("/");

			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(source.getBaseURL());
			urlBuilder.append("/api");
			// Segments from index 6 onward are the part after instanceId; for example, if getURL()
			// yields /api/system/S/A/I/status, the split gives "", api, system, S, A, I, status,
			// and the target becomes baseURL/api/status. With nothing after instanceId, only
			// baseURL/api is built.
			for (int i=6;i<usarr.length;++i)
			{
				urlBuilder.append("/");
				urlBuilder.append(usarr[i]);
			}
			
			// Whatever getURLParameters returns is appended unchanged, so the caller's query
			// parameters reach the remote source.
			urlBuilder.append(getURLParameters());
				
			Util_Logger.debug(logger,"Resolved URL to: "+urlBuilder.toString());

			WebClient webClient = configMgr.createWebClient();
			webClient.setAuthProvider(new WebClientAuthHMAC().setAPIKey(source.API_Key));
				
			WebClientRequest request = WebClientRequest.builder().GET();

			WebHttpResponse resp = webClient.send(urlBuilder.toString(), request);
			// Only 200 counts as success; any other status, including other 2xx codes, becomes an
			// exception whose message is the remote body.
			if (resp.ReturnCode == 200)
			{
				response = resp.Body;
			}
			else
			{
				throw new Exception(resp.Body);
			}

		}
		// Stays null when no active source matched.
		return response;
	}
	

	// Works like the GET proxy but needs WRITE authorisation and passes the raw request body on.
	@WebPOST(AuthContext="system", Action=AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String doPost(
			@WebParam (source="_body",mandatory=true,validatorParam=WebParamValidationEnum.PASSTHROUGH) String theRequestBody,
			@WebParam (source="system",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
			@WebParam (source="application",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
			@WebParam (source="instanceId",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
			@WebParam (source="installationId",mandatory=false,validatorParam=WebParamValidationEnum.POSITIVE) Integer theInstallationId
			) throws Exception
	{
		String response = null;
		
		pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
		pdrMonitorSource source = configMgr.getActiveSource(theSystem, theApplication, theInstanceId, theInstallationId);
		
		if (source != null)
		{
			// rebuild the request path against the active source, skipping the local routing prefix
			String[] usarr = getURL().split("/");

			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(source.getBaseURL());
			urlBuilder.append("/api");
			for (int i=6;i<usarr.length;++i)
			{
				urlBuilder.append("/");
				urlBuilder.append(usarr[i]);
			}
			
			urlBuilder.append(getURLParameters());
				
			Util_Logger.debug(logger,"Resolved URL to: "+urlBuilder.toString());

			WebClient webClient = configMgr.createWebClient();
			webClient.setAuthProvider(new WebClientAuthHMAC().setAPIKey(source.API_Key));
				
			// The body is sent as text/plain whatever its actual format, and the URL is built the
			// same way as for GET.
			WebClientRequest request = WebClientRequest.builder()
					.addContentType(WebContent.MediaType.TEXT_PLAIN)
					.POST();

			WebHttpResponse resp = webClient.send(urlBuilder.toString(), request, theRequestBody);
			if (resp.ReturnCode == 200)
			{
				response = resp.Body;
			}
			else
			{
				throw new Exception(resp.Body);
			}

		}
		return response;
	}
}
