/*
 * Serves the monitored-source list and the admin changes to it. GET filters the sources from
 * pdrMonitorConfigManager by the filter parameter, then copies each matching collector's last
 * running status into IsRunning before the JSON output. The create POST checks a source with
 * validateSource, copies the Instance_Id, App_Name and App_Version that the check reports into the
 * source, and saves it. The hmackey POST asks the manager to cycle one source's HMAC key. Both
 * POSTs return a text message on failure instead of throwing.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonOptions;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSourceCheck;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class implements the PDR Web API functions for the pdrMonitorSource table
 * </p>
 *
 */

@WebPath("/api/sources")
public class WebAPISources {
	 
    @WebGET(Action=AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSources(
    		@WebParam(source="filter",mandatory=false,validatorParam=WebParamValidationEnum.STR_OBJECT_ID)
    		String theFilter) throws Exception 
	{
		pdrMonitorConfigManager mgr = null;
		try {
			mgr = pdrMonitorConfigManager.getInstance();
			List <pdrMonitorSource> sources = new ArrayList<pdrMonitorSource>(mgr.getSources());
			List <pdrMonitorSource> filteredSources = new ArrayList<pdrMonitorSource>();
			// Filter the list based upon the required criteria
			for(pdrMonitorSource src: sources) { 
				// A blank filter and "All" (in any case) both keep every source, and "Active"
				// keeps the sources whose IsActive converts to true. Any other value raises an
				// exception when the first source is checked, and the catch below rethrows it.
				if (Util.isBlank(theFilter)) {
					filteredSources.add(src);
				}
				else if (theFilter.equalsIgnoreCase("All")) {
					filteredSources.add(src);
				}
				else if (theFilter.equalsIgnoreCase("Active")) {
					if (Util.intToBoolean(src.IsActive)) {
						filteredSources.add(src);
					}
				}
				else {
					throw new Exception("Invalid filter for sources [" + theFilter + "]");
				}
			}
				
			
			// Include the current status of the running collector
			List<pdrMonitorCollector> collectors = new ArrayList<>(pdrMonitorCollectorManager.getInstance().getHandlers());
			for (pdrMonitorCollector collector : collectors) {
				for (pdrMonitorSource src: filteredSources) {
				    // Collectors are matched to filtered sources by id; a source with no matching
				    // collector keeps whatever IsRunning it already had.
				    if (collector.getId() == src.pdr_monitor_id.intValue()) {
				        src.IsRunning = collector.getLastRunningStatus();
				    }
				}
			}
			// The exclude annotation keeps each source's API_Key out of the reply.
			return JsonUtilities.listToJson(filteredSources, new JsonOptions().setApplyExcludeAnnotation(true));
		}
		catch (Exception e) {
			throw e;
		}
		finally {
		}
    }
 
    @WebPOST(AdminAccessOnly=true, Action=AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createSource(@WebParam(source="_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) pdrMonitorSource theSource) throws Exception {
        String theResult = null;
        try {
            // The same POST serves both create and update, depending on how saveSource treats the
            // body. As in AppPdrMonitorRegisterSource, the source is checked and its application
            // details are read from it first.
            pdrMonitorSourceCheck check = pdrMonitorConfigManager.getInstance().validateSource(theSource);
            // The check has to succeed before anything is saved: if validateSource throws,
            // saveSource is never reached and the catch returns the failure text.
            theSource.Instance_Id = check.App.InstanceId;
            theSource.App_Name = check.App.Name;
            theSource.App_Version = check.App.Version;
            pdrMonitorConfigManager.getInstance().saveSource(theSource);
        	theResult = "Successfully saved source [" + theSource.Hostname + ":" + theSource.Port + ", app=" + theSource.App_Name + "]";
        }
        catch (Exception e) {
        	theResult = "Failed to save source: " + e.getMessage();
        }
        return theResult;
    }

    @WebPOST(AdminAccessOnly=true, Action=AuthorisationActionEnum.WRITE, Path="${source}/hmackey")
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
        public String updateHMACKey(@WebParam(source="source", mandatory=true, validatorParam=WebParamValidationEnum.POSITIVE) int theSourceId) {
            String theResult = null;
        try {
            // The ${source} path segment is bound to theSourceId and must be positive; on success
            // the manager's own reply text is returned unchanged.
            theResult = pdrMonitorConfigManager.getInstance().cycleHMACKey(theSourceId);
        }
        catch (Exception e) {
        	theResult = "Failed to cycle HMAC key for source [" + theSourceId + "]: " + e.getMessage();
        }
        return theResult;
    }
}
