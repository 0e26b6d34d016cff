/*
 * Mapped by XStream from a "translation" element, pairing a filename include mask with the
 * translation steps for matching files.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dranedex.Pdr.Batcher.Translation.pdrFileTranslationInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

@XStreamAlias("translation")
public class pdrBatcherHandlerConfigTranslator {

	// filename to match
	public String IncludeFileMask;
	
	// translation specification for filename.
	public List<pdrFileTranslationInt> TranslationSpec;

}
