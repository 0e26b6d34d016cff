/*
 * Splits an aseXML file into one output file per transaction, each holding the text of a
 * configured payload element. translateFile reads the extract configuration, parses the document
 * with namespace awareness, and collects header values and per-transaction attributes into a token
 * map. Each output is named by resolving the name template against those tokens. Each payload is
 * written to a temporary file, checked to land inside the working directory, renamed, and added to
 * the returned list as an fsFileInfo. The input file is deleted only when the whole run finishes
 * without an exception.
 */
package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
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

/**
 * Class to translate aseXML files, extracting the CSV payload from transactions
 * and store in a CSV file. This class assumes that aseXML will contain one CSV
 * payload per XML transaction element.
 * 
 */
public class pdrFileTranslationASEXMLtoCSV extends pdrFileTranslationBase implements pdrFileTranslationInt {
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationASEXMLtoCSV.class);
	
	public static final String JSON_DATE_FORMAT     = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
	public static final String NEMREPORTS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	/**
	 * Parameter holding the extract configuration. It is either inline as comma-separated
	 * GROUP:element pairs, or "file:" followed by a path to a file with one pair per line.
	 */
	private static final String PARAM_DATA = "data"; //$NON-NLS-1$
	/**
	 * Parameter holding the output name template, resolved per transaction against the token map.
	 */
	private static final String PARAM_NAME = "name"; //$NON-NLS-1$

	public pdrFileTranslationASEXMLtoCSV() {
		super("ASEXML_TO_CSV");
		
		super.registerParam("d", PARAM_DATA, true, "The XML element name(s) containing the CSV data");
		super.registerParam("n", PARAM_NAME, true, "The name of the output file");
	}

	/**
	 * Only the extension is checked, ignoring case, so "report.Xml" is accepted and zipped input
	 * is not.
	 */
	@Override
	public boolean acceptFile(fsFileInfo theFile) {
		return theFile.getFilename().toUpperCase().endsWith(".XML"); //$NON-NLS-1$
	}

	@Override
	public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
		List<fsFileInfo> filesToAdd = new ArrayList<fsFileInfo>();
		
		String params = getParam(PARAM_DATA);
		
		List<String> lines = null;
		
		// For example "file:/cfg/extract.txt" reads every line of /cfg/extract.txt, while
		// "GRP1:Data,GRP2:Csv" gives two inline entries.
		if( params.startsWith("file:")) {
			lines = Files.readAllLines(Paths.get(params.substring(5)));
		} else {
			lines = Arrays.asList(Util.getColumns(params,','));
		}
		
		List<aseXMLCSVExtractConfig> configs = new ArrayList<>();
		for( String aline : lines ) {
			// Blank lines and lines starting with # are skipped, and a line that does not split
			// into exactly two colon-separated parts is dropped without a warning.
			if( !Util.isBlank(aline) && !aline.startsWith("#") ) {
				String[] cols = Util.getColumns(aline,':');
				if( cols.length == 2 ) {
					aseXMLCSVExtractConfig config = new aseXMLCSVExtractConfig();
					config.TransactionGroup = cols[0];
					config.csvDataElement = cols[1];
					configs.add(config);
				}
			}
		}
		
		String outputFileNameTemplate = getParam(PARAM_NAME);
		
		String inputFilePath = theWorkingDirectory+"/" + theFile.getFilename(); //$NON-NLS-1$
		// The same temporary path is reused for every transaction; each payload is written there
		// and then renamed away before the next one.
		String tempFilePath = theWorkingDirectory+"/" + theFile.getFilename() + ".tmp"; //$NON-NLS-1$   Use temp filename, then rename to final output
		
		// One map serves the whole file, so header values stay for every transaction while
		// transactionid and transactiondate are overwritten per transaction. Keys are the
		// lowercased element or attribute names, such as messageid.
		Map<String,String> tokens = new HashMap<>();
		tokens.put("name", theFile.getName());
		tokens.put("ext", theFile.getExtension());

		DocumentBuilderFactory aDBF = DocumentBuilderFactory.newInstance();
		
		try {
            // Secure processing is set on the factory before the builder is created, so it applies
            // to the parse done with that builder.
            aDBF.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			
			// Namespace aware, so that the XPath lookups can use the ase prefix
			aDBF.setNamespaceAware(true);
			aDBF.setValidating( false );
	         
			DocumentBuilder builder = aDBF.newDocumentBuilder(); 
			File inXML = new File(inputFilePath);

		    Document inXMLDoc = builder.parse(inXML);
		    inXMLDoc.getDocumentElement().normalize();
		    
			String transGroup = null;

			// First determine the message header parameters...
			NodeList nodeLst = evaluateXPath(inXMLDoc, "/ase:aseXML/Header");
			// The ase prefix is resolved from the document's own namespace declarations, and
			// Header is matched with no namespace. Anything other than exactly one header throws;
			// the catch below turns that into an empty result and leaves the input file in place.
			if( nodeLst == null )
				throw new Exception("Header element not found in: "+inputFilePath );
			
			if( nodeLst.getLength() != 1 )
				throw new Exception("Header element not found in: "+inputFilePath );
			
			Element header = (Element)nodeLst.item(0);			
		    addParameter(header,"From",tokens,false);
		    addParameter(header,"To",tokens,false);
		    addParameter(header,"MessageID",tokens,false);
		    addParameter(header,"MessageDate",tokens,true);
		    // Besides being stored as a token, the transaction group selects which extract entries
		    // apply to every transaction in the file.
		    transGroup = addParameter(header,"TransactionGroup",tokens,false);
		    addParameter(header,"Priority",tokens,false);
		    addParameter(header,"SecurityContext",tokens,false);
		    addParameter(header,"Market",tokens,false);
		    
		    // now extract the payload from each transaction,
		    // construct the output files and add them to the file list
		    // to add to the pipe
		    nodeLst = evaluateXPath(inXMLDoc, "/ase:aseXML/Transactions/Transaction");
		    
		    
		    if( nodeLst == null ) {
		    	Util_Logger.warning(logger,"Detected no transactions within "+theFile.getFilename());
		    } else if( nodeLst.getLength() == 0) {
		    	Util_Logger.warning(logger,"Detected no transactions within "+theFile.getFilename());
		    } else {
		    	for( int i = 0; i < nodeLst.getLength(); i++ ) {
		    		Element transaction = (Element)nodeLst.item(i);
		    		
		    		String tid = addParameterAttribute(transaction,"transactionID",tokens,false);
		    		addParameterAttribute(transaction,"transactionDate",tokens,true);
		    		
		    		String jsonData =  null; // default
		    		
		    		// Entries are tried in configuration order. The first whose group matches,
		    		// ignoring case, and whose element occurs exactly once in this transaction
		    		// supplies the payload; entries with zero or several matches fall through to
		    		// the next.
		    		for( aseXMLCSVExtractConfig config : configs ) {
		    			if( !config.TransactionGroup.equalsIgnoreCase(transGroup) )
		    				continue;
		    			
		    			NodeList xmlElement = transaction.getElementsByTagName(config.csvDataElement);
		    			if( xmlElement != null && xmlElement.getLength() == 1 ) {
		    				jsonData = xmlElement.item(0).getTextContent();
		    				break;
		    			}
		    		}
		    		
		    		if( Util.isBlank(jsonData)) {
		    			Util_Logger.error(logger,"Unable to find CSV payload in transaction "+tid+" within "+theFile.getFilename());
		    		} else {
		    			jsonData = jsonData.trim(); // No CR/LF at the beginning or end...
		    		}

		    	    try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(tempFilePath))) {
		    	    	writer.write(jsonData);
		    	    	writer.flush();  // OK, just being cautious on closing...
		    	    	writer.close();
		    	    }

					// The name is resolved after this transaction's attributes were added, so the
					// template can refer to this transaction's transactionid.
					String targetFileName = FileNameTokenResolver.process(outputFileNameTemplate, tokens);
					String outputFileName = theWorkingDirectory+"/" + targetFileName; //$NON-NLS-1$
					// A name that resolves outside the directory, such as "../out.csv", or to the
					// directory itself, is refused. The temporary file is removed and the loop
					// moves to the next transaction.
					if( !isWithinDirectory(theWorkingDirectory+"/", outputFileName) ) { //$NON-NLS-1$
						Util_Logger.error(logger,"Output file name ["+targetFileName+"] for transaction "+tid+" resolves outside the working directory, skipping transaction within "+theFile.getFilename());
						Files.deleteIfExists(Paths.get(tempFilePath));
						continue;
					}
					FileUtilities.renameFile(tempFilePath, outputFileName);

					// OK, add this file to the list of files to be processed
					fsFileInfo fi = new fsFileInfo(theFile);
					
					// The copy starts from the input's details, then takes the working directory,
					// the resolved name and the on-disk size of the written output.
					fi.setDirectory(theWorkingDirectory);
					fi.setFilename(targetFileName);
					fi.setSize(new File(outputFileName).length());
					
					filesToAdd.add(fi); 
		    	}
		    }

			// Reached only when every transaction was handled without an exception. Otherwise the
			// catch logs the error, and the returned list holds just the outputs created before
			// the failure.
			FileUtilities.deleteFile(theFile);		
		} catch (Exception e) {
			Util_Logger.error(logger,"Error processing aseXML to CSV translation: " + e.getMessage(), e);
		}
		
		return filesToAdd;
	}
	
	/**
	 * Need to setup a namespace resolver, so that we can select nodes by namespace		
	 */
	@SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC", justification="Class cannot be static")
	private class NamespaceResolver implements NamespaceContext  {
		
	    private Document sourceDocument;

	    public NamespaceResolver(Document document) {
	        sourceDocument = document;
	    }

	    @Override
	    public String getNamespaceURI(String prefix) {
	        // The empty prefix is looked up as null, which asks the document for its default
	        // namespace.
	        if (prefix.equals(XMLConstants.DEFAULT_NS_PREFIX)) {
	            return sourceDocument.lookupNamespaceURI(null);
	        } else {
	            return sourceDocument.lookupNamespaceURI(prefix);
	        }
	    }

	    @Override
	    public String getPrefix(String namespaceURI) {
	        return sourceDocument.lookupPrefix(namespaceURI);
	    }

	    @Override
	    @SuppressWarnings("rawtypes")  // Interface does not provide generics
		public Iterator getPrefixes(String namespaceURI) {
	        return null;
	    }
	}	

	/**
	 * Strip the timezone offset and any embedded ":" from the date.
	 * Assume dates have the format:
	 * 2017-01-23T19:24:47.2161934+11:00
	 * or (no milliseconds) 
	 * 2017-01-23T19:24:47+11:00
	 */
	private String convertDate(String theDateStr) {
		// A null input returns null. For example "2017-01-23T19:24:47+11:00" is cut at the + to
		// "2017-01-23T19:24:47" and then loses its colons, giving "2017-01-23T192447". A + in the
		// first position is not cut, since its index must be above 0.
		String adate = null;
		
		if( theDateStr != null ) {
			if (theDateStr.indexOf("+") > 0) {
				// Chop off the timezone bit at the end
				theDateStr = theDateStr.substring(0, theDateStr.indexOf("+"));				
			}
			
			adate = theDateStr.replace(":", "");
		}
		
		return adate;
	}
	
	/**
	 * Check that a file path resolves to a location inside the given directory
	 */
	private static boolean isWithinDirectory(String theDirectory, String thePath) throws IOException {
		// Canonical forms resolve .. segments and links before the comparison. Path.startsWith
		// compares whole name elements, so a sibling such as /work2 does not count as inside
		// /work.
		File base = new File(theDirectory).getCanonicalFile();
		File target = new File(thePath).getCanonicalFile();
		return target.toPath().startsWith(base.toPath()) && !target.equals(base);
	}

	/**
	 * Utility to perform XPATH expression evaluation
	 */
	private NodeList evaluateXPath(Document document, String xpathExpression) throws Exception {
		// A new XPath object and resolver are built on each call, bound to the given document's
		// namespaces.
		XPath xpath = XPathFactory.newInstance().newXPath();
		NamespaceResolver nsr = new NamespaceResolver(document);
		xpath.setNamespaceContext(nsr);
		
		XPathExpression expr = xpath.compile(xpathExpression);
		Object result = expr.evaluate(document, XPathConstants.NODESET);
		
		return (NodeList)result;		
	}
	
	@SuppressFBWarnings(value="RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification="Safer to check and not make assumptions about external libraries that might change over time")
	private String addParameter(Element header, String theElementName, Map<String,String> parameterList, boolean isDate) {
		
		String value = null;

		// getElementsByTagName searches all descendants of the header, not only its direct
		// children.
		NodeList nodeList = header.getElementsByTagName(theElementName);
		if( nodeList != null ) {
			// Only a single match counts; zero or several matches log a warning and return null. A
			// blank value is returned but not stored.
			if( nodeList.getLength() == 1 ) {
				value = nodeList.item(0).getTextContent();
				if( isDate )
					value = convertDate(value);
				
				if( !Util.isBlank(value) )
					parameterList.put(theElementName.toLowerCase(), value);
			} else if( nodeList.getLength() == 0 ) {
				Util_Logger.warning(logger,"Unable to find element "+theElementName+" in aseXML header");
			} else {
				Util_Logger.warning(logger,"Detected multiple elements named "+theElementName+" in aseXML header");
			}
		} else {
			Util_Logger.warning(logger,"Unable to find element "+theElementName+" in aseXML header");
		}
		
		return value;
	}
	
	private String addParameterAttribute(Element theElement, String theAttributeName, Map<String,String> parameterList, boolean isDate) {
		String value = null;

		NamedNodeMap nodeList = theElement.getAttributes();
		if( nodeList != null ) {
			Node node = nodeList.getNamedItem(theAttributeName);
			if( node != null ) {
				value = node.getTextContent();
				if( isDate )
					value = convertDate(value);
			}
		}
		
		// A missing or blank attribute is not stored, so the map keeps whatever value an earlier
		// transaction put under that key.
		if( !Util.isBlank(value) )
			parameterList.put(theAttributeName.toLowerCase(), value);
		else
			Util_Logger.warning(logger,"Unable to find attribute "+theAttributeName+" in element "+theElement.getTagName());
		return value;
	}
}
