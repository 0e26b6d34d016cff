/*
 * Parses an aseXML file into a DOM and copies its header values into an aseXMLDocumentInfo. The
 * DOM parser and the schema-validation flag both come from BatcherDOMParserFactory, looked up by
 * the data source given at construction. Validity is decided from the parser's error message.
 * Header fields are then read by tag name from anywhere in the document, so they are filled
 * whenever a document was built, even one marked invalid.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class aseXMLDocumentParser{

    private static Logger logger = LoggerFactory.getLogger(aseXMLDocumentParser.class);

	/**
	 * Key used to pick both the DOM parser and the validate-schema setting from the factory.
	 */
	private String itsDataSource;

	//---------------------------------------------------------------------------------------------------
	public aseXMLDocumentParser(String theDataSource){
		itsDataSource = theDataSource;
	}

	//---------------------------------------------------------------------------------------------------
	public void parser(String fileName, aseXMLDocumentInfo xInfo){
		// Fills xInfo in place: validity and error text are set first, then the header fields if a
		// document was produced.
		BatcherDOMParserFactory factory = BatcherDOMParserFactory.getInstance();
		
		BatcherDOMParser parser = factory.getParser(itsDataSource);
		
		// Parse the document...
		Document xmlDoc = null;
		try {
			xmlDoc = parser.createDocument(fileName, factory.getValidateSchema(itsDataSource));
			// A non-blank error message from the parser marks the file invalid even when a
			// document was still returned.
			if (parser.getErrorMessage().trim().length() > 0){
				xInfo.setIsValid(false);
				xInfo.setErrorMessage(parser.getErrorMessage());
			} else {
				xInfo.setIsValid(true);
			}
		
		} catch (Exception e) {
			// After an exception xmlDoc stays null, so only validity and the message are set and
			// every header field keeps its empty default.
			xInfo.setIsValid(false);
			xInfo.setErrorMessage(e.getMessage());
			Util_Logger.warning(logger,"Exception occured when parsing "+fileName,e);
		}
	
		if (xmlDoc != null) {
			String schemaVersion      = this.getAttribute(xmlDoc,"ase:aseXML","xmlns:ase"); // Element name and attribute name
			// The version is the third colon-separated part of the ase namespace URI; for example
			// "urn:example:v1" splits into three parts and gives "v1". A URI with two or fewer
			// parts, or a missing attribute, gives an empty version.
			String[] nsParts          = schemaVersion.split(":");
			if (nsParts.length > 2) {
				schemaVersion         = nsParts[2];                                         // Third ':' separated part of the namespace
			} else {
				schemaVersion         = "";                                                 // No version in the namespace
			}
			
			String from               = this.getElement(xmlDoc,"From");
			String fromDesc           = this.getAttribute(xmlDoc,"From","description"); // Element name and attribute name
			String to                 = this.getElement(xmlDoc,"To");
			String toDesc             = this.getAttribute(xmlDoc,"To","description"); // Element name and attribute name
			String msgID              = this.getElement(xmlDoc,"MessageID");
			
			String transGroup         = this.getElement(xmlDoc,"TransactionGroup");
			String priority           = this.getElement(xmlDoc,"Priority");
			String securityContext    = this.getElement(xmlDoc,"SecurityContext");
			String initMsgID          = this.getAttribute(xmlDoc,"MessageAcknowledgement","initiatingMessageID");
			String market             = this.getElement(xmlDoc,"Market");

			xInfo.setSchemaVersion(schemaVersion);
			xInfo.setPriority(priority);
			xInfo.setSecurityContext(securityContext);
			xInfo.setTransGroup(transGroup);
			xInfo.setMsgId(msgID);
			xInfo.setInitMsgId(initMsgID);
			xInfo.setFromName(from);
			xInfo.setFromDesc(fromDesc);
			xInfo.setToName(to);
			xInfo.setToDesc(toDesc);
			xInfo.setMarket(market);
		}
	}

	//---------------------------------------------------------------------------------------------------
	private String getElement(Document xmlDoc,String tagName) {

		// Joins the first-child text of every element with this tag, in document order, so two
		// matching elements give their values run together. Elements with no children add nothing,
		// and an absent tag yields an empty string.
		NodeList nodes = xmlDoc.getElementsByTagName(tagName);
		if (nodes == null) return "";

		StringBuffer sb = new StringBuffer();
		for (int i = 0, len = nodes.getLength(); i < len; i++) {
			
			Node n = nodes.item(i);
		
			if(n != null){
				if(n.getFirstChild() != null){
					sb.append(n.getFirstChild().getNodeValue());
				}
			}
		}

		return sb.toString();
	}

	//---------------------------------------------------------------------------------------------------
	private String getAttribute(Document xmlDoc,String tagName, String attName) {

		String x = "";

		NodeList nodes = xmlDoc.getElementsByTagName(tagName);
		if (nodes == null) return x;

		for (int i = 0, len = nodes.getLength(); i < len; i++) {
			 
			 // Every match is scanned and the last element carrying the attribute wins; elements
			 // without it leave the earlier value in place.
			 Element el = (Element) nodes.item(i);
			 NamedNodeMap nnm = el.getAttributes();
			 if (nnm. getNamedItem(attName) != null){
				 for (int j = 0, len2 = nnm.getLength(); j < len2; j++) {
					 Attr attr = (Attr) nnm.item(j);
					 if (attr.getNodeName ().equals (attName)) {
						 x = attr.getNodeValue();
					 }
				 }					 
			 }
		 }

		return x;
	}
}
