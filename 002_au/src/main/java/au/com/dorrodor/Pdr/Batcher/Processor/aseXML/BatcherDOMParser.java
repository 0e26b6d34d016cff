/*
 * Parses an XML file or stream into a DOM Document, optionally validating it against the schema
 * configuration given at construction.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.XML.XmlUtilities;

import java.io.InputStream;

import org.w3c.dom.Document;

/***
 * DOMParser implementation for parsing Batcher related config xml files
 *
 */
public class BatcherDOMParser {
	private String xmlConfig = null;
	
	/**
	 * Holds the message of the latest failed parse; a later successful parse does not clear it.
	 */
	private String errorMessage = "";
	public String getErrorMessage() {
		return errorMessage;
	}
	
	
	public BatcherDOMParser(String theXmlConfig) {
		xmlConfig = theXmlConfig;
	}
	
	/**
	 * Returns null instead of throwing when parsing or validation fails, and leaves the cause in
	 * errorMessage.
	 */
	public Document createDocument(String xmlFileName, boolean validate) throws Exception {
		Document doc = null;
		
		try {
					
			if (validate)
				doc = XmlUtilities.createDocument(xmlFileName, xmlConfig);
			else
				doc = XmlUtilities.createDocument(xmlFileName);
			
		} catch (Exception e) {
			errorMessage = e.getMessage();
		} 
		
		return doc;
	}
	
	public Document createDocument(InputStream theInputStream, boolean validate) throws Exception {
		Document doc = null;
		
		try {
					
			if (validate)
				doc = XmlUtilities.createDocument(theInputStream, xmlConfig);
			else
				doc = XmlUtilities.createDocument(theInputStream);
			
		} catch (Exception e) {
			errorMessage = e.getMessage();
		} 
		
		return doc;
	}
}
