/*
 * One flow control alert entry, mapped by XStream from a FlowControlAlert element through its
 * public fields.
 */
package au.com.dorrodor.Common.FileSystem.EHub;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("FlowControlAlert")
public class FlowControlAlert
{
    public String AlertType;
    public String ParticipantID;
    public String StopfileName;
    public String Cause;
    public Date StopDateTime;
}
