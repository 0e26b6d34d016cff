/*
 * Holds one alias-to-algorithm-name pair, read by XStream from an AlgorithmAlias element.
 */
package au.com.dorrodor.Common.Certificate;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("AlgorithmAlias")
public class AlgorithmAliasConfig 
{
	public String	Alias;
	public String	AlgorthmName;
}
