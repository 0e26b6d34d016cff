/*
 * Reports, as JSON, the flow-control watermarks for one data source, together with its
 * acknowledgement schema namespace. For each watermark it gives the folder, the low and high
 * marks, the current file count and whether clearing is active. Every watermark id known to
 * FlowControlManager is turned into a stats record, and only those whose parsed source id matches
 * the request, ignoring case, are kept.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.FlowControlManager;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.ProcessWatermark;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.ProcessWatermarkStats;
import au.com.dorrodor.Pdr.Batcher.Processor.aseXML.BatcherDOMParserFactory;

import java.util.List;

// This class provides information on the Batcher thread flow control queue depths
@WebPath("/api/app/flowcontrol/${source}")
public class WebAPIBatcherFlowControl {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getThreadStatus(@WebParam(source = "source", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theDataSource) throws Exception {
        flowControlStats theFlowControlStats = new flowControlStats();
        theFlowControlStats.statusDate = TimeManager.getCurrDate();

        BatcherDOMParserFactory batcherFactory = BatcherDOMParserFactory.getInstance();

        // Get a reference to the flow control manager
        FlowControlManager fcm = FlowControlManager.getInstance();

		// The namespace comes from BatcherDOMParserFactory for the requested source and is set
		// once for the whole reply.
		theFlowControlStats.ackSchemaNamespace = batcherFactory.getAckSchemaNamespace(theDataSource);

        // Report on the statuses of all the current watermark ids
        for (String watermarkId : fcm.getWaterMarkIds()) {
            // Get the watermark object
            ProcessWatermark pw = fcm.getProcessWatermark(watermarkId);

            ProcessWatermarkStats oWm = new ProcessWatermarkStats();

            // Ids are split on ':'; a bare id such as "SRC" describes the enterprise outbox, while
            // "SRC:P1" describes participant P1's inbox and uses the inbox marks and counts.
            List<String> oParts = Util.getList(watermarkId, ':');

            if (oParts.size() == 1) {
                oWm.dataSourceId = watermarkId;
                // Folders are looked up for the requested source, not the one parsed from the id;
                // they only line up because records for other sources are dropped below.
                oWm.folder = batcherFactory.getOutboxDirectory(theDataSource);
                oWm.participantId = "Enterprise";
                oWm.lowMark = pw.getOutboxLowMark();
                oWm.highMark = pw.getOutboxHighMark();
                oWm.fileCount = pw.getParticipantOutboxFileCount();
                oWm.flowControlActive = pw.getParticipantOutboxIsClearing();

            } else {
                oWm.dataSourceId = oParts.get(0);
                oWm.folder = batcherFactory.getInboxDirectory(theDataSource);
                oWm.participantId = oParts.get(1);
                oWm.lowMark = pw.getInboxLowMark();
                oWm.highMark = pw.getInboxHighMark();
                oWm.fileCount = pw.getAEMOInboxFileCount();
                oWm.flowControlActive = pw.getAEMOInboxIsClearing();
            }

            // Records for every watermark are built first and filtered here, so the work grows
            // with all watermarks, not just the matching ones.
            if (oWm.dataSourceId.equalsIgnoreCase(theDataSource)) {
                theFlowControlStats.watermarks.add(oWm);
            }
        }

        return JsonUtilities.toJson(theFlowControlStats);
    }
}
