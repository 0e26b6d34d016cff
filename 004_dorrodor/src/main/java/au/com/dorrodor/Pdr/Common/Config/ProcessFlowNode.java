package au.com.dorrodor.Pdr.Common.Config;

/**
 * Class ProcessFlowNode is used to define nodes in the flow chart diagram related to a defined process
 */
public class ProcessFlowNode
{
    /** Id of the node */
    private String id;

    /** shape of the node */
    private ProcessFlowShapeEnum shape;

    /** label used to describe the node */
    private String label;
    
    /** style of the node */
    private ProcessFlowStyleEnum style;

    /**
     * Constructor
     * 
     * @param theId the node ID
     * @param theShape the type of process flow node
     * @param theStyle the style of the node
     * @param theLabel the description of the node
     * 
     */
    public ProcessFlowNode(final String theId, final ProcessFlowShapeEnum theShape, final String theLabel, final ProcessFlowStyleEnum theStyle)
    {
        // Shape and label go through their setters while id and style are assigned directly; id
        // has no setter, so it cannot change after construction.
        this.id = theId;
        this.setShape(theShape);
        this.setLabel(theLabel);
        this.style = theStyle;
    }

    /**
     * Method to set the node style
     * 
     * @param theStyle the style if the node
     * 
     */
    public void setStyle(final ProcessFlowStyleEnum theStyle)
    {
    	this.style = theStyle;
    }
    
    /**
     * Method to return the node Id
     * 
     * @return theId the node ID
     * 
     */
    public String getId()
    {
        return id;
    }

    /**
     * Method to get the node label
     * 
     * @return the node label
     * 
     */
    public String getLabel()
    {
        return label;
    }

	/**
	 * Method to the node label
	 * 
	 * @param theLabel the label to use in the flow
	 * 
	 */
	public void setLabel(final String theLabel)
	{
		this.label = theLabel;
	}

	/**
	 * Method to set the node shape
	 * 
	 * @param theShape the node shape
	 * 
	 */
	public void setShape(final ProcessFlowShapeEnum theShape)
	{
		this.shape = theShape;
	}

}
