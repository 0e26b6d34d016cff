/*
 * Holds the stop-file snapshot for one data source as at asAtDate, with a list of participant
 * entries. getStatus builds the key with FlowControlManager.getFlowControlLimitId and returns the
 * first entry whose id equals it, ignoring case. isStopped reports that entry's flag.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.FlowControl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StopFileStatus {
	public String dataSourceId;
	public Date asAtDate;
	public List<StopFileParticipantStatus> participants = new ArrayList<StopFileParticipantStatus>();

	public static final String STATUS_STOPPED = "stopped";
	public static final String BUSINESS_FUNCTION_ALL = "ALL";

	public boolean isStopped(String theParticipantId, String theBusinessFunctionId)
	{
		boolean result = false;
		StopFileParticipantStatus sfs = getStatus(theParticipantId, theBusinessFunctionId);
		if(sfs != null) {
			result = sfs.getIsStopped();
		}//if
		// With no matching entry the result is false, so an unlisted participant counts as not
		// stopped.
		return result;
	}//isStopped

	public StopFileParticipantStatus getStatus(String theParticipantId, String theBusinessFunctionId)
	{
		StopFileParticipantStatus result = null;

		//search for the entry matching the participant and business function
		String flowControlLimitId = FlowControlManager.getFlowControlLimitId(theParticipantId, theBusinessFunctionId);

		for(StopFileParticipantStatus sfps : participants) {
			// Each entry's id must be non-null, because equalsIgnoreCase is called on it. A lookup
			// with a null function matches only an id that is the bare participant.
			if(sfps.id.equalsIgnoreCase(flowControlLimitId)) {
				result = sfps;
				break;
			}//if
		}//for

		return result;
	}
}
