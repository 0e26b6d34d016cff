package au.com.dorrodor.Pdr.Common.Config;

/**
 * Defines an enumeration of supported shapes that may make up the flow chart diagrams
 * 
 */
public enum ProcessFlowShapeEnum
{
	/**
	 * The constant names are used as written, including lower case.
	 */
	leanr,		// lean right shape
	stadium,	// oval shape
	rect,		// rectangle
	diamond, 	// diamond shape
	database	// database shape
}
