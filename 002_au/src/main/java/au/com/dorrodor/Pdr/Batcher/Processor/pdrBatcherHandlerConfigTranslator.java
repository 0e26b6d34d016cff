package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Pdr.Batcher.Translation.pdrFileTranslationInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * pdrBatcherHandlerConfigTranslator This class is an XML compliant POJO capable of containing Translator data for File Name and Data files.
 * 
 * 
 */
@XStreamAlias("translation")
public class pdrBatcherHandlerConfigTranslator {

    /**
     * A mask that selects which files this translator set applies to.
     */
    public String                         IncludeFileMask;
    /**
     * A mask that selects which directories this translator set applies to.
     */
    public String                         IncludeDirectoryMask;
    /**
     * Translations applied in list order to matching files.
     */
    public List<pdrFileTranslationInt>           TranslationSpec;

    /**
     * 
     * Generic Constructor.
     */
    public pdrBatcherHandlerConfigTranslator() {

    }

}
