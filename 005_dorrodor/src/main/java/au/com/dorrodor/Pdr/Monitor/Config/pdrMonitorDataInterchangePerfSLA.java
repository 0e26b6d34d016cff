package au.com.dorrodor.Pdr.Monitor.Config;

/**
 * Wrapper around details about files being sent. Defined model for table PDR_MONITOR_PERFORMANCE_CONFIG. 
 * These tells the monitor application how to derive the SLA for a named file; it includes the following details:
 * 
 * a. FileId Name of file or message being sent in the DI environment
 * b. IntervalItemInFilename Part of FileID which refers to the data interval (dispatch, settlement, trading)
 * c. BusinessCycleMins SLA part of the end to end configuration, how many mins to identify a breach
 * d. EndToEndSLA End to end SLA for the file
 * 
 */
public class pdrMonitorDataInterchangePerfSLA
{
    /** Name of file or message being sent in the DI environment. */
    public String       FileId;            
    /** Part of FileID which refers to the data interval (dispatch, settlement, trading). */
    public int          IntervalItemInFilename;     
    /** SLA part of the end to end configuration, how many mins to identify a breach. */
    public int          BusinessCycleMins;         
    /** End to end SLA for the file. */
    public int          EndToEndSLA;               
}
