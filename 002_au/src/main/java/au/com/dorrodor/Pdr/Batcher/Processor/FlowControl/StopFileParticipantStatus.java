/*
 * Records one participant and business function entry from a stop file. setMessageStatus stores
 * the text and works out the stopped flag from it. getMessageStatus hands STATUS_STOPPED to
 * Util.isBlank as the fallback for a blank status.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.FlowControl;

import au.com.dorrodor.Common.Java.Util;

import java.util.Date;
import java.util.regex.Pattern;

public class StopFileParticipantStatus
{
		public String id;
		public String participantId;
		public String businessFunction;
		private String messageStatus;
		public int messageCount;
		public Date stoppedDate;
		private boolean isStopped;

		public void setMessageStatus(String theStatus) {
			messageStatus = theStatus;
			isStopped = false;

			// Pattern.quote makes the match literal. "Stopped-Out" and a blank status both count
			// as stopped, and "running" does not.
			if(Util.isBlank(theStatus) || Pattern.compile(Pattern.quote(StopFileStatus.STATUS_STOPPED), Pattern.CASE_INSENSITIVE).matcher(theStatus).find())
				isStopped = true;
		}

		public String getMessageStatus() {
			return Util.isBlank(messageStatus, StopFileStatus.STATUS_STOPPED);
		}

		public boolean getIsStopped() {
			return isStopped;
		}
}
