package au.com.dorrodor.Pdr.Monitor.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lookup data container for filtering datasource file journal entries by a
 * given monitoring source
 * 
 */
class MonitorLookupMonitorSource {
    public int pdr_monitor_id;
    /**
     * Concurrent map allows data source lookups to be shared across threads.
     */
    public Map<String, MonitorLookupDataSource> Lookups = new ConcurrentHashMap<>();
}
