package au.com.dorrodor.Common.XML;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEvent;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEventTypeEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleSeverityEnum;

import org.slf4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Xml Error Handler class used by object to update logging.
 */
public class XmlErrorHandler implements ErrorHandler {

    /**
     * Local reference to the logger 
     */
    private Logger logger;
    
    /**
     * Optional local reference to the validation result
     */
    private ValidationModuleResult validationResult;

    /**
     * Error Handler constructor
     * 
     * @param theLogger - the logger to write to
     */
    public XmlErrorHandler(Logger theLogger) {
        // Set off the passed object
        logger = theLogger;
    }
    
    /**
     * Error Handler constructor
     * 
     * @param theLogger - the logger to write to
     * @param theResult - the validation result to update
     */
    public XmlErrorHandler(Logger theLogger, ValidationModuleResult theResult) {
        // Set off the passed object
        logger = theLogger;
        // May be null; warning() checks for this, while error() and fatalError() rely on the catch
        // around addEvent.
        validationResult = theResult;
    }


    /**
     * Method to handle a warning event
     * 
     * @param exception - the exception message
     */
    public void warning(SAXParseException exception) throws SAXException {
        // Write the warning message            
        Util_Logger.warning(logger, exception, "Detected issue parsing XML: %s", exception.getMessage());
        // Warnings are logged and recorded but never thrown, so parsing continues.
        if (validationResult != null) {
            // Any failure while recording the event is swallowed so the warning is not turned into
            // an error.
            try{
                validationResult.addEvent(new ValidationModuleEvent("XML_SCHEMA", "XML_INVALID", ValidationModuleSeverityEnum.WARNING, ValidationModuleEventTypeEnum.SCHEMA,exception.getMessage())); 
            } catch(Exception e){
                // Do nothing
            } 
        }
    }

    /**
     * Method to raise an error event
     * 
     * @param exception - the exception message
     */
    public void error(SAXParseException exception) throws SAXException {
        // Write the error message            
        Util_Logger.errorNoRaise(logger, exception, "Detected issue parsing XML: %s", exception.getMessage());
        // A null result raises NullPointerException here, which is caught and ignored, so the
        // event is simply not recorded.
        try{
            validationResult.addEvent(new ValidationModuleEvent("XML_SCHEMA", "XML_INVALID", ValidationModuleSeverityEnum.ERROR, ValidationModuleEventTypeEnum.SCHEMA,exception.getMessage())); 
        } catch(Exception e){
            // Do nothing
        }
        // Rethrowing makes recoverable errors abort parsing or validation, just as fatal ones do.
        throw exception;
    }

    /**
     * Method to raise a fatal error event
     * 
     * @param exception - the exception message
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        // Write the fatal message            
        Util_Logger.errorNoRaise(logger, exception, "Detected issue parsing XML: %s", exception.getMessage());
        // A null result is handled the same way as in error().
        try{
            validationResult.addEvent(new ValidationModuleEvent("XML_SCHEMA", "XML_INVALID", ValidationModuleSeverityEnum.ERROR, ValidationModuleEventTypeEnum.SCHEMA,exception.getMessage())); 
        } catch(Exception e){
            // Do nothing
        }
        // Callers such as validateSchema catch this and return false.
        throw exception;
    }

}
