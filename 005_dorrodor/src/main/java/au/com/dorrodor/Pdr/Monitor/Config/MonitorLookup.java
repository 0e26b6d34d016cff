package au.com.dorrodor.Pdr.Monitor.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lookup data container for filtering data source entries
 * 
 */
class MonitorLookup {
    public String LookupId;
    /**
     * Copy-on-write list lets readers iterate while values are being changed.
     */
    public List<String> LookupValues = new CopyOnWriteArrayList<>();
}
