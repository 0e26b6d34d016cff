package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
* This class implements an XSLT translator that transforms XML input files.
* It applies the XLST transformation defined in the specified XSLT file to the
* input file. The file extention is either unchanged, or amended suitable.
*/
public class pdrFileTranslationXSLT extends pdrFileTranslationBase
     implements pdrFileTranslationInt
{
    /** The class logger */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationXSLT.class);
    
    // The known parameters
    private static final String PARAM_TRANSFORM = "transform";
    /**
     * Without an extension the output overwrites the source and keeps its name.
     */
    private static final String PARAM_EXTENSION = "extension";
    
    /**
    * Default constructor.
    *
    * Constructs this instance setting the XSLT specific short name and parameters
    */
    public pdrFileTranslationXSLT()
    {
        super("XSLT");
        // Specify the parameter specifications
        super.registerParam("t", PARAM_TRANSFORM, true, "The XSLT transform filename");
        super.registerParam("e", PARAM_EXTENSION, false, "The extension to apply to the output filename");
    }

    /**
     * Method to indicate whether this translator instance will transform the specified file, or whether it should be passed through to another translator.
     * Any files with an XML extension are transformed by this translator.
     *
     * @param theFile the file to examine
     */
    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {
        // Only accept XML files
        return theFile.getFilename().toUpperCase().endsWith(".XML");
    }

    /** 
     * This method performs the transformation, writing the output to a temporary
     * file which then replaces the original file, or is renamed with the configured
     * extension.
     *
     * @param theFile the file to translate
     * @param theWorkingDirectory the working directory where the file is, and should be written
     * @param theThreadId the number of the processing thread
     * @return list of translated file(s)
     * @exception Exception if there is a problem opening, reading, or writing files on the system
    */
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId)
        throws java.lang.Exception
    {
        List<fsFileInfo> list = new ArrayList<>();

        String transformFile = super.getParam(PARAM_TRANSFORM);
        String extension = super.getParam(PARAM_EXTENSION);
        
        // Use temporary files
        String src_file = theWorkingDirectory + "/" + theFile.getFilename();
        String tmp_file = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
            
        // Open the destination file for writing
        try(BufferedWriter fos = Files.newBufferedWriter(Paths.get(tmp_file)))
        {
            // Transform
            TransformerFactory tFactory = TransformerFactory.newInstance();
            // The transform file is read anew for every file translated.
            Transformer transformer =
              tFactory.newTransformer(new StreamSource(transformFile));
                    
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Do not resolve external entities or DTDs referenced by the input file
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // These features stop the input document from loading external entities and DTDs.
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser p = spf.newSAXParser();
            XMLReader reader = p.getXMLReader();
            transformer.transform(new SAXSource(reader, new InputSource(src_file)), new StreamResult(fos));
        
            fos.flush();
            // A transform error is only logged, and the tmp file, which may be empty or partial,
            // still replaces or renames over the source.
            fos.close();
        }
        catch(Exception e)
        {
            Util_Logger.error(logger,"Error processing XSLT translation: " + e.getMessage(),e);
        }

        // Overwrite the original file with the contents we generated above,
        // or just rename it.
        String  nFilename;
        String  nFilepath;
        if(Util.isBlank(extension))
        {
            nFilepath = src_file;
            nFilename = theFile.getFilename();
            FileUtilities.renameFile(tmp_file, src_file);
        }
        else
        {
            // The new name is getName plus the extension, so the original extension is dropped;
            // for example a.xml with extension csv gives a.csv.
            nFilename = theFile.getName() + "." + extension;
            nFilepath = theWorkingDirectory + "/" + nFilename;
            FileUtilities.renameFile(tmp_file, nFilepath);    
            // Delete the source file, unless the output took its name
            if(!nFilepath.equals(src_file))
                FileUtilities.deleteFile(theFile);
        }

        // Add a new file into the map
        fsFileInfo fi = new fsFileInfo(theFile);
        // Adjust the directory
        fi.setDirectory(theWorkingDirectory);
        fi.setFilename(nFilename);
        // Adjust the filesize
        fi.setSize(new File(nFilepath).length());
        
        // Add the file to the file list
        list.add(fi);

        return list;
    }      
}
