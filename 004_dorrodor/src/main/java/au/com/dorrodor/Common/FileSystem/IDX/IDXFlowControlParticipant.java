/*
 * JSON model of one participant and its business-function flow control entries.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import java.util.List;

public class IDXFlowControlParticipant
{
    public String    participantId;
    public List<IDXFlowControlBusinessFunction> businessFunctions;
}
