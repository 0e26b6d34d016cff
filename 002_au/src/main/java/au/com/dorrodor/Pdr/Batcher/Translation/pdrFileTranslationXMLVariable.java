/*
 * Reads an XML or ACK file, rebuilds its DOM without namespaces, evaluates up to fifteen
 * configured XPath expressions against it and attaches each result to the file as an event
 * parameter. translateFileAction builds the variable list from numbered parameters and loads the
 * document through loadFile, stripNamespaces and stripNode. For each variable it resolves tokens
 * in the default, then calls evaluateVariable, which passes the selected text to resolveVariable.
 * A parse failure is only logged and leaves the document null, so every variable is then resolved
 * as missing. The source file is returned as the only result.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class pdrFileTranslationXMLVariable extends pdrFileTranslationBase implements pdrFileTranslationInt {

   private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationXMLVariable.class);

   /**
    * Number of numbered parameter sets; every parameter key takes a suffix from 1 to this value,
    * for example path1 to path15.
    */
   private final static int NO_PARAMS = 15;
   private final static String PARAM_EXISTS = "exists";
   private final static String PARAM_VARIABLE = "variable";
   private final static String PARAM_PATH = "path";
   private final static String PARAM_DEFAULT = "default";
   private final static String PARAM_DATEFMT = "dateformat";
   private final static String PARAM_WARNING = "warning";

   public pdrFileTranslationXMLVariable() {
      super("XML_VARIABLE");
      super.registerOption("w", PARAM_WARNING, "Set this flag to log warning but not raise an exception if XML file is corrupted");
      // Each index registers v, p, df, d and e with that suffix. Only p1 is mandatory (i == 1);
      // higher sets are optional and are picked up only when their path is given.
      for (int i = 1; i <= NO_PARAMS; i++) {
         super.registerParam("v" + i, PARAM_VARIABLE + i, false, "The variable name");
         super.registerParam("p" + i, PARAM_PATH + i, (i == 1), "The XSLT path for a variable to be made available to file rename");
         super.registerParam("df" + i, PARAM_DATEFMT + i, false, "The date format to parse");
         super.registerParam("d" + i, PARAM_DEFAULT + i, false, "The default value if the XSLT path does not exist");
         super.registerOption("e" + i, PARAM_EXISTS + i, "Set this flag to return true if the XSLT path exists");
      }
   }

   @Override
   public boolean acceptFile(fsFileInfo theFile) {
      // Upper-casing makes the extension test case-insensitive, so "a.Xml" and "b.ack" both match.
      return theFile.getFilename().toUpperCase().endsWith(".XML") || theFile.getFilename().toUpperCase().endsWith(".ACK");
   }

   @Override
   public boolean getChangesPayload() {
      // The payload is never rewritten; this translation only adds event parameters to the file.
      return false;
   }

   /**
    * Parses the file and then rebuilds it without namespaces. The catch rethrows unchanged, so any
    * parse or I/O failure reaches translateFileAction, which decides whether to log it as a
    * warning or an error.
    */
   private Document loadFile(String theInputFile) throws Exception {
      try {
         File xmlFile = new File(theInputFile);
         DocumentBuilderFactory factory = 
            XmlUtilities.getDocumentBuilderFactory();
         DocumentBuilder builder = factory.newDocumentBuilder();
         Document doc = stripNamespaces(builder.parse(xmlFile));
         return doc;

      } catch (Exception e) {
         throw e;
      }
   } 

   // Avoid Namespace binding by stripping out default namespace attribute and namespace prefixes
   // All preprocessing based on path globbing e.g. */*/*/TransactionId/text()
   private Document stripNamespaces(Document doc) throws Exception {
      DocumentBuilderFactory factory = XmlUtilities.getDocumentBuilderFactory();
      // The copy is built by a namespace-unaware builder, so elements created from plain names
      // carry no namespace and unprefixed XPath steps can match them.
      factory.setNamespaceAware(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document new_doc = builder.newDocument();
      Node n = stripNode(doc.getDocumentElement(), new_doc);
      new_doc.appendChild(n);
      return new_doc;
   }

   /**
    * Recursively copies an element into newDoc, keeping only element, text and CDATA children, so
    * comments and processing instructions are dropped. Any node that is not an element returns
    * null, but callers pass only elements.
    */
   private Node stripNode(Node node, Document newDoc) {
      if (node.getNodeType() == Node.ELEMENT_NODE) {
         Element node_elem = (Element)node;
         // getLocalName is null for nodes parsed without namespace awareness; in that case the
         // qualified name, prefix included, is kept.
         Element elem = newDoc.createElement(node_elem.getLocalName() != null ? node_elem.getLocalName() : node_elem.getNodeName());
         NamedNodeMap attributes = node_elem.getAttributes();
         for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr)attributes.item(i);
            String attribute_name = attribute.getName();
            // Namespace declarations such as xmlns="..." and xmlns:ns="..." are dropped. Other
            // attributes keep only their local name, so ns:id becomes id.
            if (!attribute_name.equals("xmlns") && !attribute_name.startsWith("xmlns:")) {
               String attribute_local_name = attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getName();
               String attribute_value = attribute.getValue();
               elem.setAttribute(attribute_local_name, attribute_value);
            }
         }
         NodeList children = node_elem.getChildNodes();
         for (int i = 0; i < children.getLength(); i++) {
            Node nn = children.item(i);
            if (nn.getNodeType() == Node.ELEMENT_NODE) {
               elem.appendChild(stripNode(nn, newDoc));
            } else if (nn.getNodeType() == Node.TEXT_NODE) {
               elem.appendChild(newDoc.createTextNode(nn.getNodeValue()));
            } else if (nn.getNodeType() == Node.CDATA_SECTION_NODE) {
               elem.appendChild(newDoc.createCDATASection(nn.getNodeValue()));
            }
         }
         return elem;
      }
      return null;
   }

   /**
    * Has three modes. With the exists flag, a non-blank value gives "true" and a blank or null
    * value gives "false", and the default is ignored. Otherwise a present value is stored,
    * reformatted when a date format is given. A missing value falls back to the default, and a
    * default of NULL in any case stores null.
    */
   private void resolveVariable(String theValue, xmlVariable theVar) throws Exception {
      if (theVar.CheckExists) {
         theVar.Value = (Util.isBlank(theValue) ? "false" : "true");
      } else {
         if (!Util.isBlank(theValue)) {
            if (!Util.isBlank(theVar.DateFormat)) {
               // Parse the date and reformat it to the standard format
               theVar.Value = Util.dateToStr(Util.strToDate(theValue, theVar.DateFormat), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            } else {
               // Assign the value
               theVar.Value = theValue;
            }
         } else {
            // A blank default marks the variable as required, so a missing value aborts the whole
            // translation of this file.
            if (Util.isBlank(theVar.DefaultValue)) {
               throw new Exception("Missing XML variable with xPath expression ["+theVar.XsltPath+"]");
            } else {
               // For example, d1=null yields a null Value, which translateFileAction then leaves
               // off the file.
               if (theVar.DefaultValue.equalsIgnoreCase("NULL")) {
                  theVar.Value = null;
               } else {
                  theVar.Value = theVar.DefaultValue;   
               }
            }
         }
      }
   }

   /**
    * Compiles the XPath on every call. A null document, a null result or an empty node set are all
    * treated as a missing value. Element.getNodeValue returns null in DOM, so the path must select
    * a text() or attribute node to produce a value.
    */
   private void evaluateVariable(Document theDoc, xmlVariable theVar) throws Exception {
      if (theDoc == null) {
         resolveVariable(null, theVar);

      } else {
         XPathExpression expr = XPathFactory.newInstance().newXPath().compile(theVar.XsltPath);
         NodeList nl = (NodeList)expr.evaluate(theDoc, XPathConstants.NODESET);

         if (nl == null) {
            resolveVariable(null, theVar);

         } else if (nl.getLength() == 0) {
            resolveVariable(null, theVar);

         } else if (nl.getLength() != 1) {
            // For example, a path that matches two TransactionId text nodes fails with "returns
            // [2] nodes" rather than choosing one of them.
            throw new Exception("Ambiguous xPath expression ["+theVar.XsltPath+"] returns ["+nl.getLength()+"] nodes");

         } else {
            resolveVariable(nl.item(0).getNodeValue(), theVar);
         }
      }
   }

   /**
    * Builds one entry for each index whose path parameter is set, and gaps are allowed: p1 and p3
    * alone give two entries. theResolve chooses between the resolving and raw parameter getters;
    * getDescription uses the raw form.
    */
   private List<xmlVariable> getVarList(boolean theResolve) throws Exception {
      List<xmlVariable> rc = new ArrayList<xmlVariable>();
      for (int i = 1; i <= NO_PARAMS; i++) {
         if (hasParam(PARAM_PATH + i)) {
            xmlVariable xml_var = new xmlVariable();
            xml_var.Name = theResolve ? getParam(PARAM_VARIABLE + i) : getParamRaw(PARAM_VARIABLE + i);
            xml_var.XsltPath = theResolve ? getParam(PARAM_PATH + i) : getParamRaw(PARAM_PATH + i);
            xml_var.CheckExists = hasParam(PARAM_EXISTS + i);
            xml_var.DateFormat = theResolve ? getParam(PARAM_DATEFMT + i, null) : getParamRaw(PARAM_DATEFMT + i, null);
            xml_var.DefaultValue = theResolve ? getParam(PARAM_DEFAULT + i, null) : getParamRaw(PARAM_DEFAULT + i, null);
            rc.add(xml_var);
         }
      }
      return rc;
   }

   @Override
   protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
      List<fsFileInfo> rc = new ArrayList<fsFileInfo>();
      // A fresh list is built on every call, so the default-value rewrite at the loop below never
      // leaks into the next file.
      List<xmlVariable> xml_variables = getVarList(true);
      boolean log_warning = hasParam(PARAM_WARNING);

      // Load the source file as an XML Document
      String input_path = theWorkingDirectory + "/" + theFile.getFilename();
      Document doc = null;
      // On failure doc stays null and processing continues. The warning flag changes only the log
      // level, not the outcome.
      try {
         doc = loadFile(input_path);
      } catch (Exception e) {
         if (log_warning) {
            Util_Logger.warning(logger, e, "Error parsing XML file ["+theFile.getFilename()+"]: "+e.getMessage());
         } else {
            Util_Logger.error(logger, e, "Error parsing XML file ["+theFile.getFilename()+"]: "+e.getMessage());
         }
      }

      // Evaluate each of the variables in turn and assign the results to the calling fileInfo object
      for (xmlVariable xml_var : xml_variables) {
         // Tokens in the default are resolved against this file before evaluation, so a default
         // can draw on file attributes.
         if (!Util.isBlank(xml_var.DefaultValue)) {
            xml_var.DefaultValue = ConfigTokenResolver.process(xml_var.DefaultValue, theFile);
         }
         // A missing required variable throws here and the remaining variables are not evaluated.
         // Parameters already added to theFile stay on it.
         evaluateVariable(doc, xml_var);
         // DefaultValue may be set to NULL
         // Setting the eventParameter to NULL doesn't serve any purpose so dont add the eventParameter
         if(xml_var.Value != null) {
            theFile.addEventParameter(xml_var.Name, xml_var.Value);
         }
      }

      // Always return the source
      rc.add(theFile);
      return rc;
   }

   @Override
   public String getDescription() {
      StringBuilder rc = new StringBuilder();
      try {
         List<xmlVariable> xml_variables = getVarList(false);
         // The heading is plural for two or more variables and singular for zero or one.
         if (xml_variables.size() > 1) {
            rc.append("XML Variables:");
         } else {
            rc.append("XML Variable:");
         }
         rc.append("<ul>");
         for (xmlVariable v : xml_variables) {
            rc.append("<li>");
            rc.append("Set "+v.Name+" to "+v.XsltPath+" (default="+v.DefaultValue+")");
            rc.append("</li>");
         }
         rc.append("</ul>");
         // Shows whether an unparsable file is logged as a warning or as an error.
         rc.append("Schema invalid : " + (hasParam(PARAM_WARNING) ? "WARN" : "ERROR"));
      } catch (Exception e) {
         rc.append("XML Variables: error building description: ");
         rc.append(e.getMessage());
      }
      return rc.toString();
   }

}
