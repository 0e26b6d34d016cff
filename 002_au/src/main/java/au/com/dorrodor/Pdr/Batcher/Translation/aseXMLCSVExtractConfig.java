/*
 * One map entry: a transaction group and its payload element name.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

class aseXMLCSVExtractConfig
{
	public String TransactionGroup;
	public String csvDataElement;
}
