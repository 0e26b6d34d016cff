/*
 * Holds an application's name, version and instance id. The fields are only set by
 * deserialisation, so the unwritten-field FindBugs warning is suppressed.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings(
        value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
        justification = "Fields are populated via serialisation")
public class pdrMonitorSourceCheckApp {
    
    public String Name;
    public String Version;
    public String InstanceId;

}
