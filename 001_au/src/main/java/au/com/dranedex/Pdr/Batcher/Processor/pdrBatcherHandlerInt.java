/*
 * Contract the Quartz job and the handler registry use for every batcher handler: identity and
 * configuration, activity and shutdown flags, scheduling settings, status reporting, and the
 * per-cycle entry point alongside Runnable's run and a stop call.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.util.AbstractMap;
import java.util.List;

public interface pdrBatcherHandlerInt extends Runnable
{
  public int getId();

  public pdrBatcherHandlerConfig getConfig();
  
  public boolean getIsShutdown();

  public String getOperation();

  public String getDelivery();
  
  public threadMonitorStatusItem getStatusReport();

  public void setIsActive( boolean isActive );
  
  public boolean getIsActive();

  public boolean getActivityMonitor();  

  public String getSchedulingMode();

  public String getCronJobSchedule();

  public int getFailWaitInterval();

  /**
   * Called once per Quartz firing by pdrBatcherHandlerJob; an exception thrown here triggers the
   * fail-wait re-fire there.
   */
  public void executeCycle() throws ApplicationException;
  
  public void clearDataState();

  public List<AbstractMap.SimpleEntry> reportSupplementalConfiguration();
  
  public boolean getDataSourceIsEventBased();

  @Override
  public void run();
  
  public void stop();
}
