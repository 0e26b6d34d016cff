package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Class to encapsulate details of a file processing attempt
 *
 */
public class fsProcessStatus {
	/**
	 * true indicates the file processed in a complete manner as expected, false otherwise
	 */
	private boolean ProcessStatus = false;
	/**
	 * Stays 0 until setAcknowledgementResponse is called.
	 */
	private int AcknowledgementResponseCode;
	private fsFileInfo AcknowledgementResponse;
	
	public fsProcessStatus(){
	}	
	
	public boolean getProcessStatus(){
		return ProcessStatus;
	}
	
	public void setProcessSuccess() {
		ProcessStatus = true;
	}
	
	public int getAcknowledgementResponseCode() {
		return AcknowledgementResponseCode;
	}
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Acknowledgement response is consumed by trusted code")
	public fsFileInfo getAcknowledgementResponse() {
		return AcknowledgementResponse;
	}
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2",  justification = "Method is consumed by trusted code")
	public void setAcknowledgementResponse(int theAckResponseCode, fsFileInfo AcknowledgementResponse) {
		// The code and the response are always set together.
		this.AcknowledgementResponseCode = theAckResponseCode;
		this.AcknowledgementResponse = AcknowledgementResponse;
	}
}
