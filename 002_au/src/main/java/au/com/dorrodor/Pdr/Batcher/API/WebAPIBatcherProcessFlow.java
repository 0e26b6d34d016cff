/*
 * Builds a JSON process-flow diagram of the batcher. Each configured data source becomes a node,
 * and each batcher handler becomes a labelled link from its source node to its destination node.
 * Handlers that share the same source and destination are merged into one link with a multi-line
 * label. A batcher process node is then linked to the internal and archive data sources, and to
 * the performance source when performance reporting is on. Data sources must be added before any
 * link looks them up by id.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerProcessFlow;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowLink;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

// This class provides information on the Batcher process flow
@WebPath("/api/app/processflow")
public class WebAPIBatcherProcessFlow {
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getProcessFlowOverview() throws Exception {
        //Build the overall configuration
        ProcessFlowConfig theProcessConfig = new ProcessFlowConfig(false);
        theProcessConfig.setDescription("Overview");

        // Create a batcher process flow handler
        pdrBatcherHandlerProcessFlow theProcessFlow = new pdrBatcherHandlerProcessFlow();

        // These stay null unless a data source with the matching name, in any case, is configured.
        ProcessFlowNode pdrPerformanceNode = null;
        ProcessFlowNode pdrInternalNode = null;
        ProcessFlowNode pdrArchiveNode = null;

        // Add the configured data sources
        FilesystemManager fsm = FilesystemManager.getInstance();

        for (String strDataSource : fsm.getDataSources()) {
            DataSourceConfigBase dsCfg = fsm.getDataSourceConfig(strDataSource);
            // The data source name serves as both node id and label, which the later getNodeById
            // lookups rely on.
            ProcessFlowNode newDS = theProcessFlow.createDataSource(strDataSource, dsCfg.Protocol, strDataSource, dsCfg.getBaseDir());

            // Add the data source
            theProcessConfig.addNode(newDS);

            // Link any special nodes
            if (strDataSource.equalsIgnoreCase("performance"))
                pdrPerformanceNode = newDS;

            if (strDataSource.equalsIgnoreCase("archive"))
                pdrArchiveNode = newDS;

            if (strDataSource.equalsIgnoreCase("internal"))
                pdrInternalNode = newDS;
        }

        // Create a new process node for the batcher
        ProcessFlowNode bNode = new ProcessFlowNode("pdrBatcher", ProcessFlowShapeEnum.rect, "pdrBatcher", ProcessFlowStyleEnum.PROCESS);

        // Add the batcher threads
        for (pdrBatcherHandlerInt h : pdrBatcherHandlerManager.getInstance().getHandlers()) {
            // The cast requires every registered handler to extend pdrBatcherHandlerBase; any
            // other implementation would throw ClassCastException here.
            pdrBatcherHandlerBase bh = (pdrBatcherHandlerBase) h;
            ProcessFlowLink foundLink = null;

            // Look for an existing connector between the source and destination
            for (ProcessFlowLink lk : theProcessConfig.getLinks()) {
                // The match ignores case in both ids; for example, threads 3 "Inbound" and 4
                // "Retry" from A to B yield one link labelled "3-Inbound" and "4-Retry" on two
                // lines.
                if (lk.getFromId().equalsIgnoreCase(bh.getDataSourceId()) && lk.getToId().equalsIgnoreCase(bh.getDataDestinationId())) {
                    foundLink = lk;
                    break;
                }
            }

            // Add the detailed batcher link
            String batcherId = bh.getId() + "-" + bh.getDesciption();

            // Update an existing link (create a single "label" with multiple lines), otherwise create a new one
            if (foundLink != null)
                foundLink.appendToLabel(batcherId, "\n");
            else
                theProcessConfig.addLink(theProcessConfig.getNodeById(bh.getDataSourceId()), theProcessConfig.getNodeById(bh.getDataDestinationId()), batcherId);
        }

        // Add the special case links
        if (pdrInternalNode != null)
            theProcessConfig.addLink(bNode, pdrInternalNode, "State Management");

        if (pdrArchiveNode != null)
            theProcessConfig.addLink(bNode, pdrArchiveNode, "Transaction Archive");

        // Performance data goes to the performance node when one exists and otherwise falls back
        // to the internal node.
        if (pdrMonitorManager.getInstance().getReportPerfData()) {
            if (pdrPerformanceNode != null)
                theProcessConfig.addLink(bNode, pdrPerformanceNode, "Performance Data");
            else
                theProcessConfig.addLink(bNode, pdrInternalNode, "Performance Data");
        }

        // The whole ProcessFlowConfig, nodes and links together, is serialised as the response
        // body.
        return JsonUtilities.toJson(theProcessConfig);
    }
}
