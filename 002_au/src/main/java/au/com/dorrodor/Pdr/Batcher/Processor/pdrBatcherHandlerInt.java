/*
 * Contract for a batcher handler that runs as a thread. pdrBatcherHandlerFactory creates handlers
 * from a config. pdrBatcherHandlerManager keys them by getId. pdrBatcherHandlerJob calls
 * executeCycle and uses getFailWaitInterval. pdrBatcherHandlerProcessFlow reads the scheduling
 * mode and cron schedule to label its diagram.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

public interface  pdrBatcherHandlerInt extends Runnable  {

	public int getId();
	public pdrBatcherHandlerConfig getConfig();
	public boolean getIsShutdown();
	public String getOperation();
	public String getDelivery();
	public threadMonitorStatusItem getStatusReport();

	public void setIsActive(boolean b);
	public boolean getIsActive();
	public boolean getActivityMonitor();
	
	public String getSchedulingMode();
	public String getCronJobSchedule();
	/**
	 * pdrBatcherHandlerJob sleeps for this many milliseconds after a failed cycle before
	 * rethrowing the failure.
	 */
	public int getFailWaitInterval();
	
	public void executeCycle() throws ApplicationException;
	public void executeCycle(Map<String, String> theData) throws ApplicationException;
	public void clearDataState();
		
	public List<AbstractMap.SimpleEntry<String, String>> reportSupplementalConfiguration();

	public boolean getDataSourceIsEventBased();

	public String getServiceName();
	public List<String> getServiceRoles();
	public String getServiceRequestLimitFilter();
	
	public ProcessFlowConfig getProcessFlow() throws Exception;
	
	
	public void run();
	public void stop();
	
}
