/*
 * Holds the transaction details of one file as nine separately settable strings and returns the
 * populated ones as a name/value map. FileNameTokenResolver merges that map into its token
 * parameters, so each populated field becomes a filename token named after the field and matched
 * without regard to case.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Transaction metadata parameters attached to a single file
 * 
 */
public class fsTransactionMetaData {

	/**
	 * Each field is null until its setter is called.
	 */
	private String FileId;
	private String MessageId;
	private String InitiatingMessageId;
	private String ParticipantIdFrom;
	private String ParticipantIdTo;
	private String Priority;
	private String Market;
	private String TransactionGroup;
	private String MessageContextId;


	public String getFileId () { 
		return FileId;
	}

	/**
	 * Setters store the value as given, with no trimming or checks, so a blank value is only
	 * dropped when the map is built.
	 */
	public void setFileId (String p) { 
		FileId = p;
	}
	
	public String getMessageId () { 
		return MessageId;
	}

	public void setMessageId (String p) { 
		MessageId = p;
	}
	
	public String getInitiatingMessageId () { 
		return InitiatingMessageId;
	}

	public void setInitiatingMessageId (String p) { 
		InitiatingMessageId = p;
	}

	public String getParticipantIdFrom () { 
		return ParticipantIdFrom;
	}

	public void setParticipantIdFrom (String p) { 
		ParticipantIdFrom = p;
	}
	
	public String getParticipantIdTo () { 
		return ParticipantIdTo;
	}

	public void setParticipantIdTo (String p) { 
		ParticipantIdTo = p;
	}
	
	public String getPriority () { 
		return Priority;
	}

	public void setPriority (String p) { 
		Priority = p;
	}

	public String getMarket () { 
		return Market;
	}

	public void setMarket (String p) { 
		Market = p;
	}
	
	public String getTransactionGroup () { 
		return TransactionGroup;
	}

	public void setTransactionGroup (String p) { 
		TransactionGroup = p;
	}
	
	public String getMessageContextId () { 
		return MessageContextId;
	}

	public void setMessageContextId (String p) { 
		MessageContextId = p;
	}
	
	/**
	 * Returns all the metadata fields as a map indexed by the parameter name
	 * Only populated fields are returned in the map
	 *  
	 * @return Map of populated transactional metadata properties for situations where it's easier to handle these as generic name/value pairs
	 */
	public Map<String, String> getTransactionMetaData () {
		// A new map is built on each call, so a caller can change the returned map without
		// touching this object's fields.
		Map<String, String> transmetadata = new HashMap<String, String>();

		// Keys are the field names spelled exactly as here: a ParticipantIdFrom of "ABC" gives the
		// entry ParticipantIdFrom=ABC, while a blank Market adds nothing.
		if (!Util.isBlank(ParticipantIdFrom)) { transmetadata.put("ParticipantIdFrom", ParticipantIdFrom); }
		if (!Util.isBlank(ParticipantIdTo)) { transmetadata.put("ParticipantIdTo", ParticipantIdTo); }
		if (!Util.isBlank(FileId)) { transmetadata.put("FileId", FileId); }
		if (!Util.isBlank(MessageId)) { transmetadata.put("MessageId", MessageId); }
		if (!Util.isBlank(InitiatingMessageId)) { transmetadata.put("InitiatingMessageId", InitiatingMessageId); }
		if (!Util.isBlank(Priority)) { transmetadata.put("Priority", Priority); }
		if (!Util.isBlank(Market)) { transmetadata.put("Market", Market); }
		if (!Util.isBlank(TransactionGroup)) { transmetadata.put("TransactionGroup", TransactionGroup); }
		if (!Util.isBlank(MessageContextId)) { transmetadata.put("MessageContextId", MessageContextId); }

		// With no field populated the result is an empty map, not null.
		return transmetadata;
	}
}
