/*
 * Carries the result of processing one file. The status starts as FAILED, and only the setters for
 * SUCCESS, SKIPPED or FIRE_AND_FORGET_REJECT change it; none sets it back to FAILED. An
 * acknowledgement response code and response file are set or cleared together.
 */
package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class fsProcessStatus
{
	/**
	 * Defaults to FAILED, so a run that never calls a setter reports failure.
	 */
	private fsProcessStatusEnum ProcessStatus = fsProcessStatusEnum.FAILED;
	
	private int                    AcknowledgementResponseCode;
	private fsFileInfo             AcknowledgementResponse;

	public fsProcessStatusEnum getProcessStatus()
	{
		return ProcessStatus;
	}
	
	public void setProcessSuccess()
	{
		this.ProcessStatus = fsProcessStatusEnum.SUCCESS;
	}
	
	public void setProcessSkipped()
	{
		this.ProcessStatus = fsProcessStatusEnum.SKIPPED;
	}
	
	public void setProcessFireAndForgetReject()
	{
		this.ProcessStatus = fsProcessStatusEnum.FIRE_AND_FORGET_REJECT;
	}
	
	/**
	 * @return the AcknowledgementResponseCode
	 */
	public int getAcknowledgementResponseCode()
	{
		return AcknowledgementResponseCode;
	}

	/**
	 * @return the AcknowledgementResponse
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification="Acknowledgement response is consumed by trusted code")
	public fsFileInfo getAcknowledgementResponse()
	{
		return AcknowledgementResponse;
	}

	/**
	 * @param AcknowledgementResponse the AcknowledgementResponse to set
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	public void setAcknowledgementResponse(int theAckResponseCode, fsFileInfo AcknowledgementResponse)
	{
		this.AcknowledgementResponseCode = theAckResponseCode;
		this.AcknowledgementResponse = AcknowledgementResponse;
	}

	public void clearAcknowledgementResponse()
	{
		// Clears both at once: the code becomes 0 and the response null.
		setAcknowledgementResponse(0, null);
	}
	
}
