package au.com.dorrodor.Pdr.Batcher.Processor.FlowControl;

import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores information about file counts for in/out of a particular data source
 * in the cache. This is now used as part of the Batcher Flow Control processing
 * 
 */

public class ProcessWatermark implements Serializable {
	/**
	* The format is as follows:
	* yyyyMMddHHmmss
	*
	* where yyyy = 4 digit year, MM = 2 digit month, dd = 2 digit day, HH = 2 digit hour (24 hour), mm = 2 digit minute,
	* and ss = 2 digit second.
	*/
	private static final long serialVersionUID = 20250323163811L;

	/** common logger instance */
	private static Logger logger = LoggerFactory.getLogger(ProcessWatermark.class);

	// Flow control limits
	// CONFIGURATION

	// hub inbox max file count. When count reaches this, pause processing till level is below inboxLowMark
	private int inboxHighMark;

	// hub inbox min file count. When count has reached inboxHighMark, stop processing till level is below this level
	private int inboxLowMark;

	// outbox max file count. When count reaches this, pause processing till level is below outboxLowMark
	private int outboxHighMark;

	// outbox min file count. When count has reached outboxHighMark, stop processing till level is below this level
	private int outboxLowMark;

	// STATE

	// current AEMO inbox count
	private volatile AtomicInteger hubInboxFileCount = new AtomicInteger(0);

	// if hub inbox count reaches the inboxHighMark, set to true and set to
	// false when count falls below inboxLowMark
	private volatile boolean hubInboxIsClearing = false;

	// current Participant outbox count
	private volatile AtomicInteger participantOutboxFileCount = new AtomicInteger(0);

	// if Participant outbox count reaches the outboxHighMark, set to true and
	// set to false when count falls below outboxLowMark
	private volatile boolean participantOutboxIsClearing = false;

	/////////////////////////////////////////////////
	// FLOW CONTROL HANDLE INBOX AEMO FILE COUNTS
	@SuppressFBWarnings(value = "UG_SYNC_SET_UNSYNC_GET", justification = "No requirement to synchronise get method")
	public Integer getAEMOInboxFileCount() {
		return this.hubInboxFileCount.get();
	}

	public boolean getAEMOInboxIsClearing() {
		return this.hubInboxIsClearing;
	}

	/**
	 * Setting a count also re-evaluates the clearing state, so hubInboxIsClearing can change here
	 * even if nothing is sent.
	 */
	public synchronized void setAEMOInboxFileCount(int theInboxFileCount)
	{
		hubInboxFileCount.set(theInboxFileCount);
		assessAEMOInboxFlowControlState(true);
	}

	/////////////////////////////////////////////////
	// FLOW CONTROL HANDLE OUTBOX PARTICIPANT FILE COUNTS
	@SuppressFBWarnings(value = "UG_SYNC_SET_UNSYNC_GET", justification = "No requirement to synchronise get method")
	public Integer getParticipantOutboxFileCount() {
		return this.participantOutboxFileCount.get();
	}

	public synchronized void setParticipantOutboxFileCount(int theOutboxFileCount) {
		participantOutboxFileCount.set(theOutboxFileCount);
		assessParticipantOutboxFlowControlState(true);
	}

	public boolean getParticipantOutboxIsClearing() {
		return this.participantOutboxIsClearing;
	}

	/////////////////////////////////////////////////
	// FILE FLOW CONTROL INBOX
	
	public synchronized boolean assessAEMOInboxFlowControlState(boolean waitingMessageInfoLog)
	{
		// Hysteresis: with high 100 and low 50, the inbox stops at 100 and stays stopped down to
		// 50, then resumes at 49.
		boolean result = false;

		if(getAEMOInboxIsClearing()) {
			//process until inbox count goes below inboxLowMark
			if(getAEMOInboxFileCount() < getInboxLowMark()) {
				//ok to process
				hubInboxIsClearing = false;
				result = true;
				Util_Logger.info(LogMarker.APP_STATE, logger, "AEMO inbox file count [" + getAEMOInboxFileCount() + "] now within Inbox low mark limit [" + getInboxLowMark() + "], disabling flow control");
			}
			else {
				String msg = "Waiting for AEMO inbox file count [" + getAEMOInboxFileCount() + "] to fall below Inbox low mark limit [" + getInboxLowMark() + "]";
				if(waitingMessageInfoLog) {
					Util_Logger.info(logger, msg);
				}
				else {
					Util_Logger.debug(logger, msg);
				}
			}//else
		}
		else {
			//flow is ok until inbox count reaches inboxHighMark
			if(getAEMOInboxFileCount() < getInboxHighMark()) {
				//ok to process
				result = true;
			}
			else {
				//either first run or hub inbox count reached high level, setting flow to clearing
				hubInboxIsClearing = true;
				// If the high mark is 0 or less, this branch is taken on the first call, so flow
				// control starts out active.
				Util_Logger.info(LogMarker.APP_STATE, logger, "AEMO inbox file count [" + getAEMOInboxFileCount() + "] now at Inbox high mark limit [" + getInboxHighMark() + "], enabling flow control");
			}//else
		}//else

		return result;
	}

	/**
	 * Assess whether a file can be sent to the AEMO hub inbox without
	 * overrunning it.
	 * @return  true if the file can be processed at this moment
 	 */
	@SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Method is synchronized, so only one thread increments this.itsAEMOInboxFileCount at a time")
	public synchronized boolean canSendFile() {
		// This is not a pure check: it can switch the clearing state as a side effect.
		return assessAEMOInboxFlowControlState(false);
	}

	/**
	 * This is unsynchronized and does not re-evaluate clearing, so a new count only takes effect
	 * at the next assessment.
	 */
	public void incrementInboxFileCount() {
		hubInboxFileCount.incrementAndGet();
	}

	/**
	 * Assess whether received file from the Participants can be processed so the data source does not overrun the
	 * outbox.
	 * @return  true if the file can be processed at this moment
	 */
	public synchronized boolean assessParticipantOutboxFlowControlState(boolean waitingMessageInfoLog) {
		// This has the same hysteresis as the inbox: blocked from outboxHighMark until the count
		// falls below outboxLowMark.
		boolean result = false;

		if(getParticipantOutboxIsClearing()) {
			//process until outbox count goes below outboxLowMark
			if(getParticipantOutboxFileCount() < getOutboxLowMark()) {
				//ok to process
				participantOutboxIsClearing = false;
				result = true;
				Util_Logger.info(LogMarker.APP_STATE, logger, "Participant outbox file count [" + getParticipantOutboxFileCount() + "] now within Outbox low mark limit [" + getOutboxLowMark() + "], disabling flow control");
			}
			else {
				String msg = "Waiting for participant outbox file count [" + getParticipantOutboxFileCount() + "] to fall below Outbox low mark limit [" + getOutboxLowMark() + "]";
				if(waitingMessageInfoLog) {
					Util_Logger.info(logger, msg);
				}
				else {
					Util_Logger.debug(logger, msg);
				}
			}//else
		}
		else {
			//flow is ok until outbox count reaches outboxHighMark
			if(getParticipantOutboxFileCount() < getOutboxHighMark()) {
				//ok to process
				result = true;
			}
			else {
				//either first run or Participant outbox count reached high level, setting flow to clearing
				participantOutboxIsClearing = true;
				Util_Logger.info(LogMarker.APP_STATE, logger, "Participant outbox file count [" + getParticipantOutboxFileCount() + "] now at Outbox high mark limit [" + getOutboxHighMark() + "], enabling flow control");
			}//else
		}//else

		return result;
	}//assessParticipantOutboxFlowControlState

	@SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Method is synchronized, so only one thread increments this.itsParticipantOutboxFileCount at a time")
	public synchronized boolean canReceiveFile()
	{
		return assessParticipantOutboxFlowControlState(false);
	}

	public void incrementOutboxFileCount() {
		participantOutboxFileCount.incrementAndGet();
	}

	public int getInboxHighMark() {
		return this.inboxHighMark;
	}

	/**
	 * The marks are plain ints, so values set after other threads have started may not be visible
	 * to those threads.
	 */
	@SuppressFBWarnings(value = "MT_CORRECTNESS", justification = "This is only set once at startup")
	public void setInboxHighMark(int theInboxHighMark) {
		this.inboxHighMark = theInboxHighMark;
	}

	public int getInboxLowMark() {
		return this.inboxLowMark;
	}

	@SuppressFBWarnings(value = "MT_CORRECTNESS", justification = "This is only set once at startup")
	public void setInboxLowMark(int theInboxLowMark) {
		this.inboxLowMark = theInboxLowMark;
	}

	public int getOutboxHighMark() {
		return this.outboxHighMark;
	}

	@SuppressFBWarnings(value = "MT_CORRECTNESS", justification = "This is only set once at startup")
	public void setOutboxHighMark(int theOutboxHighMark)
	{
		this.outboxHighMark = theOutboxHighMark;
	}

	public int getOutboxLowMark() {
		return this.outboxLowMark;
	}

	@SuppressFBWarnings(value = "MT_CORRECTNESS", justification = "This is only set once at startup")
	public void setOutboxLowMark(int theOutboxLowMark) {
		this.outboxLowMark = theOutboxLowMark;
	}
}//ProcessWatermark
