/*
 * Holds the latest stop-file status and process watermark for each data source, in maps keyed
 * without regard to case, behind a singleton built on first use. setStopFileStatus swaps in a data
 * source's new status and compares it with the one it replaces. It logs each participant and
 * business function whose status is new or changed, and each one that no longer appears. It then
 * marks the manager ready. getFlowControlLimitId builds the participant[:function] key that
 * StopFileStatus.getStatus matches against entry ids.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.FlowControl;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlowControlManager {
	/** common logger instance */
	private static Logger logger = LoggerFactory.getLogger(FlowControlManager.class);

	/**
	 * Stays false until the first non-null status is stored, and init sets it back to false.
	 */
	private volatile boolean isReady;
	private volatile Map<String, StopFileStatus> itsStopFileStatus;
	private volatile Map<String, ProcessWatermark> itsWaterMarks;

	private FlowControlManager()
	{
		init();
	}// FlowControlManager

	/** Holder pattern for singleton */
	private static class SingletonHolder {
		/** singleton instance */
		private static FlowControlManager instance = new FlowControlManager();
	}

	/** singleton access method */
	public static FlowControlManager getInstance() {
		return SingletonHolder.instance;
	}// getInstance()

	/**
	 * Replaces both maps and clears readiness, so calling it after startup drops every stored
	 * status and watermark.
	 */
	public void init()
	{
		isReady = false;
		// CASE_INSENSITIVE_ORDER makes "DS1" and "ds1" share one entry.
		itsStopFileStatus = new TreeMap<String, StopFileStatus>(String.CASE_INSENSITIVE_ORDER);
		itsWaterMarks = new TreeMap<String, ProcessWatermark>(String.CASE_INSENSITIVE_ORDER);
	}

	@SuppressFBWarnings(value = "MT_CORRECTNESS", justification = "No requirement to synchronise method")
	public StopFileStatus getStopFileStatus(String theDataSource)
	{
		// Locks the same map object that setStopFileStatus locks around its put.
		synchronized(itsStopFileStatus)
		{
			return itsStopFileStatus.get(theDataSource);
		}//sync
	}

	public synchronized void setStopFileStatus(StopFileStatus theStopFileStatus)
	{
		if(theStopFileStatus != null) {
			StopFileStatus lCurrentStatus = null;

			synchronized(itsStopFileStatus)
			{
				// put returns the status it replaced, or null the first time, and that value is
				// the baseline for the change and lift checks below.
				lCurrentStatus = itsStopFileStatus.put(theStopFileStatus.dataSourceId, theStopFileStatus);
			}

			for(StopFileParticipantStatus sfps : theStopFileStatus.participants) {
				StopFileParticipantStatus lExistingSFPS = null;
				if(lCurrentStatus != null ) {
					lExistingSFPS = lCurrentStatus.getStatus(sfps.participantId, sfps.businessFunction);
				}//if

				String lStatus = null;
				// A participant with no earlier entry is always logged.
				if(lExistingSFPS == null) {
					lStatus = sfps.getMessageStatus();
				}
				else if(!lExistingSFPS.getMessageStatus().equalsIgnoreCase(sfps.getMessageStatus())) {
					//change in status for this participant
					lStatus = sfps.getMessageStatus();
				}//else

				// lStatus stays null when the status is unchanged, so only new or changed entries
				// are logged.
				if(!Util.isBlank(lStatus)) {
					if(Util.isBlank(sfps.businessFunction))
						Util_Logger.info(LogMarker.APP_STATE, logger, "Detected participant [%s] is [%s] as at [%s]", sfps.participantId, lStatus, Util.dateToStr(sfps.stoppedDate, "dd/MM/yyyy HH:mm:ss"));
					else
						Util_Logger.info(LogMarker.APP_STATE, logger, "Detected participant [%s] is [%s] for business function [%s] as at [%s]", sfps.participantId, lStatus, sfps.businessFunction, Util.dateToStr(sfps.stoppedDate, "dd/MM/yyyy HH:mm:ss"));
				}//if
			}//for incoming participants

			if(lCurrentStatus != null) {
				//find status that has been lifted
				for(StopFileParticipantStatus sfps : lCurrentStatus.participants) {
					// An old entry that has no match in the new status means that stop signal was
					// lifted.
					if(theStopFileStatus.getStatus(sfps.participantId, sfps.businessFunction) == null) {
						//this participant and function no longer appears in status file
						if(Util.isBlank(sfps.businessFunction))
							Util_Logger.info(LogMarker.APP_STATE, logger, "Detected participant [%s] [%s] signal from [%s] is now lifted", sfps.participantId, sfps.getMessageStatus(), Util.dateToStr(sfps.stoppedDate, "dd/MM/yyyy HH:mm:ss"));
						else
							Util_Logger.info(LogMarker.APP_STATE, logger, "Detected participant [%s] [%s] signal for business function [%s] from [%s] is now lifted", sfps.participantId, sfps.getMessageStatus(), sfps.businessFunction, Util.dateToStr(sfps.stoppedDate, "dd/MM/yyyy HH:mm:ss"));
					}//if
				}//for
			}//if
			// Only reached with a non-null status, so a null argument leaves readiness unchanged.
			isReady = true;
		}//if null
	}

	public boolean getIsReady()
	{
		return isReady;
	}

	public ProcessWatermark getProcessWatermark(String theDataSource)
	{
		return itsWaterMarks.get(theDataSource);
	}// getProcessWatermark

	public void setProcessWatermark(String theIdentifier, ProcessWatermark pw)
	{
		itsWaterMarks.put(theIdentifier, pw);
	}

	public List<String> getWaterMarkIds() { return new ArrayList<String>(itsWaterMarks.keySet()); }

	/**
	 * ("P1", "NMI") gives "P1:NMI" and ("P1", null) gives "P1". An empty function gives "P1:".
	 */
	public static String getFlowControlLimitId(String theParticipantId, String theBusinessFunctionId) {
		return theParticipantId + (theBusinessFunctionId != null? ":" + theBusinessFunctionId: "");
	}
}// FlowControlManager
