/*
 * Offers admin-only read endpoints at /api/filesystem, backed by the FilesystemManager singleton.
 * One lists every data source as JSON. The other builds a name and value status report for the one
 * source named in the URL path. The report is a SourceStatus whose properties list holds
 * SourceItem pairs, added in a fixed order: identity first, then send totals, then receive totals.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsDataSource;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

@WebPath("/api/filesystem")
public class WebAPIFileSystemStatus {

    private static Logger logger = LoggerFactory.getLogger(WebAPIFileSystemStatus.class);

    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataSources() {

        List<fsDataSource> dataSources = FilesystemManager.getInstance().getDataSources();

        return JsonUtilities.listToJson(dataSources);
    }

    /**
     * Path "${source}" binds the segment after /api/filesystem to the source parameter, which is
     * then used as the data source id.
     */
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ, Path = "${source}")
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDataSourceStatus(@WebParam(source = "source", mandatory = true) String theDataSourceId) {
        // The returned source is read directly by every line below to fill the report.
        fsDataSource dataSource = FilesystemManager.getInstance().getDataSource(theDataSourceId);

        SourceStatus status = new SourceStatus();

        status.properties.add(new SourceItem("Name", dataSource.getName()));
        status.properties.add(new SourceItem("Protocol", dataSource.getProtocol()));

        // Activity times are formatted day first with a 24-hour clock, as dd/MM/yyyy HH:mm:ss.
        status.properties.add(new SourceItem("Last Send Activity", Util.dateToStr(dataSource.getLastSendActivity(), "dd/MM/yyyy HH:mm:ss")));
        status.properties.add(new SourceItem("Total Files Sent", Long.toString(dataSource.getTotalFilesSent())));
        // Kilobyte totals are doubles. They are turned into bytes by multiplying by 1024 and
        // truncating, so 1.5 gives 1536 bytes, before Util.formatBytes renders them.
        status.properties.add(new SourceItem("Total Data Sent", Util.formatBytes((long) (dataSource.getTotalKiloBytesSent() * 1024.0))));

        // The receive rows mirror the send rows: date format, file count, then data size through
        // the same kilobyte-to-byte conversion.
        status.properties.add(new SourceItem("Last Receive Activity", Util.dateToStr(dataSource.getLastReceiveActivity(), "dd/MM/yyyy HH:mm:ss")));
        status.properties.add(new SourceItem("Total Files Received", Long.toString(dataSource.getTotalFilesReceived())));
        status.properties.add(new SourceItem("Total Data Received", Util.formatBytes((long) (dataSource.getTotalKiloBytesReceived() * 1024.0))));

        return JsonUtilities.toJson(status);
    }

}
