/*
 * Parses one aseXML file into a DOM using the parser that the factory gives for the configured
 * data source, and records whether the parse reported errors. If a document object comes back,
 * even with schema errors, it then copies the root namespace version and the From, To, message,
 * group, priority, security context, acknowledgement and Market values into the supplied
 * aseXMLDocumentInfo. When parsing throws, only the schema flag and error message are written and
 * the header fields keep their earlier values.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class aseXMLDocumentParser
{
    private static Logger logger   = LoggerFactory.getLogger(aseXMLDocumentParser.class);

    /**
     * Key passed to BatcherDOMParserFactory both to choose the parser and to ask whether schema
     * validation is on.
     */
    private String        itsDataSource;

    public aseXMLDocumentParser(String theDataSource)
    {
        itsDataSource = theDataSource;
    }

    /**
     * zfi is filled in place and must not be null; nothing is returned.
     */
    public void parser(String fileName, aseXMLDocumentInfo zfi)
    {
        String schemaVersion = "";

        String fromName      = "";

        String fromDesc      = "";

        String toName        = "";

        String toDesc        = "";

        String msgId         = "";

        String initMsgId     = "";

        String transGroup    = "";

        String priority      = "";

        String securityContext = "";

        String market        = "";

        BatcherDOMParserFactory parserFactory = BatcherDOMParserFactory.getInstance();

        BatcherDOMParser parser = parserFactory.getParser(itsDataSource);

        Document doc = null;

        try
        {
            doc = parser.createDocument(fileName, parserFactory.getValidateSchema(itsDataSource));

            // A blank error message after trimming means the schema is valid; any other text marks
            // it invalid and is copied into zfi.
            if (!(parser.getErrorMessage().trim().length() > 0))
            {
                zfi.setSchemaIsValid(true);
            }
            else
            {
                zfi.setSchemaIsValid(false);
                zfi.setErrorMessage(parser.getErrorMessage());
            }

        }
        catch (Exception e)
        {
            // doc is still null when createDocument throws, so the header extraction below is
            // skipped.
            zfi.setSchemaIsValid(false);
            zfi.setErrorMessage(e.getMessage());
            Util_Logger.warning(logger, e, "Exception occured when parsing " + fileName);
        }

        // Extraction runs whenever a document was built, including when the parser reported schema
        // errors.
        if (doc != null)
        {
            // Parse document for required header info

            String mainElementNamespace = getAttribute(doc, "ase:aseXML", "xmlns:ase");

            if (!Util.isBlank(mainElementNamespace))
            {
                // Example: a namespace "urn:x:r9" splits into three tokens and gives schemaVersion
                // "r9"; "urn:x" has only two tokens and leaves it "".
                String[] tokens = mainElementNamespace.split(":");

                if (tokens.length >= 3)
                    schemaVersion = tokens[2];
            }

            fromName = getElement(doc, "From");

            fromDesc = getAttribute(doc, "From", "description");

            toName = getElement(doc, "To");

            toDesc = getAttribute(doc, "To", "description");

            msgId = getElement(doc, "MessageID");

            transGroup = getElement(doc, "TransactionGroup");

            priority = getElement(doc, "Priority");

            securityContext = getElement(doc, "SecurityContext");

            // Read from an attribute rather than element text, unlike the other header values.
            initMsgId = getAttribute(doc, "MessageAcknowledgement", "initiatingMessageID");

            market = getElement(doc, "Market");

            zfi.setSchemaVersion(schemaVersion);

            zfi.setPriority(priority);

            zfi.setSecurityContext(securityContext);

            zfi.setTransGroup(transGroup);

            zfi.setMsgId(msgId);

            zfi.setInitMsgId(initMsgId);

            zfi.setFromName(fromName);

            zfi.setFromDesc(fromDesc);

            zfi.setToName(toName);

            zfi.setToDesc(toDesc);

            zfi.setMarket(market);

        }

    }

    /**
     * Appends the first child's value from every element with this tag in document order, so two
     * matches "A" and "B" give "AB". Elements with no child add nothing, and when there are no
     * matches the result is "".
     */
    private String getElement(Document doc, String ElementName)
    {
        NodeList nodeList = doc.getElementsByTagName(ElementName);

        String retVal;

        if (nodeList == null)
            return "";

        StringBuffer val = new StringBuffer();

        for (int i = 0, il = nodeList.getLength(); i < il; i++)
        {
            Node node = nodeList.item(i);

            if ((node != null) && (node.getFirstChild() != null))
                val.append(node.getFirstChild().getNodeValue());
        }

        retVal = val.toString();

        return retVal;
    }

    /**
     * Matches attribute names literally by node name, so a prefixed name such as "xmlns:ase" must
     * be given in full. If several elements carry the attribute, the last one in document order
     * wins, and "" is returned when none do.
     */
    private String getAttribute(Document doc, String ElementName, String AttributeName)
    {
        String AttValue = "";

        NodeList nodeList = doc.getElementsByTagName(ElementName);

        if (nodeList == null)
            return AttValue;

        for (int i = 0, il = nodeList.getLength(); i < il; i++)
        {
            Node node = nodeList.item(i);

            Element el = (Element) node;

            NamedNodeMap nnm = el.getAttributes();

            // The getNamedItem check skips elements without the attribute before the inner scan
            // looks for it by name.
            if (nnm.getNamedItem(AttributeName) != null)
            {
                for (int a = 0, al = nnm.getLength(); a < al; a++)
                {
                    Attr attr = (Attr)nnm.item(a);

                    if (attr.getNodeName().equals(AttributeName))
                    {
                        AttValue = attr.getNodeValue();
                    }
                }
            }
        }

        return AttValue;
    }
}
