package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * <p>Translates XML files using an XSLT file</p>
 * <p>Calling this translation will use the following parameters</p>
 * <ul>
 * <li>transform = The filename of the XSLT to perform the translation</li>
 * <li>extension = The extension to append to the resulting filename. This is optional, if missing the original filename is kept. NOTE: You may want to set the extension to .xml if your XSLT outputs XML, or the next translation may skip it</li>
 * </ul>
 */
public class pdrFileTranslationXSLT extends pdrFileTranslationBase implements pdrFileTranslationInt {
    /**
     * Logging
     */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationXSLT.class);
    private static final String PARAM_TRANSFORM = "transform";
    private static final String PARAM_EXTENSION = "extension";

    public pdrFileTranslationXSLT() {
        super("XSLT");
        super.registerParam("t", PARAM_TRANSFORM, true,"The XSLT transform filename");
        super.registerParam("e", PARAM_EXTENSION, false, "The extension to apply to the output filename");
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile) {
        // The match is case-insensitive, so ".xml", ".XML" and ".Xml" are all accepted. Output
        // given a different extension will not be picked up here again.
        return theFile.getFilename().toUpperCase().endsWith(".XML");
    }

    @Override
    public boolean getChangesPayload() {
        return true;
    }

    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
        List<fsFileInfo> results = new ArrayList<>();

        String transformFilename = this.getParam(PARAM_TRANSFORM);
        String extension = this.getParam(PARAM_EXTENSION);

        // Paths are joined with "/", so theWorkingDirectory should not end with a separator. The
        // temp file sits beside the input and is renamed into place afterwards.
        String inputFile = theWorkingDirectory + "/" + theFile.getFilename();
        String tmpFilename = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
        String newPath;

        // Issue the translate
        try(BufferedWriter writer = Files.newBufferedWriter(Paths.get(tmpFilename))) {
            // A new Transformer is compiled from the XSLT file for every input file, so edits to
            // the transform apply to the next file processed.
            Transformer transformer = XmlUtilities.getTransformerFactory().newTransformer(new StreamSource(transformFilename));
            SAXParserFactory factory = XmlUtilities.getSAXParserFactoryFactory();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // The input is read through a SAX reader from the shared XmlUtilities factory, so that
            // factory's parser settings apply to the source document.
            transformer.transform(new SAXSource(reader, new InputSource(inputFile)), new StreamResult(writer));
            writer.flush();
            writer.close();
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error processing XSLT translation: " + e.getMessage());
        }

        // Now we need to rename the file to its new name
        if (Util.isBlank(extension)) {
            newPath = inputFile;
            FileUtilities.renameFile(tmpFilename, newPath);
        } else {
            // The extension is added after a dot, so it should be given without one. For example,
            // extension "csv" gives getName() + ".csv".
            String newFilename = theFile.getName() + "." + extension;
            newPath = theWorkingDirectory + "/" + newFilename;
            FileUtilities.renameFile(tmpFilename, newPath);

            // Now delete the input file, unless the output took its name
            if (!newPath.equals(inputFile)) {
                FileUtilities.deleteFile(theFile);
            }
        }

        // We are good, return the list
        fsFileInfo newInfo = new fsFileInfo(theFile);
        newInfo.setFileParameters(new File(newPath));
        results.add(newInfo);
        return results;
    }

    @Override
    public String getDescription() {
        StringBuilder str = new StringBuilder();
        str.append("Apply XSLT transform");
        str.append("\n");
        str.append("Transform file   : " + this.getParamRaw(PARAM_TRANSFORM));
        str.append("\n");
        str.append("Output Extension : " + this.getParamRaw(PARAM_EXTENSION));
        return(str.toString());
    }
}
