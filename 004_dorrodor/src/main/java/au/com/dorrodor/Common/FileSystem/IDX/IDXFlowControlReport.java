/*
 * Flow control report: the participants listed in the response.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import java.util.List;

public class IDXFlowControlReport
{
    public List<IDXFlowControlParticipant> participants;
}
