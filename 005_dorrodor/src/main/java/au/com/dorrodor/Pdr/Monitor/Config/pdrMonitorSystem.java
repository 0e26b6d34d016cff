/*
 * A system id with its active flag and its role grants. Grants starts as an empty, non-null list
 * on construction.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

import java.util.ArrayList;
import java.util.List;

public class pdrMonitorSystem {
    public String System_Id;
    public int Is_Active;

    public List<pdrMonitorSystemGrants> Grants;

    public pdrMonitorSystem(){
        Grants = new ArrayList<pdrMonitorSystemGrants>();
    }

}
