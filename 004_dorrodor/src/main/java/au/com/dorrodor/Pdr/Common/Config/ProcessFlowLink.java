package au.com.dorrodor.Pdr.Common.Config;

/**
 * Class ProcessFlowLink is used to define connecting links between nodes in the flow chart diagram related to a defined process
 */
public class ProcessFlowLink
{
	/** used to hold the step number of the process */
	private Integer step;
	
    /** Id of the link source node */
    private String fromId;

    /** Id of the link destination node */
    private String toId;

    /** description of the purpose of the linkage */
    private String label;
    
    /** indicates whether the line is solid or dashed */
    private boolean dashed;

    /**
     * Constructor
     * 
     * @param theFromNode the source node
     * @param theToNode the destined node
     * @param theLabel label to describe the process
     * 
     */
    public ProcessFlowLink(final ProcessFlowNode theFromNode, final ProcessFlowNode theToNode, final String theLabel)
    {
        // Only the node ids are stored, so later changes to the node objects are not reflected
        // here.
        this.fromId = theFromNode.getId();
        this.toId = theToNode.getId();
        this.label = theLabel;
    }

    /**
     * Constructor
     * 
     * @param theFromNode the source node
     * @param theToNode the destined node
     * 
     */
    public ProcessFlowLink(final ProcessFlowNode theFromNode, final ProcessFlowNode theToNode)
    {
    	this(theFromNode, theToNode, null);
    }
    
    /**
     * Method to set the link description
     * 
     * @param theLabel the label to use
     * 
     */
    public void setLabel(final String theLabel)
    {
    	this.label = theLabel;
    }
    
    /**
     * Method to append to the link description
     * 
     * @param theLabel the label to use
     * @param theSeperator seperator to put between concatenated labels 
     * 
     */
    public void appendToLabel(final String theLabel, final String theSeperator)
    {
    	// If no label was set, Java string concatenation starts from the text "null".
    	this.label += theSeperator + theLabel;
    }
    
    /**
     * Method to return the source node id
     * 
     * @return the source node id
     * 
     */
    public String getFromId()
    {
        return fromId;
    }

    /**
     * Method to return the destination node id
     * 
     * @return the destination  id
     * 
     */
    public String getToId()
    {
        return toId;
    }
    
	/**
	 * Method to set the process step number
	 * 
	 * @param theStep the configured step number
	 * 
	 */
	public void setStep(final int theStep)
	{
		this.step = theStep;
	}

	/**
	 * Method to return whether the linkage is dashed instead of solid
	 * 
	 * @return false of solid linkage, true if dashed
	 * 
	 */
	public boolean isDashed()
	{
		return this.dashed;
	}

	/**
	 * Method to set whether the line is solid or dashed
	 * 
	 * @param theLinkType the link type
	 * 
	 */
	public void setDashed(final boolean theLinkType)
	{
		this.dashed = theLinkType;
	}
    
}
