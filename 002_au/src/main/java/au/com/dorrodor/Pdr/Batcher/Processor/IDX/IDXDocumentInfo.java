package au.com.dorrodor.Pdr.Batcher.Processor.IDX;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * IDX Document Information
 *
 */
public class IDXDocumentInfo
{
	private String initiatingParticipantId;
	private List<String> receivingParticipantIdList;
	private String messageId;
	private Date messageDateTime;
	private String businessFunctionId;
	private String businessFunctionResourceId;
	private String priority;
	private String market;
	
	/**
	 * Kept apart from messageId; the ack writer copies messageId, not this field, into
	 * initiatingMessageID.
	 */
	private String initiatingMessageId;
	
	/**
	 * All three flags start false, so a document counts as valid only after each check has
	 * explicitly passed.
	 */
	private boolean validZip = false;
	private boolean validSchema = false;
	private boolean validHeader = false;
	private boolean isAcknowledgment = false;
	private String errorMessage;
	
	public IDXDocumentInfo()
	{
		// Starts as an empty list so the getter never returns null unless the setter is given
		// null.
		receivingParticipantIdList = new ArrayList<String>();
	}
	
	public void setErrorMessage(String theErrorMessage)
	{
		errorMessage = theErrorMessage;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void setZipIsValid(boolean theFlag)
	{
		validZip = theFlag;
	}

	public boolean isZipValid()
	{
		return validZip;
	}

	public void setSchemaIsValid(boolean theFlag)
	{
		validSchema = theFlag;
	}

	public boolean isSchemaValid()
	{
		return validSchema;
	}

	public void setHeaderIsValid(boolean theFlag)
	{
		validHeader = theFlag;
	}

	public boolean isHeaderValid()
	{
		return validHeader;
	}
	
	/**
	 * True only when the zip, schema and header checks have all passed. The ack writer tests only
	 * the header flag, to pick between accept and reject.
	 */
	public boolean isValid()
	{
		return validZip && validSchema && validHeader;
	}
	
	/**
	 * Initiating Participant ID
	 *
	 * @return the initiatingParticipantId
	 */
	public String getInitiatingParticipantId()
	{
		return initiatingParticipantId;
	}

	/**
	 * Initiating Participant ID
	 *
	 * @param initiatingParticipantId the initiatingParticipantId to set
	 */
	public void setInitiatingParticipantId(String initiatingParticipantId)
	{
		this.initiatingParticipantId = initiatingParticipantId;
	}

	/**
	 * Receiving Participant ID List
	 *
	 * @return the receivingParticipantIdList
	 */
	public List<String> getReceivingParticipantIdList()
	{
		return receivingParticipantIdList;
	}

	/**
	 * Receiving Participant ID List
	 *
	 * @param receivingParticipantIdList the receivingParticipantIdList to set
	 */
	public void setReceivingParticipantIdList(List<String> receivingParticipantIdList)
	{
		// Stores the caller's list itself, so later changes to that list show through the getter
		// and in the ack header.
		this.receivingParticipantIdList = receivingParticipantIdList;
	}

	/**
	 * Message ID
	 *
	 * @return the messageId
	 */
	public String getMessageId()
	{
		return messageId;
	}

	/**
	 * Message ID
	 *
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}

	/**
	 * Message Date Time
	 *
	 * @return the messageDateTime
	 */
	public Date getMessageDateTime()
	{
		return messageDateTime;
	}

	/**
	 * Message Date Time
	 *
	 * @param messageDateTime the messageDateTime to set
	 */
	public void setMessageDateTime(Date messageDateTime)
	{
		this.messageDateTime = messageDateTime;
	}

	/**
	 * Business Function ID
	 * 
	 * @return the businessFunctionId
	 */
	public String getBusinessFunctionId()
	{
		return businessFunctionId;
	}

	/**
	 * Business Function ID
	 * 
	 * @param businessFunctionId the businessFunctionId to set
	 */
	public void setBusinessFunctionId(String businessFunctionId)
	{
		this.businessFunctionId = businessFunctionId;
	}

	/**
	 * Priority
	 *
	 * @return the priority
	 */
	public String getPriority()
	{
		return priority;
	}

	/**
	 * Priority
	 *
	 * @param priority the priority to set
	 */
	public void setPriority(String priority)
	{
		this.priority = priority;
	}

	/**
	 * Market
	 * 
	 * @return the market
	 */
	public String getMarket()
	{
		return market;
	}

	/**
	 * Market
	 * 
	 * @param market the market to set
	 */
	public void setMarket(String market)
	{
		this.market = market;
	}

	/**
	 * @return the isAcknowledgment
	 */
	public boolean isAcknowledgment()
	{
		return isAcknowledgment;
	}

	/**
	 * @param isAcknowledgment the isAcknowledgment to set
	 */
	public void setAcknowledgment(boolean isAcknowledgment)
	{
		this.isAcknowledgment = isAcknowledgment;
	}

	/**
	 * @return the initiatingMessageId
	 */
	public String getInitiatingMessageId()
	{
		return initiatingMessageId;
	}

	/**
	 * @param initiatingMessageId the initiatingMessageId to set
	 */
	public void setInitiatingMessageId(String initiatingMessageId)
	{
		this.initiatingMessageId = initiatingMessageId;
	}

	/**
	 * @return the businessFunctionResourceId
	 */
	public String getBusinessFunctionResourceId()
	{
		return businessFunctionResourceId;
	}

	/**
	 * @param businessFunctionResourceId the businessFunctionResourceId to set
	 */
	public void setBusinessFunctionResourceId(String businessFunctionResourceId)
	{
		this.businessFunctionResourceId = businessFunctionResourceId;
	}
}
