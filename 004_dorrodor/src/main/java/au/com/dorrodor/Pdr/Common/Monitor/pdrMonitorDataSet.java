/*
 * Wraps a batch of monitor records with the transaction id that names its overflow file,
 * serialised under the element name monitor.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("monitor")
@SuppressFBWarnings(value = { "EI_EXPOSE_REP", "EI_EXPOSE_REP2" })
public class pdrMonitorDataSet<T>
{
    private String TransactionId;
    private List<T> monitorRecs = new ArrayList<T>();
    
    
    // Appends in list order and keeps duplicates; a null list throws NullPointerException.
    // getMonitorRecs returns this same live list, not a copy.
    public void addData(List<T> pl)
    {
        for(T ri : pl)
            monitorRecs.add(ri);
    }
    
    
    public List<T> getMonitorRecs()
    {
        return monitorRecs;
    }
    
    
    public String getTransactionId()
    {
        return TransactionId;
    }


    public void setTransactionId(String TransactionId)
    {
        this.TransactionId = TransactionId;
    }
}
