/*
 * Bundles a list of monitor records with one transaction id so that XStream can write them as a
 * single XML document.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("monitor")
@SuppressFBWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class pdrMonitorDataSet<T>  {

    private String TransactionId;
    private List<T> monitorRecs = new ArrayList<T>();

    // Appends each element of pl in order; the list is never cleared, so repeated calls add to
    // what is already held.
    public void addData(List<T> pl) {
        for (T tmpDS : pl) {
            monitorRecs.add(tmpDS);
        }
    }

    // Returns the held list itself; flushList walks it after persisting to know which records to
    // remove.
    public List<T> getMonitorRecs() {
        return monitorRecs;
    }

    /**
     * @return the TransactionId
     */
    public String getTransactionId() {
        return TransactionId;
    }

    /**
     * @param TransactionId the TransactionId to set
     */
    public void setTransactionId(String TransactionId) {
        this.TransactionId = TransactionId;
    }
  
    
}
