package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Message-level metadata for a file. Its non-blank fields are exposed as parameters by
 * fsFileInfo.getParameterList.
 */
public class fsTransactionMetaData
{
	private String FileId;
	private String MessageId;
	private String InitiatingMessageId;
	private String ParticipantIdFrom;
	private String ParticipantIdTo;
	private String Priority;
	private String Market;
	private String TransactionGroup;
	private String MessageContextId;
	private String Confidentiality;
	
	/**
	 * @return the fileId
	 */
	public String getFileId()
	{
		return FileId;


	}
	/**
	 * @param fileId the fileId to set
	 */


	public void setFileId(String fileId)
	{
		FileId = fileId;
	}
	/**
	 * @return the messageId
	 */
	public String getMessageId()
	{
		return MessageId;
	}
	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId)
	{
		MessageId = messageId;
	}
	/**
	 * @return the initiatingMessageId
	 */
	public String getInitiatingMessageId()
	{
		return InitiatingMessageId;
	}
	/**
	 * @param initiatingMessageId the initiatingMessageId to set
	 */
	public void setInitiatingMessageId(String initiatingMessageId)
	{
		InitiatingMessageId = initiatingMessageId;
	}
	/**
	 * @return the participantIdFrom
	 */
	public String getParticipantIdFrom()
	{
		return ParticipantIdFrom;
	}
	/**
	 * @param participantIdFrom the participantIdFrom to set
	 */
	public void setParticipantIdFrom(String participantIdFrom)
	{
		ParticipantIdFrom = participantIdFrom;
	}
	/**
	 * @return the participantIdTo
	 */
	public String getParticipantIdTo()
	{
		return ParticipantIdTo;
	}
	/**
	 * @param participantIdTo the participantIdTo to set
	 */
	public void setParticipantIdTo(String participantIdTo)
	{
		ParticipantIdTo = participantIdTo;
	}
	/**
	 * @return the priority
	 */
	public String getPriority()
	{
		return Priority;
	}
	/**
	 * @param priority the priority to set
	 */
	public void setPriority(String priority)
	{
		Priority = priority;
	}
	/**
	 * @return the market
	 */
	public String getMarket()
	{
		return Market;
	}
	/**
	 * @param market the market to set
	 */
	public void setMarket(String market)
	{
		Market = market;
	}
	/**
	 * @return the transactionGroup
	 */
	public String getTransactionGroup()
	{
		return TransactionGroup;
	}
	/**
	 * @param transactionGroup the transactionGroup to set
	 */
	public void setTransactionGroup(String transactionGroup)
	{
		TransactionGroup = transactionGroup;
	}
	public String getMessageContextId()
	{
		return MessageContextId;
	}
	public void setMessageContextId(String messageContextId)
	{
		MessageContextId = messageContextId;
	}
	
	/**
	 * Builds a new map on each call, so changes to the result do not alter this object. Null or
	 * blank fields are left out, and an all-blank object gives an empty map. The keys are the
	 * capitalised field names, e.g. "MessageId", and in getParameterList they override event
	 * parameters with the same case-insensitive name.
	 */
	public Map<String, String> getTransactionMetaData()
	{
		Map<String, String> md = new HashMap<>();
		if (Util.isBlank(ParticipantIdFrom) == false)
		{
			md.put("ParticipantIdFrom", ParticipantIdFrom);
		}
		if (Util.isBlank(ParticipantIdTo) == false)
		{
			md.put("ParticipantIdTo", ParticipantIdTo);
		}
		if (Util.isBlank(FileId) == false)
		{
			md.put("FileId", FileId);
		}
		if (Util.isBlank(MessageId) == false)
		{
			md.put("MessageId", MessageId);
		}
		if (Util.isBlank(InitiatingMessageId) == false)
		{
			md.put("InitiatingMessageId", InitiatingMessageId);
		}
		if (Util.isBlank(Priority) == false)
		{
			md.put("Priority", Priority);
		}
		if (Util.isBlank(Market) == false)
		{
			md.put("Market", Market);
		}
		if (Util.isBlank(TransactionGroup) == false)
		{
			md.put("TransactionGroup", TransactionGroup);
		}
		if (Util.isBlank(MessageContextId) == false)
		{
			md.put("MessageContextId", MessageContextId);
		}
		if (Util.isBlank(Confidentiality) == false)
		{
			md.put("Confidentiality", Confidentiality);
		}
		
		return md;
	}
	public String getConfidentiality()
	{
		return Confidentiality;
	}
	public void setConfidentiality(String confidentiality)
	{
		Confidentiality = confidentiality;
	}

}
