/*
 * JSON model of one business function's flow control status for a participant.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import java.util.Date;

public class IDXFlowControlBusinessFunction
{
    public String    businessFunctionId;
    public String    messageStatus;
    public int       messageCount;
    public Date      messageBreachedTimestamp;
}
