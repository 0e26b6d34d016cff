/*
 * Flow control report mapped by XStream: a result count and a list of alerts.
 */
package au.com.dorrodor.Common.FileSystem.EHub;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("HubFlowControlReport")
public class HubFlowControlReport
{
    public int ResultCount;
    public List<FlowControlAlert> FlowControlStandingData;
}
