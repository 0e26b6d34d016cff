/*
 * One role's view and configure permissions on a system, stored as ints and exposed as booleans
 * through Util.intToBoolean.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

import au.com.dorrodor.Common.Java.Util;

public class pdrMonitorSystemGrants {
    public String System_Id; 
    public String Role_Id;
    public int Can_View;
    public int Can_Configure;

    public boolean canView(){
        return Util.intToBoolean(Can_View);
    } 

    public boolean canConfigure(){
        return Util.intToBoolean(Can_Configure);
    }

}
