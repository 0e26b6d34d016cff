package au.com.dorrodor.Pdr.Common.Config;

/**
 * Defines an enumeration of supported flow chart diagram node styles
 * 
 */
public enum ProcessFlowStyleEnum
{
	/**
	 * Each constant marks the kind of item a node stands for in the diagram.
	 */
	SOURCE, // used for data sets
	TRANSFORM, // used for constructed attributes
	PROCESS, // used for process rules
	LIBRARY, // used for libraries
	RULESET, // used for rule sets
	RULE, // used for rules
	SHAREDLIB, // used for shared libraries
	SHAREDRULE // used to simple rules belonging to a ruleset
}
