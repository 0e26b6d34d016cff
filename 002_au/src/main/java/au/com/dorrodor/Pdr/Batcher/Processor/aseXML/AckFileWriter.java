/*
 * Writes the reply file for a received aseXML zip, choosing between a full acknowledgement and a
 * bare error event based on the validity flags in aseXMLDocumentInfo. generateAck opens the file
 * and writes the envelope through generateEnvelopeHeader. It then fills the body either through
 * the Header and Acknowledgements writers or through one of the nack writers, and closes the root
 * element itself. Namespace, schema location, B2B file types and the ack transaction group and
 * priority come from BatcherDOMParserFactory for the data source given at construction. Text
 * values taken from the incoming document pass through fixSpecialCodes before they are written.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileWriter;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the class for generating acknowledgement xml based on file validation
 *
 */
public class AckFileWriter {
    
    private static Logger logger = LoggerFactory.getLogger(AckFileWriter.class);
    
    private String itsDataSource = null;

	public AckFileWriter(String theDataSource) {
	    itsDataSource = theDataSource;
	}
	
	/**
	 * Returns the new message ID for a header-valid file. It returns null for an error event,
	 * where no ID is created, and for any failure, which is logged rather than thrown.
	 */
	public String generateAck(String theAckFile, aseXMLDocumentInfo theDocumentInfo) throws ApplicationException {
	    String result = null;
		
		File file = new File(theAckFile);	
		try {
			// An existing file is kept here and is then truncated by the FileWriter below, which
			// is opened without append.
			if (!file.exists()) {
				if (!file.createNewFile()) {
				    throw new Exception("Creation of ack file failed " + theAckFile);
				}
			}
			
			// Ack transaction group and priority
			String transactionGroup = Util.isBlank(BatcherDOMParserFactory.getInstance().getAckTransactionGroup(itsDataSource), theDocumentInfo.getTransGroup());	
			String transactionPriority = Util.isBlank(BatcherDOMParserFactory.getInstance().getAckTransactionPriority(itsDataSource), theDocumentInfo.getPriority());
			

			// msgId stays null unless the header is valid; nackReasonString is set only by the
			// nack branches and is used in the warning log.
			String msgId = null;
			boolean isPositiveAck= false;
			String nackReasonString = null;
			// try-with-resources closes the writer even when a write fails, before the outer catch
			// logs the error.
			try(FileWriter writer = new FileWriter(file.getAbsolutePath(), false)) {
				
				
	            // The checks run in a fixed order. A valid header gives an aseXML acknowledgement
	            // even when the schema failed, in which case the acknowledgement carries Reject.
	            // Otherwise a zip failure is reported before a schema failure, and a header fault
	            // is reported only when both the zip and the schema are valid.
	            if (theDocumentInfo.isHeaderValid()) { //header is valid
	                
	            	OffsetDateTime currOffsetDateTime = TimeManager.getCurrOffsetDateTime();
	            	// The message ID is BH- followed by the current time to hundredths of a
	            	// second, since the two S letters give two fraction digits. The same instant
	            	// is reused for MessageDate, so both values agree.
	            	msgId = "BH-" + currOffsetDateTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSS"));
	            	String currentDateStr = currOffsetDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));//"2004-07-12T00:00:00+09:30";
	            				            	
	            	generateEnvelopeHeader("aseXML", writer, transactionGroup, theDocumentInfo.getSchemaVersion());
					//generate the Header element
					generateHeaderElement(writer, theDocumentInfo, transactionGroup, transactionPriority, msgId, currentDateStr) ;
					//generate the Acknowledgements element
					generateAckElement(writer, theDocumentInfo, msgId, currentDateStr);
					
					writer.write("</ase:aseXML>\n");
					// A header-valid file is logged as positive here even when its
					// MessageAcknowledgement says Reject.
					isPositiveAck = true;
	            } else if (!theDocumentInfo.isZipValid()) {// ZIP is invalid
	                generateEnvelopeHeader("Event", writer, transactionGroup, theDocumentInfo.getSchemaVersion());
	                nackReasonString = generateNackZip(writer);
	                writer.write("</ase:Event>\n");
	            } else if (!theDocumentInfo.isSchemaValid()) {// schema is invalid
	                generateEnvelopeHeader("Event", writer, transactionGroup, theDocumentInfo.getSchemaVersion());
	                nackReasonString = generateNackSchema(writer, theDocumentInfo);
	                writer.write("</ase:Event>\n"); 
	            } else {//header is invalid
	                generateEnvelopeHeader("Event", writer, transactionGroup, theDocumentInfo.getSchemaVersion());
	                nackReasonString = generateNackHeader(writer);
	                writer.write("</ase:Event>\n");
	            }
				
				writer.flush();
			}
			
			// Builds the name shown in the log by substituting .zip for .ack in the ack file name.
			String nackFileName = file.getName().replaceAll(".ack", ".zip");
			if (isPositiveAck) {
			    Util_Logger.info(logger, "Generated positive acknowledgment to file [%s]", nackFileName);
			} else {
			    Util_Logger.warning(logger, "Generated negative acknowledgment to file [%s], reason [%s]", nackFileName, nackReasonString);
			}
			
			
			result = msgId;
		} catch (Exception e) {
		    Util_Logger.error(logger, e, "Fail to generate Ack [" + theAckFile + "] : " + e.getMessage());
		}
		
		return result;
	}
	
    /**
     * Writes the XML declaration and the opening root element ase:theDecoration, with the
     * namespace and schema location from the factory. When the transaction group, upper-cased, is
     * a listed B2B file type and the zip schema version is non-empty, the version is taken as the
     * third colon-separated part of the configured namespace and replaced with the zip's version
     * in both strings. For example, namespace a:b:r1 with zip version r2 becomes a:b:r2.
     */
    private void generateEnvelopeHeader(String theDecoration, FileWriter theWriter, String zipTG, String zipVersion) throws Exception {
        String messageInstance = BatcherDOMParserFactory.getInstance().getAckSchemaNamespace(itsDataSource);
        String messageSchemaLocation = BatcherDOMParserFactory.getInstance().getAckSchemaLocation(itsDataSource);
        
        List b2bFileTypesList = BatcherDOMParserFactory.getInstance().getB2BFileTypes(itsDataSource);
        
        // For B2B file types, take the schema version for namespace and location from the zip file
        if ( (!b2bFileTypesList.isEmpty()) && 
                (zipTG != null && zipTG.length() >0) && b2bFileTypesList.contains(zipTG.toUpperCase()) &&
                (zipVersion != null && zipVersion.length() >0)) {   
            String version = messageInstance.split(":")[2];
            // replaceFirst changes only the first match in the namespace, while replaceAll changes
            // every match in the location; both treat version as a regular expression.
            messageInstance = messageInstance.replaceFirst(version, zipVersion);
            messageSchemaLocation = messageSchemaLocation.replaceAll(version,zipVersion);    
        }
        
        String start = "<ase:" + theDecoration + " xmlns:ase=\"" + escapeValue(messageInstance) + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + escapeValue(messageInstance) + " " +  escapeValue(messageSchemaLocation) + "\">\n";

        theWriter.write("<?xml version=\"1.0\" ?>\n");
        theWriter.write(start);
    }
	
    /**
     * From and To are swapped relative to the incoming message, so the ack travels from the
     * original receiver back to the original sender. Priority, SecurityContext and Market are
     * written only when they are not blank.
     */
    private void generateHeaderElement(FileWriter theWriter, aseXMLDocumentInfo theDocumentInfo, String theTransactionGroup, String theTransactionPriority, String msgId, String currentDateStr) throws Exception {
        // write header
        theWriter.write("   <Header>\n");
        //write From element
        theWriter.write("      <From" + generateDescription(theDocumentInfo.getToDesc()) + ">" + escapeValue(theDocumentInfo.getToName()) + "</From>\n");
        //write To element
        theWriter.write("      <To" + generateDescription(theDocumentInfo.getFromDesc()) + ">" + escapeValue(theDocumentInfo.getFromName()) + "</To>\n");
        //write MessageID element
        theWriter.write("      <MessageID>" + msgId + "</MessageID>\n");
        //write MessageDate element
        theWriter.write("      <MessageDate>" + currentDateStr + "</MessageDate>\n");
        //write TransactionGroup element
        theWriter.write("      <TransactionGroup>" + escapeValue(theTransactionGroup) + "</TransactionGroup>\n");
        //write Priority element
        if (!Util.isBlank(theTransactionPriority)) {
        	theWriter.write("      <Priority>" + escapeValue(theTransactionPriority) + "</Priority>\n");
        }
        //write SecurityContext element
        if (!Util.isBlank(theDocumentInfo.getSecurityContext())) {
            theWriter.write("      <SecurityContext>" + escapeValue(theDocumentInfo.getSecurityContext()) + "</SecurityContext>\n");
        }
        //write Market element
        if (!Util.isBlank(theDocumentInfo.getMarket())) {
        	theWriter.write("      <Market>" + escapeValue(theDocumentInfo.getMarket()) + "</Market>\n");
        }
        // write the end element
        theWriter.write("   </Header>\n");
    }
	
    /**
     * Returns an empty string for an empty description, so no attribute is written; otherwise
     * returns a description attribute with escaped text and a leading space.
     */
    private String generateDescription(String optionalString) {
        String eleString = "";
        if (!optionalString.isEmpty()) {
            eleString = " description=\"" + fixSpecialCodes(optionalString) + "\"";
        }
        return eleString;
    }

    /**
     * Writes one MessageAcknowledgement that echoes the incoming message ID and uses the new
     * message ID as receiptID. When the schema failed, its status is Reject and it holds a Fatal
     * Event with code 2 and the validation error text.
     */
    private void generateAckElement(FileWriter theWriter, aseXMLDocumentInfo theDocumentInfo, String msgId, String currentDateStr) throws Exception {
        // write the header of Acknowledgements elements
        theWriter.write("   <Acknowledgements>\n");
        if (theDocumentInfo.isSchemaValid()) { //schema is valid
            //write MessageAcknowledgement element
            theWriter.write("      <MessageAcknowledgement initiatingMessageID=\"" + escapeValue(theDocumentInfo.getMsgId()) + "\" receiptDate=\"" + currentDateStr + "\" receiptID=\"" + msgId + "\" status=\"Accept\">\n"); 
        } else { //schema is invalid
            //write MessageAcknowledgement element
            theWriter.write("      <MessageAcknowledgement initiatingMessageID=\"" + escapeValue(theDocumentInfo.getMsgId()) + "\" receiptDate=\"" + currentDateStr + "\" receiptID=\"" + msgId + "\" status=\"Reject\">\n"); 
            //write schema error
            theWriter.write("         <Event class=\"Message\" severity=\"Fatal\">\n");
            theWriter.write("            <Code description=\"Schema validation failure\">2</Code>\n");
            theWriter.write("            <Explanation>" + fixSpecialCodes(theDocumentInfo.getErrorMessage()) + "</Explanation>\n");
            theWriter.write("         </Event>\n");
        }
        theWriter.write("      </MessageAcknowledgement>\n");
        //write the end elements
        theWriter.write("   </Acknowledgements>\n");
    }

    /**
     * The nack writers place Code and Explanation directly inside the ase:Event root and return
     * the reason text for the log; the codes are 2 for schema, 7 for header and 5 for zip.
     */
    private String generateNackSchema(FileWriter theWriter, aseXMLDocumentInfo theDocumentInfo) throws Exception{    
        String reason = "Schema validation failure";
        theWriter.write("            <Code description=\"" + reason + "\">2</Code>\n");
        theWriter.write("            <Explanation>" + fixSpecialCodes(theDocumentInfo.getErrorMessage()) + "</Explanation>\n");
        return reason;
    }
    
    private String generateNackHeader(FileWriter theWriter) throws Exception {
        String reason = "Header Incorrect";
        theWriter.write("            <Code description=\"" + reason + "\">7</Code>\n");
        theWriter.write("            <Explanation>" + reason + "</Explanation>\n");
        return reason;
    }
    
    private String generateNackZip(FileWriter theWriter) throws Exception {
        String reason = "Invalid zip file";
        theWriter.write("            <Code description=\"Uncompression failure\">5</Code>\n");
        theWriter.write("            <Explanation>" + reason + "</Explanation>\n");
        return reason;
    }
	
	/**
	 * Replaces every inputChar with '&' followed by outputCode, copying all other characters
	 * unchanged. For example, with '<' and "lt;", "a<b" becomes "a&lt;b".
	 */
	private String replaceAllCodes(String inputMsg, char inputChar, String outputCode) {
		StringBuffer msgSB = new StringBuffer(inputMsg);
		
		StringBuffer resultSB = new StringBuffer();
		int currentIndex = 0;
		// currentIndex always equals the length of resultSB, so each insert appends to the end of
		// the result.
		for (int i = 0 ; i < msgSB.length() ; i ++) {
			if (msgSB.charAt(i) == inputChar) {
				resultSB.insert(currentIndex, '&');
				resultSB.insert(currentIndex + 1, outputCode);
				currentIndex = currentIndex + outputCode.length() + 1;
			} else {
				resultSB.insert(currentIndex, msgSB.charAt(i));
				currentIndex++;
			}
		}
		
		return resultSB.toString();
	}
	
	/**
	 * Passes null through instead of escaping it.
	 */
	private String escapeValue(String value) {
		return value == null ? null : fixSpecialCodes(value);
	}
	
	/**
	 * Escapes the five XML special characters in turn; for example a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	private String fixSpecialCodes(String inputMsg) {
		String msg = inputMsg;
		// '&' must be escaped first. Otherwise the ampersands added by the later replacements
		// would be escaped again, for example turning &lt; into &amp;lt;.
		msg = replaceAllCodes(msg, '&', "amp;");
		msg = replaceAllCodes(msg, '\'', "apos;");
		msg = replaceAllCodes(msg, '\"', "quot;");
		msg = replaceAllCodes(msg, '>', "gt;");
		msg = replaceAllCodes(msg, '<', "lt;");
		
		return msg;
	}
	
	/**
	 * Prints a sample string before and after fixSpecialCodes so the escaping can be checked by
	 * eye.
	 */
	public static void main (String args[]) {
		String test = "&This < > is the ''mes>sage\" & ok?";
		AckFileWriter aAckFileWriter = new AckFileWriter("test");
		String after = aAckFileWriter.fixSpecialCodes(test);
		System.out.println(test);
		System.out.println(after);
	}
}
