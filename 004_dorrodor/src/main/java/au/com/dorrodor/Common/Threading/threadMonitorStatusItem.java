/*
 * Tree node for status reports, written by XStream under the element name status. A leaf holds a
 * name and a value. A group holds a name and a list of child items, which the addItem overloads
 * append to after turning int and long values into decimal strings.
 */
package au.com.dorrodor.Common.Threading;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("status")
public class threadMonitorStatusItem {

    private String                          name;
    private String                          value;
    private List<threadMonitorStatusItem>   statusList;

    public threadMonitorStatusItem(String theName, String theValue) {
        name    = theName;
        value   = theValue;
    }
    /**
     * Only this constructor creates the child list, so addItem must only be called on items built
     * this way. Leaf items keep a null list, and group items keep a null value.
     */
    public threadMonitorStatusItem(String theName) {
        name        = theName;
        statusList  = new ArrayList<threadMonitorStatusItem>(); 
    }

    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    @SuppressFBWarnings
    ( 
        value = "EI_EXPOSE_REP",
        justification = "Required functionality of class"
    )
    public List<threadMonitorStatusItem> getStatusList() {
        return statusList;
    }

    public void addItem(String theName, String theValue) {
        statusList.add(new threadMonitorStatusItem(theName, theValue));
    }

    public void addItem(String theName, int theValue){
        statusList.add(new threadMonitorStatusItem(theName, Integer.toString(theValue)));
    }
    public void addItem(String theName, long theValue){
        statusList.add(new threadMonitorStatusItem(theName, Long.toString(theValue)));
    }

    public void addItem(threadMonitorStatusItem theItem) {
        statusList.add(theItem);
    }
}
