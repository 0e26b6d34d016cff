/*
 * Admin-only status endpoints for filesystem data sources held by the FilesystemManager singleton.
 * One lists all sources as JSON; the other looks up one source by the id in the URL path and
 * flattens its counters into a list of label and text pairs.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsDataSourceStatus;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

@WebPath("/api/filesystem")
public class WebAPIFileSystemStatus
{
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataSources()
    {
        FilesystemManager fsm = FilesystemManager.getInstance();
        return JsonUtilities.listToJson(fsm.getDataSources());
    }
    
    // Get stats for a given datasource
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ, Path = "${source}")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataSourceStatus(@WebParam(source = "source", mandatory=true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theDataSourceId)
    {
        FilesystemManager fsm = FilesystemManager.getInstance();
        // Lookup uses the path id validated as STR_OBJECT_ID; null means no such source.
        fsDataSourceStatus fsds = fsm.getDataSourceStatus(theDataSourceId);
        // An empty SourceStatus is built first, so an unknown id still returns a JSON object, just
        // with no properties.
        SourceStatus ss = new SourceStatus();

        if (fsds != null)
        {
            ss.properties.add(new SourceItem("Name", fsds.getName()));
            ss.properties.add(new SourceItem("Filesystem Type", fsds.getProtocol()));

            // Labels marked Incoming read the send counters and labels marked Outgoing read the
            // receive counters; dates are formatted as dd/MM/yyyy HH:mm:ss.
            ss.properties.add(new SourceItem("Last Incoming Activity", Util.dateToStr(fsds.getLastSendActivity(), "dd/MM/yyyy HH:mm:ss")));
            ss.properties.add(new SourceItem("Total Incoming Files", Long.toString(fsds.getTotalFilesSent())));
            // Kilobytes are multiplied by 1024 and truncated to a long before Util.formatBytes;
            // for example, 2.5 becomes 2560 bytes.
            ss.properties.add(new SourceItem("Total Incoming Data", Util.formatBytes((long)(fsds.getTotalKiloBytesSent() * 1024))));

            ss.properties.add(new SourceItem("Last Outgoing Activity", Util.dateToStr(fsds.getLastReceiveActivity(), "dd/MM/yyyy HH:mm:ss")));
            ss.properties.add(new SourceItem("Total Outgoing Files", Long.toString(fsds.getTotalFilesReceived())));
            ss.properties.add(new SourceItem("Total Outgoing Data", Util.formatBytes((long)(fsds.getTotalKiloBytesReceived() * 1024))));
        }
        
        return JsonUtilities.toJson(ss);
    }
}
