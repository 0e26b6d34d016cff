package au.com.dranedex.Pdr.Batcher.Translation;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single registry that maps each upper-cased translator ID to one prototype instance. Each
 * prototype is used only for its ID and its class.
 */
public class pdrFileTranslationFactory {
    private static Logger  logger = LoggerFactory.getLogger(pdrFileTranslationFactory.class);

    /**
     * The map is filled only in the constructor and is never synchronized. Calling
     * registorTranslator after startup from several threads is not safe.
     */
    private Map<String, pdrFileTranslationInt>  itsSources = new HashMap<String, pdrFileTranslationInt>();


    /*********************************************************************************************
     * A private constructor as the source is a singleton.
     ********************************************************************************************/
    private pdrFileTranslationFactory() {
        super();
        
        // Each registration builds an instance and runs its constructor, so its options get
        // registered. A translator that shares an ID with an earlier one replaces it.
        registorTranslator(new pdrFileTranslationNone());
        registorTranslator(new pdrFileTranslationZip());
        registorTranslator(new pdrFileTranslationUnzip());
        registorTranslator(new pdrFileTranslationFileRename());
        registorTranslator(new pdrFileTranslationStringReplace());
        registorTranslator(new pdrFileTranslationTail());
        registorTranslator(new pdrFileTranslationInsert());
        registorTranslator(new pdrFileTranslationFilter());
        registorTranslator(new pdrFileTranslationNEMCSVtoJSON());
        registorTranslator(new pdrFileTranslationOSCommand());
        registorTranslator(new pdrFileTranslationOSScript());
        registorTranslator(new pdrFileTranslationASEXMLtoCSV());
        registorTranslator(new pdrFileTranslationJSONTransform());
        registorTranslator(new pdrFileTranslationCSVtoJSON());
        registorTranslator(new pdrFileTranslationJSONtoNEMCSV());
        registorTranslator(new pdrFileTranslationXSLT());
        registorTranslator(new pdrFileTranslationJSONSplit());
        registorTranslator(new pdrFileTranslationJSONVariable());
        registorTranslator(new pdrFileTranslationNEMCSVtoXML());
        registorTranslator(new pdrFileTranslationNEMCSVtoINT());
    }

    
    /*********************************************************************************************
     * This static inner class is designed to hold the singleton instance of the source and only
     * be loaded the first time the source is referenced. This allows class loading to be
     * inlined, without having to worry about synchronization.
     ********************************************************************************************/
    private static class SingletonHolder {
        /**
         * The JVM initialises this holder only on the first call to getInstance, and it does so
         * only once and safely across threads.
         */
        private static pdrFileTranslationFactory instance = new pdrFileTranslationFactory();
    }


    /*********************************************************************************************
     * Get the singleton instance of the factory.
     *
     * @return The singleton instance.
     ********************************************************************************************/
    public static pdrFileTranslationFactory getInstance() {
        return SingletonHolder.instance;
    }

    
    /*********************************************************************************************
     * Register a known translator
     * 
     * @param theTranslator The translator to register.
     *********************************************************************************************/
    public void registorTranslator(pdrFileTranslationInt theTranslator) {
    	// Keys are stored in upper case so that lookup ignores case. A null ID throws here.
    	this.itsSources.put(theTranslator.getId().toUpperCase(), theTranslator);
    }

    
    /*********************************************************************************************
     * Return a new instance of a file translator.
     *
     * @param theId
     *            The ID of the required translator (case insensitive), for example
     *            RENAME, FILTER, INSERT or CSV_TO_JSON.
     * @return A handle to the translator.
     ********************************************************************************************/
    public pdrFileTranslationInt getTranslator(String theId) throws Exception {
        // A null theId throws NullPointerException here, not the exception below.
        pdrFileTranslationInt wReturn = this.itsSources.get(theId.toUpperCase());
        if (wReturn == null) {
            throw new Exception("Invalid file translator ID " + theId);
        }
        // Each call returns a new instance through the no-argument constructor, so the parsed
        // parameters of one caller are never shared. Every translator class needs a public
        // no-argument constructor.
        return wReturn.getClass().getDeclaredConstructor().newInstance();
    }

    
    /*********************************************************************************************
     * Return the default translator for a source.
     *
     * @return  A handle to the default translator which carries out no translation.
     ********************************************************************************************/
    public pdrFileTranslationInt getTranslatorDefault() {
        // A new instance is returned on every call, not the registered one.
        return new pdrFileTranslationNone();
    }
}
