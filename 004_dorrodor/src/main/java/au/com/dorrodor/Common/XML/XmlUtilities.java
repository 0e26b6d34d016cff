package au.com.dorrodor.Common.XML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEvent;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEventTypeEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleSeverityEnum;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Xml Utilities class used by object to parse and process xml files
 */
public class XmlUtilities {
    /**
     * Logger definition
     */
    private static Logger logger = LoggerFactory.getLogger(XmlUtilities.class);

    /**
     * Method to build an XStream converter for POJO mapped objects
     * 
     * @return - the configured XStream converter
     */
    @SuppressWarnings("deprecation") 
    public static XStream getConverter() {
        // Parsing goes through the hardened StAX factory, so DTDs and external entities are off
        // for every XStream read.
        XStream xstream =
                new XStream(new StaxDriver() {
                    // Overrides the driver's default input factory with the hardened one.
                    @Override
                    protected XMLInputFactory createInputFactory() {
                        return getXMLInputFactory();
                    }
                });
        // No reference tracking: objects that repeat are written out again in full, not as
        // references.
        xstream.setMode(XStream.NO_REFERENCES);
        // XML elements with no matching field are skipped instead of raising an error.
        xstream.ignoreUnknownElements();
        // Only classes in these two package trees may be deserialised; any other type is rejected.
        xstream.allowTypesByWildcard(new String[] {"au.com.dranedex.**"});
        xstream.allowTypesByWildcard(new String[] {"au.com.dorrodor.**"});
        return xstream;
    }
    
    /**
     * Method to generate a standard DOM Document from a file path
     * 
     * @param theFile - File object to parse
     * @return - a DOM Document
     * @throws Exception
     */
    public static Document createDocument(String theFile, String useConfig) throws Exception {
        // Call helper method with file path
        return createDocument(new File(theFile),useConfig);
    }

    /**
     * Method to generate a standard DOM Document from a file path
     * 
     * @param theFile - File object to parse
     * @return - a DOM Document
     * @throws Exception
     */
    public static Document createDocument(String theFile) throws Exception {
        // Call helper method with file path
        return createDocument(theFile,null);
    }
    
    /**
     * Method to generate a standard DOM Document from a file
     * 
     * @param theFile - File object to parse
     * @return - a DOM Document
     * @throws Exception
     */
    public static Document createDocument(File theFile, String useConfig) throws Exception {
        // Set the Document object
        Document doc = null;
        
        // Process the files
        try (
            FileInputStream inputStream=new FileInputStream(theFile);
        ) {
            // Now build the document wrapper
            doc = createDocument(inputStream,useConfig);

        } 
        // Return the document object
        return doc;
    }
    
    /**
     * Method to generate a standard DOM Document from a file
     * 
     * @param theFile - File object to parse
     * @return - a DOM Document
     * @throws Exception
     */
    public static Document createDocument(File theFile) throws Exception {
        // Call helper method with no config name
        return createDocument(theFile,null);
    }
    
    /**
     * Method to generate a standard DOM Document from an input stream
     * 
     * @param is - input stream
     * @return - a DOM Document
     * @throws Exception
     */
    public static Document createDocument(InputStream is) throws Exception {
        // Call the helper method with an empty schema config
        return createDocument(is,null);
    }
    
    /**
     * Method to generate a standard DOM Document from an input stream
     * 
     * @param is - input stream
     * @param useConfig - optional schema config name
     * @return - a DOM Document
     * @throws Exception
     */
    public static Document createDocument(InputStream is, String useConfig) throws Exception {
        // Get the Document factory
        DocumentBuilderFactory dbf = getDocumentBuilderFactory();
        // Check for using schema validation
        if (!Util.isBlank(useConfig)){
            // The schema comes from the shared pool, keyed by config name; a blank name means no
            // validation.
            dbf.setSchema(XmlSchemaPoolManager.getInstance().getSchema(useConfig));
        }

        // Build the builder
        DocumentBuilder db = dbf.newDocumentBuilder();
        // This handler has no result attached, so schema errors here are only logged and thrown,
        // not recorded.
        db.setErrorHandler(new XmlErrorHandler(logger));

        // Now build the document wrapper
        Document doc = db.parse(is);
        // Merges adjacent text nodes so the whitespace-only test below sees whole text runs.
        doc.getDocumentElement().normalize();
        // And clean up the extra whitespace elements
        // Create and evaluate an XPath expression for text nodes
        XPath xPath = XPathFactory.newInstance().newXPath();
        // Matches every text node that holds only whitespace, which covers indentation between
        // elements.
        String expression = "//text()[normalize-space()='']";
        NodeList blankTextNodes = (NodeList) xPath.evaluate(expression, doc, XPathConstants.NODESET);
        // An XPath NODESET is a snapshot, so removing nodes during the loop does not shift the
        // indexes.
        for (int i = 0; i < blankTextNodes.getLength(); i++) {
            Node blankNode = blankTextNodes.item(i);
            blankNode.getParentNode().removeChild(blankNode);
        }

        // Return the object
        return doc;
    }

    /**
     * Method to write a document to a file
     * 
     * @param doc - DOM Document to write out
     * @param theOutputFile - filepath to write to
     * @throws Exception
     */
    public static void writeFile(Document doc, String theOutputFile) throws Exception {
        // Write the output to the file
        TransformerFactory transformerFactory = getTransformerFactory();
        // The secure factory blocks external DTD, schema and stylesheet access during
        // transformation.
        Transformer transformer = transformerFactory.newTransformer();
        
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This Xalan-specific key gives four-space indentation; processors that do not know it
        // ignore it.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(theOutputFile));
        transformer.transform(source, result);
    }

    /**
     * Method to update the value of a document
     * 
     * @param doc - DOM Document to update
     * @param xPathStr - xPath to query object - e.g. /name/subname/attributeName
     * @param theValue - the value
     */
    public static void updateDocument(Document doc, String xPathStr, String theValue) throws Exception {
        // Check against nulls
        if (doc == null)
            throw new IllegalArgumentException("Missing XML document");
        // A blank path is rejected before compiling; an invalid path fails at compile().
        if (Util.isBlank(xPathStr))
            throw new IllegalArgumentException("Missing XPath expression");

        // Create and evaluate an XPath expression for text nodes
        XPath xPath = XPathFactory.newInstance().newXPath();
        // Only the first match is acted on, even when the path matches more than one node.
        Node nodeFound=((NodeList)xPath.compile(xPathStr).evaluate(doc,XPathConstants.NODESET)).item(0);
        // Null and empty values both remove the first match, and do nothing when there is no
        // match.
        if (theValue==null){
            // No value so delete the node
            if (nodeFound!=null)
                nodeFound.getParentNode().removeChild(nodeFound);
        } else if (theValue.length()==0) {
            // Empty value so remove the node from its parent
            Node parentObject = nodeFound == null ? null : nodeFound.getParentNode();
            // A node with no parent, such as the document node itself, is left in place.
            if (parentObject!=null)
                parentObject.removeChild(nodeFound);
        } else {
            // setNodeValue has no effect on element nodes, so paths should end in text() or @attr
            // for updates to take.
            if (nodeFound != null) {
                // We have the object so update the value
                nodeFound.setNodeValue(theValue.trim());
            } else {
                // We need to add the path
                Node pathNode = null;
                // Walks up the path one step at a time until an existing ancestor is found. For
                // example, /a/b/text() tries /a/b and then /a.
                String reducedPath = xPathStr;
                while (pathNode == null && reducedPath.length() > 0) {
                    int offset = reducedPath.lastIndexOf('/');
                    // An offset of 0 means only the leading "/" is left, so the search stops
                    // without querying the root path.
                    if (offset > 0) {
                        reducedPath = reducedPath.substring(0, offset);
                        pathNode=((NodeList)xPath.compile(reducedPath).evaluate(doc,XPathConstants.NODESET)).item(0);
                    } else {
                        reducedPath = "";
                    }
                }

                // Check we are building from the document object
                if (pathNode == null) {
                    // We need to create the root object, so build from the document node itself
                    pathNode = doc;
                    // An absolute path drops only its leading "/"; a relative path is used whole.
                    reducedPath = xPathStr.startsWith("/") ? "" : null;
                }

                // Now build the missing path elements below the existing node
                Node currentNode = pathNode;
                // reducedPath is null only for a relative path built from the document node, which
                // is then used whole.
                String pathExtension = (reducedPath == null ? xPathStr : xPathStr.substring(reducedPath.length() + 1));
                List<String> pathElements = Util.getList(pathExtension, '/');

                // Each remaining step is created below the deepest existing node; an "@" step ends
                // the walk.
                for (String element : pathElements) {
                    Node newNode = null;
                    // Check if we are creating a text node
                    if (element.equalsIgnoreCase("text()")) {
                        newNode = doc.createTextNode(theValue);
                        // Add the new object
                        currentNode.appendChild(newNode);
                        // Update current to new
                        currentNode = newNode;
                    } else {
                        // Process as element or attribute
                        if (element.startsWith("@")) {
                            // Set the attribute
                            String attName = element.substring(1);
                            // The attribute node created here is not used; setAttribute below does
                            // the work, and it requires currentNode to be an Element.
                            doc.createAttribute(attName);
                            ((Element) currentNode).setAttribute(attName, theValue);
                            // done
                            return;
                        } else {
                            // Processing an element
                            newNode = doc.createElement(element);
                            // Add the new object
                            currentNode.appendChild(newNode);
                            // Update current to new
                            currentNode = newNode;
                        }
                    }
                }
            }
        }
    }

    /**
     * Method to retrieve the value of a document
     * 
     * @param doc - DOM Document to query
     * @param xPathStr - xPath to query object - e.g. /name/subname/attributeName
     * @return String - value in document or null if not found
     */
    public static String getValue(Document doc, String xPathStr)throws Exception {
        // Create and evaluate an XPath expression for text nodes
        XPath xPath = XPathFactory.newInstance().newXPath();
        // Returns null when nothing matches; for an element match, getNodeValue also returns null.
        String result = null;
        // Query the document
        Node nodeFound = ((NodeList)xPath.compile(xPathStr).evaluate(doc,XPathConstants.NODESET)).item(0);
        if (nodeFound!=null){
            // We have a result so build the string
            result = nodeFound.getNodeValue();
        }
        // Return the value
        return result;
    }
    
    /**
     * Method to render an XML node as String representation
     * 
     * @param elem - Document Element
     * @return - String representation
     * @throws TransformerException
     */
    public static String xmlNodeToString(final Node elem) throws TransformerException {
        // Output has no XML declaration and uses the platform's default indentation.
        final StringWriter stringWriter = new StringWriter();
        final Transformer transformer = getTransformerFactory().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(elem), new StreamResult(stringWriter));
        return stringWriter.toString();
    }

    /**
     * Method to create a document from a String representation
     * 
     * @param xmlString - String to parse
     * @return - DOM Document
     * @throws Exception
     */
    public static Document stringToDocument(final String xmlString) throws Exception {
        // Parses without a schema and without removing whitespace text, unlike createDocument.
        DocumentBuilderFactory dbf = getDocumentBuilderFactory();
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource(new StringReader(xmlString));
        return db.parse(is);
    }
    
    /**
     * Method to clean up any escaped characters in the input string
     * 
     * @param theValue
     * @return
     */
    public static String unescapeString(String theValue){
        // Unescape any string for XML character entries
        return StringEscapeUtils.unescapeXml(theValue);
    }
    

    /**
     * Method to escape any characters in the input string
     * 
     * @param theValue
     * @return
     */
    public static String escapeString(String theValue){
        // Escape any string for XML character entries
        return StringEscapeUtils.escapeXml11(theValue);
    }
    
    /**
     * Method to check a file is well formed XML
     * 
     * @param theFile - the file to parse
     * @return - boolean value indicating parse status
     * @throws ApplicationException
     */
    public static boolean validateXml(File theFile) throws ApplicationException {
        // Set the return value
        boolean retVal = true;
        // Process the files
        try {
            // Create the parse object
            SAXParser parser = getSAXParserFactoryFactory().newSAXParser();
            // An empty handler means this checks well-formedness only; no schema is applied.
            parser.parse(theFile, new DefaultHandler());

        } catch (Exception e) {
            // Detected an error in the file
            Util_Logger.error(logger, e, "Detected corrupt xml file " + theFile.getPath() + ": " + e.getMessage());
            // Any failure, including I/O errors, is logged as corruption and returns false rather
            // than throwing.
            retVal = false;
        }

        // Return the status
        return retVal;
    }

    /**
     * Method to check a file is a valid schema
     * 
     * @param theFile - the file to parse
     * @param theConfig - the schema config name
     * @param validationResult - an optional validation result to update
     * @return - boolean value indicating parse status
     * @throws ApplicationException
     */
    public static boolean validateSchema(File theFile, String theConfig, ValidationModuleResult validationResult) throws ApplicationException {
        // Set the return value
        boolean retVal = true;
        // Process the files
        try {
            // Create the parse object from pool
            Validator validator = XmlSchemaPoolManager.getInstance().getValidator(theConfig);
            // Errors reach the result through the handler and then abort validation with an
            // exception.
            validator.setErrorHandler(new XmlErrorHandler(logger, validationResult));
            
            // Process the files
            try (
                FileInputStream inputStream=new FileInputStream(theFile);
            ) {
                // Process the stream
                validator.validate(new StreamSource(inputStream));
            }

            // The valid event is added only when validate() returned without throwing.
            if (validationResult!=null){
                validationResult.addEvent(new ValidationModuleEvent("XML_SCHEMA","XML_VALID",ValidationModuleSeverityEnum.INFO,ValidationModuleEventTypeEnum.SCHEMA,"Payload is schema valid")); 
            }
            
        } catch (Exception e) {
            // Detected an error in the file
            Util_Logger.error(logger,e,"Detected invalid xml against schema %s : %s",theConfig,e.getMessage());
            // The error handler has already recorded the cause, so only the status is returned
            // here.
            retVal = false;
        }
        // Return the status
        return retVal;
    }

    /**
     * Method to check a document is a valid schema
     * 
     * @param xmlDoc - the document to validate
     * @param theConfig - the schema config name
     * @param validationResult - an optional validation result to update
     * @return - boolean value indicating parse status
     * @throws ApplicationException
     */
    public static boolean validateSchema(Document xmlDoc, String theConfig, ValidationModuleResult validationResult) throws ApplicationException {
        // Set the return value
        boolean retVal = true;
        // Name copied for the log message in the catch block.
        String schemaName = theConfig;
        
        // Process the files
        try {
            
            // Create the parse object from pool
            Validator validator = XmlSchemaPoolManager.getInstance().getValidator(theConfig);
            // The pooled validator has its handler replaced on every call, so sharing one across
            // threads would mix results.
            validator.setErrorHandler(new XmlErrorHandler(logger, validationResult));
            
            // Process the file
            validator.validate(new DOMSource(xmlDoc));

            // Only reached when validation completed with no errors.
            if (validationResult!=null){
                validationResult.addEvent(new ValidationModuleEvent("XML_SCHEMA","XML_VALID",ValidationModuleSeverityEnum.INFO,ValidationModuleEventTypeEnum.SCHEMA,"Payload is schema valid")); 
            }

        } catch (Exception e) {
            // Detected an error in the file
            Util_Logger.error(logger,e,"Detected invalid xml against schema %s : %s",schemaName,e.getMessage());
            // Errors thrown by the handler end up here as a false result.
            retVal = false;
        }
        // Return the status
        return retVal;
    }


    /**
     * Get an XMLInputFactory with DTD and external entity support disabled
     *
     * @return XMLInputFactory
     */
    public static XMLInputFactory getXMLInputFactory() {
        // Both properties are standard StAX, so every compliant implementation accepts them.
        XMLInputFactory xif = XMLInputFactory.newInstance();

        // Disabling DTDs also prevents entity expansion attacks.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        return xif;
    }

    /**
     * Set a feature on the factory, logging a warning if it is not supported
     */
    private static void setDocumentBuilderFactoryFeature(DocumentBuilderFactory dbf, String attName, boolean attValue){
        try {
            // Unsupported features are logged and skipped, so parsing continues with this
            // protection absent.
            dbf.setFeature(attName, attValue);
        } catch (Exception e) {
            Util_Logger.warning(logger,"XML Document Builder Factory does not support feature [%s] : %s",attName, e.getMessage());
        } 
    }

    
    /**
     * Get a DocumentBuilderFactory with secure processing enabled and doctype declarations disallowed
     *
     * @return DocumentBuilderFactory
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() throws ParserConfigurationException {
        // A new factory is returned on each call because the caller may attach a schema to it.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Enable secure processing
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        dbf.setNamespaceAware(true);
        // DTD validation is off; schema validation is configured separately with setSchema.
        dbf.setValidating(false);

        // Any DOCTYPE makes parsing fail when the parser supports this Xerces feature.
        setDocumentBuilderFactoryFeature(dbf, "http://apache.org/xml/features/disallow-doctype-decl", true);

        return dbf;
    }
    

    /**
     * Set a feature on the factory, logging a warning if it is not supported
     */
    private static void setSAXParserFactoryFeature(SAXParserFactory spf, String attName, boolean attValue){
        try {
            spf.setFeature(attName, attValue);
        } catch (Exception e) {
            Util_Logger.warning(logger,"SAX Parser Factory does not support feature [%s] : %s", attName, e.getMessage());
        } 
    }

    /**
     * Get a SAXParserFactory with secure processing enabled and doctype declarations disallowed
     * 
     * @return SAXParserFactory
     */
    public static SAXParserFactory getSAXParserFactoryFactory() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();

        // Both features are best effort; failures are only logged.
        setSAXParserFactoryFeature(spf, XMLConstants.FEATURE_SECURE_PROCESSING, true);

        setSAXParserFactoryFeature(spf, "http://apache.org/xml/features/disallow-doctype-decl", true);

        return spf;
    }


    /**
     * Set an attribute on the factory, logging a warning if it is not supported
     */
    private static void setTransformerFactoryAttribute(TransformerFactory tf, String attName, String attValue){
        // An empty string allows no protocols for that kind of external access.
        try {
            tf.setAttribute(attName, attValue);
        } catch (IllegalArgumentException e) {
            Util_Logger.warning(logger,"XML Transformer does not support attribute [%s] : %s",attName, e.getMessage());
        } 
    }
    /**
     * Get a TransformerFactory with secure processing enabled and external access prohibited
     *
     * @return TransformerFactory
     */
    public static TransformerFactory getTransformerFactory() throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();

        // Unlike the attributes below, an error here is thrown to the caller.
        tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        // Prohibit the use of all protocols by external entities
        setTransformerFactoryAttribute(tf, XMLConstants.ACCESS_EXTERNAL_DTD,"");
        setTransformerFactoryAttribute(tf, XMLConstants.ACCESS_EXTERNAL_SCHEMA,"");
        setTransformerFactoryAttribute(tf, XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");

        return tf;
    }


}
