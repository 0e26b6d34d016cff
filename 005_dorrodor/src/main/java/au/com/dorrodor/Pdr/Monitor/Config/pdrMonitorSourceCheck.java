package au.com.dorrodor.Pdr.Monitor.Config;

/**
 * Shape of a source check reply, filled only by deserialisation.
 */
public class pdrMonitorSourceCheck {

    /*
     * Available fields are populated during de-serialisation.
     */
    public pdrMonitorSourceCheckApp App;

}
