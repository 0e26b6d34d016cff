/*
 * Classifies a received acknowledgement XML file as one of three status strings. validateAckFile
 * parses the file with the schema-validating parser of its data source, then checks the
 * MessageAcknowledgement status before the error codes. An accepted file is therefore reported
 * Positive even if it also carries a resend code. Any failure while parsing or inspecting the file
 * leaves the default Negative.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/** 
 * This is the class for parsing Acknowledgement xml file 
 */
public class AckFileParser {
	
	private static Logger logger = LoggerFactory.getLogger(AckFileParser.class);
	
	/**
	 * Data source key passed to BatcherDOMParserFactory to choose the schema configuration used
	 * for validation.
	 */
	private String itsDataSource = null;

	public AckFileParser(String theDataSource) {
		itsDataSource = theDataSource;
	}
	
	/**
	 * Returns "Positive", "Resend" or "Negative". The parser catches its own errors and returns
	 * null, so an unreadable or invalid file makes the first lookup on doc throw; the catch here
	 * logs it and the result stays Negative.
	 */
	public String validateAckFile (String ackFile) {
		String status = "Negative";
		try {
			
			Document doc = BatcherDOMParserFactory.getInstance().getParser(itsDataSource).createDocument(ackFile, true) ;
			
			if (isAcceptMessageStatus(doc)) {
				status = "Positive";
			} else if (isResendMessageStatus(doc)) {
				status = "Resend";				
			}	
		} catch (Exception e) {
			Util_Logger.warning(logger, e, "Can not parse ACK file - " + ackFile);
		}
		return status;
	}
	
	private boolean isAcceptMessageStatus (Document doc) {
		boolean acceptStatus = false;
		
        NamedNodeMap attributes = null;
		int attSize = 0;    	
    	Attr currentAttribute = null;

    	NodeList MessageAcks = doc.getElementsByTagName ( "MessageAcknowledgement" ) ;
		
		if (MessageAcks != null && MessageAcks.getLength () > 0) {
	        int sz = MessageAcks.getLength () ;
	        // With several MessageAcknowledgement elements, each one that has a status attribute
	        // overwrites the result, so the last such element decides; for example Accept followed
	        // by Reject gives false.
	        for ( int j = 0 ; j < sz ; j ++ ) {
	        	Element aElement = ( Element ) MessageAcks.item ( j ) ;	        	
	        	attributes = aElement.getAttributes();
	        	if (attributes.getNamedItem("status") != null) {
		        	attSize = attributes.getLength();
		        	// Scans the attributes for the one named status and stops there; its value
		        	// must equal Accept exactly, case included.
		        	for (int i = 0; i < attSize; i++) {
		        		currentAttribute = (Attr)attributes.item(i);
		        		
		        		if (currentAttribute.getNodeName().equals("status")) {
		        			if (currentAttribute.getNodeValue().equals("Accept")) {
		        				acceptStatus = true;
		        			} else {
		        				acceptStatus = false;
		        			}
		        			break;
		        		}
		        	}	        		
	        	}
	        } // end --- for
		}
		
		return acceptStatus;
	}
	
	private boolean isResendMessageStatus (Document doc) {

		boolean rejectStatus = false;
		
    	// Looks at every Code element in the document, not only those under a message
    	// acknowledgement.
    	NodeList MessageAcks = doc.getElementsByTagName ( "Code" ) ;
		
		if (MessageAcks != null && MessageAcks.getLength () > 0) {
	        int sz = MessageAcks.getLength () ;
	        for ( int j = 0 ; j < sz ; j ++ ) {
	        	Element aElement = ( Element ) MessageAcks.item ( j ) ;	
	        	
	        	// A Code whose first child text is 111, compared ignoring case, marks the file for
	        	// resend. An empty Code element has no first child, so this call throws and
	        	// validateAckFile returns Negative.
	        	if ("111".equalsIgnoreCase(aElement.getFirstChild().getNodeValue())) {
	        		rejectStatus = true;
	        		break;
	        	}

	        } // end --- for
		}
		
		return rejectStatus;
	}
	
	/**
	 * Same scan as isAcceptMessageStatus, but over TransactionAcknowledgement elements.
	 */
	private boolean isAcceptTransactionStatus (Document doc) {
		boolean acceptStatus = false;
		
        NamedNodeMap attributes = null;
		int attSize = 0;    	
    	Attr currentAttribute = null;

    	NodeList MessageAcks = doc.getElementsByTagName ( "TransactionAcknowledgement" ) ;
		
		if (MessageAcks != null && MessageAcks.getLength () > 0) {
	        int sz = MessageAcks.getLength () ;
	        for ( int j = 0 ; j < sz ; j ++ ) {
	        	Element aElement = ( Element ) MessageAcks.item ( j ) ;	        	
	        	attributes = aElement.getAttributes();
	        	if (attributes.getNamedItem("status") != null) {
		        	attSize = attributes.getLength();
		        	for (int i = 0; i < attSize; i++) {
		        		currentAttribute = (Attr)attributes.item(i);
		        		
		        		if (currentAttribute.getNodeName().equals("status")) {
		        			if (currentAttribute.getNodeValue().equals("Accept")) {
		        				acceptStatus = true;
		        			} else {
		        				acceptStatus = false;
		        			}
		        			break;
		        		}
		        	}	        		
	        	}
	        } // end --- for
		}
		
		return acceptStatus;
	}
}
