/*
 * Holds the header values and check results for one aseXML document. The parser fills it, and
 * handlers such as populateTransactionData read it back. Every string starts empty, so a reader
 * gets "" rather than null unless a setter is given null. The three validity flags start false, so
 * a document counts as invalid until each check sets its own flag. processSuccess starts true and
 * stays that way unless a caller clears it.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

public class aseXMLDocumentInfo
{
    private String fromName                         = "";

    private String fromDesc                         = "";

    private String toName                           = "";

    private String toDesc                           = "";

    /**
     * Message identifier taken from the MessageID element text.
     */
    private String msgId                            = "";

    /**
     * Taken from the initiatingMessageID attribute of MessageAcknowledgement, so it stays empty
     * for documents that are not acknowledgements.
     */
    private String initMsgId                        = "";

    private String transGroup                       = "";

    private String priority                         = "";

    private String securityContext                  = "";

    private String errorMessage                     = "";

    /**
     * Third colon-separated token of the root xmlns:ase namespace, or empty when the namespace has
     * fewer than three tokens.
     */
    private String schemaVersion                    = "";

    private String market                           = "";

    private boolean validZip                        = false;

    private boolean validSchema                     = false;

    private boolean validHeader                     = false;

    /**
     * Defaults to true, unlike the validity flags, so a failure must be recorded explicitly; it is
     * not part of isValid.
     */
    private boolean processSuccess                  = true;

    public void setFromName(String fromName)
    {
        this.fromName = fromName;
    }

    public String getFromName()
    {
        return fromName;
    }

    public void setFromDesc(String fromDesc)
    {
        this.fromDesc = fromDesc;
    }

    public String getFromDesc()
    {
        return fromDesc;
    }

    public void setToName(String toName)
    {
        this.toName = toName;
    }

    public String getToName()
    {
        return toName;
    }

    public void setToDesc(String toDesc)
    {
        this.toDesc = toDesc;
    }

    public String getToDesc()
    {
        return toDesc;
    }

    public void setInitMsgId(String initMsgId)
    {
        this.initMsgId = initMsgId;
    }

    public String getInitMsgId()
    {
        return initMsgId;
    }

    public void setTransGroup(String transGroup)
    {
        this.transGroup = transGroup;
    }

    public String getTransGroup()
    {
        return transGroup;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setSecurityContext(String securityContext)
    {
        this.securityContext = securityContext;
    }

    public String getSecurityContext()
    {
        return securityContext;
    }

    /**
     * Holds the parser's error text or an exception message when schema validation fails;
     * otherwise it keeps its previous value.
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setSchemaVersion(String schemaVersion)
    {
        this.schemaVersion = schemaVersion;
    }

    public String getSchemaVersion()
    {
        return schemaVersion;
    }

    public void setZipIsValid(boolean zipValid)
    {
        this.validZip = zipValid;
    }

    public boolean isZipValid()
    {
        return validZip;
    }

    public void setSchemaIsValid(boolean schemaValid)
    {
        this.validSchema = schemaValid;
    }

    public boolean isSchemaValid()
    {
        return validSchema;
    }

    public void setHeaderIsValid(boolean headerValid)
    {
        this.validHeader = headerValid;
    }

    public boolean isHeaderValid()
    {
        return validHeader;
    }

    public void setProcessSuccess(boolean success)
    {
        this.processSuccess = success;
    }

    public boolean isProcessSuccess()
    {
        return processSuccess;
    }

    public String getMsgId()
    {
        return msgId;
    }

    public void setMsgId(String msgId)
    {
        this.msgId = msgId;
    }

    public String getMarket()
    {
        return market;
    }

    public void setMarket(String market)
    {
        this.market = market;
    }

    /**
     * All three flags must be set. For example, schema and header valid but zip not set gives
     * false, and processSuccess and errorMessage have no effect on the result.
     */
    public boolean isValid()
    {
        return (validZip && validSchema && validHeader);
    }
}
