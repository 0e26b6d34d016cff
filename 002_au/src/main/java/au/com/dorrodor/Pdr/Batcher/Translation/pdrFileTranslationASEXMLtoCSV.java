/*
 * Turns each aseXML file into one CSV file per Transaction element. translateFileAction first
 * builds a map from transaction group to payload element name. It then parses the XML and stores
 * header values and per-transaction attributes in a token map under lower-cased keys. The name
 * parameter is resolved against that map to name each output file. Each payload is written to a
 * .tmp file and renamed, and the source file is deleted once every transaction is written. Any
 * exception is logged rather than thrown, and the outputs written so far are returned.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class pdrFileTranslationASEXMLtoCSV extends pdrFileTranslationBase implements pdrFileTranslationInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationASEXMLtoCSV.class);
	
	public static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
	public static final String NEMREPORTS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	// Parameters
	private static final String PARAM_DATA = "data";
	private static final String PARAM_NAME = "name";

	public pdrFileTranslationASEXMLtoCSV()
	{
		super("ASEXML_TO_CSV");
		super.registerParam("d", PARAM_DATA, true, "The XML element name(s) containing the CSV data");
		super.registerParam("n", PARAM_NAME, true, "The name of the output file");
	}

	@Override
	public boolean acceptFile(fsFileInfo theFile)
	{
		// The check is case-insensitive on the end of the name, so both a.xml and B.XML are
		// accepted.
		return theFile.getFilename().toUpperCase().endsWith(".XML");
	}

	@Override
	public boolean getChangesPayload()
	{
		// This process takes a XML file and turns it into a CSV file, so yes we are changing the payload
		return true;
	}

	@Override
	protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
	{
		List<fsFileInfo> fiList = new ArrayList<fsFileInfo>();
		
		// Get the data map
		String dataStr = getParam(PARAM_DATA);
		List<String> map = null;
		// A value such as "file:/cfg/map.txt" reads one map entry per line from /cfg/map.txt; any
		// other value is itself split on commas, so "GRP1:PayloadA,GRP2:PayloadB" gives two
		// entries.
		if (dataStr.startsWith("file:"))
		{
			map = Files.readAllLines(Paths.get(dataStr.substring(5)));
		}
		else
		{
			map = Arrays.asList(Util.getColumns(dataStr, ','));
		}
		
		// For each line in the map
		List <aseXMLCSVExtractConfig> csvXpath = new ArrayList<aseXMLCSVExtractConfig>();
		// Blank entries and entries starting with # are skipped, which lets a map file carry
		// comment lines.
		for (String csvDataLine : map)
		{
			// Skip blank and comment lines
			if ( Util.isBlank(csvDataLine))
			{
				continue;
			}
			
			if ( csvDataLine.startsWith("#"))
			{
				continue;
			}
			
			// Split into transaction group and CSV data element
			String[] lineParts = Util.getColumns(csvDataLine, ':');
			// Entries that do not split into exactly two colon-separated parts, such as "GRP1" or
			// "A:B:C", are dropped without a warning.
			if (lineParts.length == 2)
			{
				aseXMLCSVExtractConfig extractCfg = new aseXMLCSVExtractConfig();
				extractCfg.TransactionGroup = lineParts[0];
				extractCfg.csvDataElement = lineParts[1];
				csvXpath.add(extractCfg);
			}
		}
		
		String csvFileName = getParam(PARAM_NAME);
		
		// File names
		String srcFileName = theWorkingDirectory + "/" + theFile.getFilename();
		// Every transaction is written through this same temp path and then renamed, so the
		// outputs are produced one after another.
		String outFileName = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
		
		// Map of parameters to be updated during processing
		Map<String, String> params = new HashMap<String, String>();
		// Seeds the token map with the input file's name and extension; header elements and
		// transaction attributes are added later under lower-cased keys such as "transactiongroup"
		// and "transactionid".
		params.put("name", theFile.getName());
		params.put("ext", theFile.getExtension());
				
		// Create a document builder factory to parse the file
		DocumentBuilderFactory f = XmlUtilities.getDocumentBuilderFactory();
		
		try
		{
			// Parse the XML file
			Document aseXMLDoc = f.newDocumentBuilder().parse(new File(srcFileName));
			// Normalising merges adjacent text nodes, so later getTextContent calls read each
			// value as a single string.
			aseXMLDoc.getDocumentElement().normalize();
			
			// Get the header
			NodeList headerList = null;
			// The ase prefix is resolved from the document's own namespace declarations through
			// NamespaceResolver.
			headerList = evaluateXPath(aseXMLDoc, "/ase:aseXML/Header");
			
			// Check we actually got a header
			if (headerList == null)
			{
				throw new Exception("Header element not found in: " + srcFileName);
			}
			
			// Zero or several Header elements are both treated as a missing header, and the
			// exception ends processing of the whole file.
			if (headerList.getLength() != 1)
			{
				throw new Exception("Header element not found in: " + srcFileName);
			}
			
			// We have a header node
			String trnGroup = null;
			Node headerNode = headerList.item(0);
			Element headerEle = (Element) headerNode;
			// Each call stores one non-blank element value under its lower-cased tag name, and
			// MessageDate is passed through convertDate. Only the TransactionGroup value is kept,
			// because it selects which map entries apply below.
			addParameter(headerEle, "From", params, false);
			addParameter(headerEle, "To", params, false);
			addParameter(headerEle, "MessageID", params, false);							
			addParameter(headerEle, "MessageDate", params, true);
			trnGroup = addParameter(headerEle, "TransactionGroup", params, false);
			addParameter(headerEle, "Priority", params, false);
			addParameter(headerEle, "SecurityContext", params, false);
			addParameter(headerEle, "Market", params, false);
			
			// Find the transactions
			NodeList transactionsList = evaluateXPath(aseXMLDoc, "/ase:aseXML/Transactions/Transaction");
			if (transactionsList == null)
			{
				// Having no transactions is only a warning; the source file is still deleted and
				// an empty list is returned.
				Util_Logger.warning(logger, "Detected no transactions within " + theFile.getFilename());
			}
			else
			{
				// At least one transaction
				if (transactionsList.getLength() == 0)
				{
					Util_Logger.warning(logger, "Detected no transactions within " + theFile.getFilename());
				}
				else
				{
					// For each transaction
					for (int index = 0; index < transactionsList.getLength(); index++)
					{
						// Extract the parameters
						Element transactionEle = (Element)transactionsList.item(index);
						// These keys are overwritten on each pass, so a transaction that lacks one
						// of these attributes keeps the previous transaction's value in the map.
						String transactionId = addParameterAttribute( transactionEle, "transactionID", params, false);
						addParameterAttribute( transactionEle, "transactionDate", params, true);
						
						// Find the CSV payload element
						String csvStr = null;
						for (aseXMLCSVExtractConfig xpathRef : csvXpath)
						{
							// Only map entries for this file's transaction group are tried, in map
							// order, and the first element that occurs exactly once in the
							// transaction supplies the payload. If the header had no
							// TransactionGroup, every entry is skipped.
							if (!xpathRef.TransactionGroup.equalsIgnoreCase(trnGroup))
							{
								// Wrong transaction group
								continue;
							}
							
							// Find the payload element
							NodeList csvDataList = transactionEle.getElementsByTagName(xpathRef.csvDataElement);
							if (csvDataList != null)
							{
								// Expect single element within transaction
								if (csvDataList.getLength() == 1)
								{
									Node payloadNode = csvDataList.item(0);
									csvStr = payloadNode.getTextContent();
									break;
								}
							}
						}
						
						// Trim it
						if (Util.isBlank(csvStr))
						{
							Util_Logger.error(logger,  "Unable to find CSV payload in transaction " + transactionId + " within " + theFile.getFilename());
						}
						else
						{
							// Removes whitespace left by the XML layout, such as the newline after
							// the opening tag, before the payload is written.
							csvStr = csvStr.trim();
						}
						
						// Resolve the CSV file name, which must stay within the working directory
						String csvName = theWorkingDirectory + "/" + ConfigTokenResolver.process(csvFileName, params);
						// Rejects any name that resolves, once ".." segments are normalised away,
						// to a path outside the working directory or to the directory itself. The
						// exception ends processing of the whole file.
						if (!isInsideDirectory(theWorkingDirectory, csvName))
						{
							throw new Exception("Output file name [" + csvName + "] is outside the working directory for transaction " + transactionId + " within " + theFile.getFilename());
						}
						
						// Write the transaction to a temp file
						try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outFileName)))
						{
							// Write the transaction data to the file
							writer.write(csvStr);
							
							//Flush and close content writing
							writer.flush();
							writer.close();
						}
						
						// Rename the temporary file to the CSV file name
						FileUtilities.renameFile(outFileName, csvName);
						
						// Create the file information
						fsFileInfo csvFile = new fsFileInfo(theFile);
						csvFile.setFileParameters(new File(csvName));
						fiList.add(csvFile);
					}				
				}
			}
			
			// Delete the original file
			FileUtilities.deleteFile(theFile);
		}
		catch (Exception error)
		{
			// Errors stop here, so callers receive only the outputs written before the failure,
			// and the source file is not deleted.
			Util_Logger.error(logger, error, "Error processing aseXML to CSV translation: " + error.getMessage());
		}

		// Done
		return fiList;
	}
	
	// A NamespaceContext class is used for the namespace mappings. The prefix-to-URI and URI-to-prefix mapping can be configured through this class.
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
	private class NamespaceResolver implements NamespaceContext
	{
	    //Store the source document to search the namespaces
	    private Document sourceDocument;
	    
	    public NamespaceResolver(Document document)
	    {
	    	sourceDocument = document;
	    }
	    
	    //The lookup for the namespace uris is delegated to the stored document.
	    public String getNamespaceURI(String prefix) 
	    {
	        // The default (empty) prefix maps to the document's default namespace, which
	        // lookupNamespaceURI(null) finds.
	        if (prefix.equals(XMLConstants.DEFAULT_NS_PREFIX)) 
	        {
	            return sourceDocument.lookupNamespaceURI(null);
	        } 
	        else 
	        {
	            return sourceDocument.lookupNamespaceURI(prefix);
	        }
	    }

	    public String getPrefix(String namespaceURI) 
	    {
	        return sourceDocument.lookupPrefix(namespaceURI);
	    }

	    public Iterator<String> getPrefixes(String namespaceURI) 
	    {
	        return null;
	    }
	}
	
	/**
	 * Drops everything from a "+" offset onwards and then every colon, so "10:20:30+10:00" becomes
	 * "102030". A "+" at position 0 or a "-" offset is kept, with its colons removed, and null
	 * input returns null.
	 */
	private String convertDate(String dateStr)
	{
		String sqlstr = null;
		if (dateStr != null)
		{
			String tempStr = dateStr;
			
			// Does it include a TZ offset?
			if (dateStr.indexOf("+") > 0)
			{
				// Yes, chop it off
				tempStr = dateStr.substring(0, dateStr.indexOf("+"));
			}

			// Replaces any : chars
			sqlstr = tempStr.replace(":", "");
		}
		return sqlstr;
		}
	
	/**
	 * Both paths are made absolute and normalised first, so "work/sub/../a.csv" counts as inside
	 * "work" and "work/../a.csv" does not. Path.startsWith compares whole name elements, so
	 * "work2/a.csv" is not inside "work".
	 */
	private static boolean isInsideDirectory(String theDirectory, String thePath)
	{
		Path base = Paths.get(theDirectory).toAbsolutePath().normalize();
		Path target = Paths.get(thePath).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
	
	/**
	 * Builds a new XPath with a NamespaceResolver for doc on every call and returns the matches as
	 * a NodeList.
	 */
	private NodeList evaluateXPath(Document doc, String query) throws Exception
	{		
		//Create XPathFactory object
		XPathFactory xpathFactory = XPathFactory.newInstance();

		//Create XPath object
		XPath xpath = xpathFactory.newXPath();
		NamespaceContext ctx = new NamespaceResolver(doc);
		xpath.setNamespaceContext(ctx);
		
		//Create XPathExpression object
		XPathExpression expr = xpath.compile(query);
		return  (NodeList)expr.evaluate(doc, XPathConstants.NODESET); 
	}

	/**
	 * Searches all descendants of the element by tag name and stores the text only when there is
	 * exactly one match and the value is not blank. The value is returned even when blank. Zero or
	 * several matches log a warning and return null.
	 */
	@SuppressFBWarnings(value="RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification="Safer to check and not make assumptions about external libraries that might change over time")
	private String addParameter(Element theHeaderEle, String theElementName, Map<String, String> theParameterMap, boolean theIsDate)
	{
		String valueStr = null;
		NodeList nl = theHeaderEle.getElementsByTagName(theElementName);
		if (nl != null)
		{
			if (nl.getLength()== 1)
			{
				Node node = nl.item(0);
				if (node != null)
				{
					valueStr = node.getTextContent();
					if (theIsDate)
					{
						valueStr = convertDate(valueStr);
					}
				}
				
				if (!Util.isBlank(valueStr))
				{
					theParameterMap.put( theElementName.toLowerCase(), valueStr);
				}
			}
			else if (nl.getLength()== 0)
			{
				Util_Logger.warning(logger,  "Unable to find element " + theElementName + " in aseXML header");
		}
		else
		{
				Util_Logger.warning(logger,  "Detected multiple elements named " + theElementName + " in aseXML header");
			}
		}
		else
		{
			Util_Logger.warning(logger,  "Unable to find element " + theElementName + " in aseXML header");
		}
		
		return valueStr;
	}
	
	/**
	 * Reads one attribute, optionally through convertDate, and stores it under the lower-cased
	 * attribute name only when it is not blank. A missing or blank attribute logs a warning and
	 * leaves any earlier value for that key in the map.
	 */
	private String addParameterAttribute(Element theHeaderEle, String theAttributeName, Map<String, String> theParameterMap, boolean theIsDate)
	{
		String valueStr = null;
		NamedNodeMap attrMap = theHeaderEle.getAttributes();
		if (attrMap != null)
		{
			Node transactionIDAttr = attrMap.getNamedItem(theAttributeName);
			if (transactionIDAttr != null)
			{
				valueStr = transactionIDAttr.getTextContent();
				if (theIsDate)
				{
					valueStr = convertDate(valueStr);
				}
			}
		}
		
		// We must have a value
		if (!Util.isBlank(valueStr))
		{
			theParameterMap.put(theAttributeName.toLowerCase(), valueStr);
		}
		else
		{
			Util_Logger.warning(logger,  "Unable to find attribute " + theAttributeName + " in element " + theHeaderEle.getTagName());
		}
		
		return valueStr;
	}

	@Override
	public String getDescription()
	{
		// Gives three lines: a title, then the data and name parameters as returned by
		// getParamRaw.
		StringBuilder sb = new StringBuilder();
		sb.append("Extract CSV from aseXML");
		sb.append("\n");
		sb.append("Source : " + getParamRaw(PARAM_DATA));
		sb.append("\n");
		sb.append("Output : " + getParamRaw(PARAM_NAME));
		return sb.toString();
	}
}
