/*
 * Holds the header details read from one aseXML document, along with whether parsing succeeded and
 * any error text. aseXMLDocumentParser fills it in through the setters and
 * xmlTransactionFileParser returns it to callers; it only stores values and does no work of its
 * own.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

public class aseXMLDocumentInfo {
	/**
	 * All text fields start as empty strings, so a getter returns an empty string rather than null
	 * for any field the parser never set.
	 */
	private String fromName        = "";
	private String fromDesc        = "";
	private String toName          = "";
	private String toDesc          = "";
	private String msgId           = "";
	private String initMsgId       = "";

	private String transGroup      = "";
	private String priority        = "";
	private String securityContext = "";
	private String errorMessage    = "";

	private String schemaVersion   = "";
	private String market          = "";
	
	/**
	 * Stays false until a parse completes with no error message, so a document that was never
	 * parsed, or whose archive failed to unzip, reads as invalid.
	 */
	private boolean valid = false;
	/**
	 * Starts true, and aseXMLDocumentParser and xmlTransactionFileParser leave it unchanged.
	 */
	private boolean processSuccess = true;
	
	//-------------------------------------------------------------------------
	public void setFromName (String param) { fromName = param; }
    public String getFromName()  			{ return fromName; }

	public void setFromDesc (String param) { fromDesc = param; }
    public String getFromDesc()  			{ return fromDesc; }

	public void setToName(String param) { toName = param; }
    public String getToName()  			{ return toName; }

	public void setToDesc(String param) { toDesc = param; }
    public String getToDesc()  			{ return toDesc; }

	public void setInitMsgId(String param) { initMsgId = param; }
    public String getInitMsgId()  			{ return initMsgId; }

	public void setTransGroup(String param) { transGroup = param; }
    public String getTransGroup()  			{ return transGroup; }

	public void setPriority(String param) { priority = param; }
    public String getPriority()  			{ return priority; }

	public void setSecurityContext(String param) { securityContext = param; }
    public String getSecurityContext()  			{ return securityContext; }

	public void setErrorMessage(String param) { errorMessage = param; }
    public String getErrorMessage()  			{ return errorMessage; }

	public void setSchemaVersion(String param) { schemaVersion = param; }
    public String getSchemaVersion()  			{ return schemaVersion; }

	public void setIsValid(boolean param) { valid = param; }
    public boolean isValid()  			{ return valid; }

	public void setProcessSuccess(boolean param) { processSuccess = param; }
    public boolean isProcessSuccess()  			{ return processSuccess; }

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMarket() {
		return market;
	}
	public void setMarket(String market) {
		this.market = market;
	}

}
