/*
 * Keeps one registry of translator prototypes keyed by upper-cased ID and hands out a new instance
 * of the matching class on each lookup. The registry is filled once in the private constructor,
 * and the holder class creates that single instance on the first getInstance call, relying on JVM
 * class initialisation for thread safety. Because translators keep parsed options and the current
 * file as instance state, getTranslator returns a fresh object rather than the registered one.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import java.util.HashMap;
import java.util.Map;

public class pdrFileTranslationFactory {

    /**
     * A later registration under the same ID, in any letter case, replaces the earlier entry.
     */
    private Map<String, pdrFileTranslationInt> itsSources = new HashMap<>();

    private pdrFileTranslationFactory () {
    	registorTranslator(new pdrFileTranslationAliasVariable());
        registorTranslator(new pdrFileTranslationASEXMLtoCSV());
        registorTranslator(new pdrFileTranslationCSVtoJSON());
        registorTranslator(new pdrFileTranslationDigitalSignature());
        registorTranslator(new pdrFileTranslationFileRename());
        registorTranslator(new pdrFileTranslationFilter());
        registorTranslator(new pdrFileTranslationInsert());
        registorTranslator(new pdrFileTranslationJSONSplit());
        registorTranslator(new pdrFileTranslationJSONtoNEMCSV());
        registorTranslator(new pdrFileTranslationJSONtoXML());
        registorTranslator(new pdrFileTranslationJSONTransform());
        registorTranslator(new pdrFileTranslationJSONVariable());
        registorTranslator(new pdrFileTranslationNEMCSVtoINT());
        registorTranslator(new pdrFileTranslationNEMCSVtoJSON());
        registorTranslator(new pdrFileTranslationNEMCSVtoXML());
        registorTranslator(new pdrFileTranslationNone());
        registorTranslator(new pdrFileTranslationOSCommand());
        registorTranslator(new pdrFileTranslationOSScript());
        registorTranslator(new pdrFileTranslationStringReplace());
        registorTranslator(new pdrFileTranslationTail());
        registorTranslator(new pdrFileTranslationUnzip());
        registorTranslator(new pdrFileTranslationXMLtoJSON());
        registorTranslator(new pdrFileTranslationXMLVariable());
        registorTranslator(new pdrFileTranslationXSLT());
        registorTranslator(new pdrFileTranslationZip());
        registorTranslator(new pdrFileTranslationAddCSVColumn());
        registorTranslator(new pdrFileTranslationGasCompanyIdFromFilename());
   }

    private static class SingletonHolder {
        private static pdrFileTranslationFactory instance = new pdrFileTranslationFactory();
    }

    public static pdrFileTranslationFactory getInstance() {
        return SingletonHolder.instance;
    }

    public void registorTranslator (pdrFileTranslationInt theTranslator) {
        itsSources.put(theTranslator.getId().toUpperCase(), theTranslator);
    }

    public pdrFileTranslationInt getTranslator (String theId) throws Exception {
        // Lookup is case-insensitive, e.g. 'alias_variable' finds ALIAS_VARIABLE; a null ID fails
        // with a NullPointerException.
        pdrFileTranslationInt result = itsSources.get(theId.toUpperCase());

        if (result == null) {
            throw new Exception ("Invalid file translator ID " + theId);
        }

        // Each registered class needs an accessible no-argument constructor; the new instance has
        // no parameters parsed yet, so parseParams must be called before it is used.
        return result.getClass().getDeclaredConstructor().newInstance();
    }

    /**
     * Bypasses the registry and builds a new pdrFileTranslationNone on every call.
     */
    public pdrFileTranslationInt getTranslatorDefault () {
    	return new pdrFileTranslationNone();
    }
}
