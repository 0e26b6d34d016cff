/*
 * Serves a read-only JSON GET that reports the stop-file status of one data source. The status
 * comes from the shared FlowControlManager singleton and is serialised with JsonUtilities. When
 * the manager holds no status for that source, a fresh object is built and returned instead, so an
 * untracked source still gets a status object back.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.FlowControlManager;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileStatus;

// This class provides information on the Batcher thread StopFile status
@WebPath("/api/app/b2bstopfile/${source}")
public class WebAPIBatcherB2BStopFile {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getThreadStatus(@WebParam(source = "source", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theDataSource) throws Exception {
        // Get the stop file status object
        StopFileStatus oStopFileStatus = FlowControlManager.getInstance().getStopFileStatus(theDataSource);

        // If none was found, build a default status object
        if (oStopFileStatus == null) {
            oStopFileStatus = new StopFileStatus();
            // Only the id and the as-at date are filled; the other fields keep their
            // StopFileStatus constructor defaults, so the reply names the source and the moment of
            // the request.
            oStopFileStatus.dataSourceId = theDataSource;
            oStopFileStatus.asAtDate = TimeManager.getCurrDate();
        }

        return JsonUtilities.toJson(oStopFileStatus);
    }
}
