package au.com.dorrodor.Pdr.Common.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Class ProcessFlowConfig is provides logic to create flowchart diagrams
 */
public class ProcessFlowConfig
{
    /** description of configured process flow */
    private String description;

    /** array of nodes forming part of  the process flow */
    private List<ProcessFlowNode> nodes = new ArrayList<>();

    /** array of connecting links for the nodes that form part of the process flow */
    private List<ProcessFlowLink> links = new ArrayList<>();
    
    /** if defined is used to number links */
    private transient Integer linkNo; 

    /** 
     * Constructor
     * 
     * @param enableLinkNo if set to false don't number links
     * 
     */
    public ProcessFlowConfig(final boolean enableLinkNo)
    {
		// When numbering is disabled linkNo stays null, and links are then added without a step.
		if (enableLinkNo)
		{
			 linkNo = 0;	// start at zero and increase link number
		}
    }
    
    /**
     * Method to get configured links for the defined process
     * 
     * @return the process flow links
     */
	public List<ProcessFlowLink> getLinks()
	{
		return links;
	}

	/**
	 * Method to add an additional process flow node
	 *  
	 * @param theNode the node to add
	 * 
	 * @throws exception if node has already been configured
	 * 
	 */
	public void addNode(final ProcessFlowNode theNode) throws Exception
	{
		// Ids are compared ignoring case, so "A" and "a" count as the same node and the second add
		// throws.
		if (getNodeIfExistsById(theNode.getId()) == null)
		{
			this.nodes.add(theNode);
		} else
		{
			throw new Exception("Duplicate node [" + theNode.getId() + "] detected in process flow");
		}
	}

	/**
	 * Method to add an additional link between nodes
	 *  
	 * @param theFrom the source link node
	 * @param theTo the destination link node
	 * @param theLabel description of the purpose of the linkage
	 * 
	 * @throws Exception 
	 * 
	 */
	public void addLink(final ProcessFlowNode theFrom, final ProcessFlowNode theTo,
			final String theLabel) throws Exception
	{
		// Nodes not yet present are added first, so a link always refers to nodes in this flow; an
		// existing node with the same id is kept and the passed one is not stored.
		if (getNodeIfExistsById(theFrom.getId()) == null)
		{
			this.addNode(theFrom);
		}
		if (getNodeIfExistsById(theTo.getId()) == null)
		{
			this.addNode(theTo);
		}

		this.addLink(new ProcessFlowLink(theFrom, theTo, theLabel));
	}

	/**
	 * Method to add an additional link between nodes
	 *  
	 * @param theFrom the source link node
	 * @param theTo the destination link node
	 * @param theLabel description of the purpose of the linkage
	 * 
	 * @throws Exception 
	 * 
	 */
	public void addLinkDashed(final ProcessFlowNode theFrom, final ProcessFlowNode theTo,
			final String theLabel) throws Exception
	{
		if (getNodeIfExistsById(theFrom.getId()) == null)
		{
			this.addNode(theFrom);
		}

		if (getNodeIfExistsById(theTo.getId()) == null)
		{
			this.addNode(theTo);
		}

		// Same as addLink except the link is marked dashed before it is numbered and stored.
		ProcessFlowLink myLink = new ProcessFlowLink(theFrom, theTo, theLabel);
		myLink.setDashed(true);
		
		this.addLink(myLink);
	}

	/**
	 * Private helper method to add a process flow link
	 * 
	 * @param theLink the link being added
	 */
	private void addLink(final ProcessFlowLink theLink)
	{
		// Numbering is incremented before use, so the first link gets step 1, the second step 2,
		// and so on in order of adding.
		if (linkNo != null)
		{
			linkNo++;
			theLink.setStep(linkNo);
		}
		
		this.links.add(theLink);
	}

	/**
	 * Method to return the description of the process flow
	 * 
	 * @return the description
	 * 
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Method to set the description of the process flow
	 * 
	 * @param theDescription the description if the flow
	 * 
	 */
	public void setDescription(final String theDescription)
	{
		this.description = theDescription;
	}

	/**
	 * Method to look for a process flow node in the current flow
	 * 
	 * @param theId id of the process node to look for
	 * 
	 * @return the located node otherwise null
	 * 
	 */
	public ProcessFlowNode getNodeIfExistsById(final String theId)
	{
			ProcessFlowNode myReturn = null;

			// The loop does not stop at a match, so if several ids matched, the last one would be
			// returned.
			for (ProcessFlowNode myNode : this.nodes)
			{
				if (myNode.getId().equalsIgnoreCase(theId))
				{
					myReturn = myNode;
				}
			}

			return myReturn;
	}

	/**
	 * Method to Get the node with the specified id
	 * 
	 * @param theId id of the process node to look for
	 * 
	 * @return the located node
	 * 
	 * @throws Exception if search fails
	 * 
	 */
	public ProcessFlowNode getNodeById(final String theId) throws Exception
	{
		ProcessFlowNode myReturn = getNodeIfExistsById(theId);

		if (myReturn == null)
		{
			throw new Exception("Unable to find node [" + theId + "]");
		}
		
		return myReturn;
	}

	/**
	 * Method to Get the node with the specified label
	 * 
	 * @param theLabel the node lable to find
	 * 
	 * @return the label noode if found otherwise null
	 * 
	 * @throws Exception 
	 * 
	 */
	public ProcessFlowNode findNodeByLabel(final String theLabel) throws Exception
	{
		ProcessFlowNode myNode = null;
		for (ProcessFlowNode myCandidate : this.nodes)
		{
			if (myCandidate.getLabel().equalsIgnoreCase(theLabel))
			{
				myNode = myCandidate;
			}
		}

		return myNode;
	}
}
