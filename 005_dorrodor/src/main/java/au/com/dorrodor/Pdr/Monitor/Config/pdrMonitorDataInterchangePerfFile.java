package au.com.dorrodor.Pdr.Monitor.Config;

import java.util.Date;

/**
 * Mapping of FILE_ID to a source application instance and installation 
 * 
 */
public class pdrMonitorDataInterchangePerfFile
{
    /** Application source of the file. */
    public Integer pdr_monitor_id;
    /** Identifier of the file processed by the application. */
    public String  FileId;
    /** Date and time the application last processed the file. */
    public Date    LastProcessed;
    /** End to end SLA for the file. */
    public Integer EndToEndSLA;
}
