package au.com.dorrodor.Pdr.Monitor.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lookup data container for filtering datasource file journal entries by a
 * given data source
 * 
 */
class MonitorLookupDataSource {
    public String DataSource;
    /**
     * Concurrent map allows lookups to be read and updated across threads.
     */
    public Map<String, MonitorLookup> Lookups = new ConcurrentHashMap<>();
}
