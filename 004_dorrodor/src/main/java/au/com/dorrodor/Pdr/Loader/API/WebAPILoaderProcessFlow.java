/*
 * Builds the loader's overview process flow diagram as JSON. Data sources from the filesystem
 * manager are scanned to pick out two special nodes: the "internal" source, which is linked to the
 * database node once per loader worker thread, and the node that receives performance data. The
 * loader and database nodes come from pdrLoaderProcessFlow. The performance link is added only
 * when the monitor manager reports performance data.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderProcessFlow;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThread;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;

import java.util.List;

/**
 * Web API to retrieve information about loader process flow
 * 
 */
@WebPath("/api/app/processflow")
public class WebAPILoaderProcessFlow
{
    /**
     * Retrieve loader process state
     *
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getProcessFlowOverview() throws Exception
    {
        ProcessFlowConfig config = new ProcessFlowConfig(false);
        
        config.setDescription("Overview");
        
        /* Construct representation of all data source configurations so we can work out which feeds into the loader */
        
        FilesystemManager FSMgr = FilesystemManager.getInstance();
        
        ProcessFlowNode mon_presenter_node = null;
        ProcessFlowNode remote_mon_presenter_node = null;
        
        ProcessFlowNode int_source_node = null;
        
        // Source names are compared ignoring case, and if several names match, the last one seen
        // is kept.
        for (String SourceName : FSMgr.getDataSources())
        {
            DataSourceConfigBase Conn = FSMgr.getDataSourceConfig(SourceName);
            
            // The node label spans several lines: "Data Source", then the name, protocol and base
            // directory, one per line.
            ProcessFlowNode conn_node = new ProcessFlowNode(SourceName,ProcessFlowShapeEnum.leanr,"Data Source\nName : " + SourceName+"\nProtocol : " + Conn.Protocol+"\nDir : " + Conn.getBaseDir(),ProcessFlowStyleEnum.SOURCE);
  
            if (SourceName.equalsIgnoreCase("performance"))
            {
                mon_presenter_node = conn_node;
            }
    
            if (SourceName.equalsIgnoreCase("internal"))
            {
                int_source_node = conn_node;
                // This node stands for the same internal source but shows the monitor manager's
                // overflow directory instead of the base directory. It is used only as the
                // fallback performance target.
                remote_mon_presenter_node = new ProcessFlowNode("PERF",ProcessFlowShapeEnum.leanr,"Data Source\nName : " + SourceName+"\nProtocol : " + Conn.Protocol+"\nDir : " + pdrMonitorManager.getInstance().getOverflowDir(),ProcessFlowStyleEnum.SOURCE);
            }
        }
        
        // A dedicated "performance" source takes precedence, and only without one does performance
        // data point at the internal-source fallback node.
        if (mon_presenter_node == null)
        {
            mon_presenter_node = remote_mon_presenter_node;
        }
            
        pdrLoaderProcessFlow ProcessFlow = new pdrLoaderProcessFlow();
        
        ProcessFlowNode loader_node = ProcessFlow.getLoaderNode();
        ProcessFlowNode destination_node = ProcessFlow.getDatabaseNode();
        
        // Link the internal data source to the database once for each worker thread
        
        
        java.util.Collection<pdrLoaderThread> Workers = pdrLoaderThreadManager.getInstance().getHandlers();
          
        for (pdrLoaderThread Worker : Workers)
        {
            // Each link is labelled with the worker's id and description, so worker 2 described as
            // "Main" gives "2-Main".
            config.addLink(int_source_node, destination_node, Worker.getId() + "-" + Worker.getConfig().Description);
        }
        
        if (pdrMonitorManager.getInstance().getReportPerfData())
            config.addLink(loader_node, mon_presenter_node,"Performance Data");

        return JsonUtilities.toJson(config); 
    }
}
