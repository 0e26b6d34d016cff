package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* This class implements file translation utilities.
* File translation 'translates' a file by modifying the file itself, or  creating others.
* The original file is usually deleted after translation in these cases.
* File translation can be used to filter input files, by processing
* them in ways that change them in any way, or create others.
*/
public class pdrFileTranslationUtil
{
    /** The class specific logger */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationUtil.class);
    
    /**
    * This method resolves the specified translator configuration into an ordered list of file
    * translators. The method accepts a configuration string, and the data source ID, and
    * returns a list of translators ready to process files.
    * Translators are separated by '|' (outside of quotes), and each consists of the translator
    * ID followed by its parameters.
    *
    * @param theTranslatorConfig the input configuration string
    * @param theDataSourceId the implicit data source ID (will be added to each translator)
    * @return the list of translators created for the configuration
    * @exception Exception if there is a problem creating the translators for the specified configuration
    */
    public static List<pdrFileTranslationInt> resolveConfig(String theTranslatorConfig, String theDataSourceId)
        throws java.lang.Exception
    {
        // Create each translator as defined in the configuration
        List<pdrFileTranslationInt> list = new ArrayList<>();
            
        // A blank configuration yields an empty list, so transformSourceFile returns the input
        // file unchanged.
        if(!Util.isBlank(theTranslatorConfig))
        {
            Util_Logger.debug(logger, "Detected translator configuration: " + theTranslatorConfig);
            // The lookahead splits on '|' only where an even number of quotes follows, so a '|'
            // inside quotes stays in its parameter. The -1 limit keeps empty trailing entries,
            // which the blank check below skips.
            String[] tranConf = theTranslatorConfig.split("\\|(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)",-1);
                
            if(tranConf != null)
            {
                for(String t:tranConf)
                {
                    if(!Util.isBlank(t))
                    {
                        try
                        {
                            t = t.trim();
                            Util_Logger.debug(logger, "Detected translation action: " + t);
                            // The first space separates the translator ID from its parameters; an
                            // action without a space has no parameters and passes null to
                            // getColumns.
                            int ix = t.indexOf(" ");
                            String tctl = t;
                            String tcod = null;
                            if(ix > 0)
                            {
                                tctl = t.substring(0,ix);
                                tcod = t.substring(ix + 1);
                            }       
                            Util_Logger.debug(logger, "Detected translator ID: " + tctl);
                                
                            // Create the translator
                            pdrFileTranslationInt tr = pdrFileTranslationFactory.getInstance().getTranslator(tctl);  
                            // Add the parameters                
                            tr.parseParams(Util.getColumns(tcod, ' '));
                            // Set the data source id
                            tr.setDataSourceId(theDataSourceId);
                            // Add the translator to the set
                            list.add(tr);
                        }
                        catch(Exception e)
                        {
                            // Any single bad action fails the whole configuration rather than
                            // producing a partial list.
                            throw new Exception("Error instantiating file translator handler class: " + e.getMessage(),e);
                        }
                    }
                }
            }
        }
        return list;
    }
    
    /**
    * This method controls the transformation of the file using the specified translator. It
    * involves calling each translator in sequence, passing the resulting file names
    * to the next translator in the chain, until all translators have done their job.
    * Errors are logged, and the files resulting from the last completed translator are returned.
    *
    * @param theFile the file to trasform
    * @param theFileTranslator the translator object
    * @param theHoldingDir is the directory where the file is to be holding. It will be passed to the translator, which should expect and use it.
    * @param theThreadId the thread id to which the translator is restricted
    * @return the fsFileInfo list after all translations performed, or empty if the file has been removed
    */
    public static List<fsFileInfo> transformSourceFile(fsFileInfo theFile, pdrBatcherHandlerConfigTranslator theFileTranslator, String theHoldingDir, int theThreadId)
         throws ApplicationException
    {
        // Create the intermediate list
        List<fsFileInfo> i_list = new ArrayList<>();
        // Add the input file to the input list
        i_list.add(theFile);
        
        try
        {
            // Execute the file translator
            if(theFileTranslator != null)
            {
                // Execute each translator in the sequence. 
                // The translator will just pass the file up the chain
                // if it can't work with it.
                for(pdrFileTranslationInt fileTran:theFileTranslator.TranslationSpec)
                {        
                    // Each translator sees the combined output of the previous one, so an unzip
                    // can fan out into several files for later steps.
                    List<fsFileInfo> o_list = new ArrayList<>();
                    // The i_list contains the files, either the original, or a translation of it 
                    for(fsFileInfo fi:i_list)
                    {
                        // Files this translator does not accept go through the default translator
                        // so they stay in the list.
                        if(fileTran.acceptFile(fi))
                        {
                            // Execute the translator to transform the file
                            o_list.addAll(fileTran.translateFile(fi, theHoldingDir, theThreadId));
                        }
                        else
                        {
                            // Pass the input file (which is some form of translation) 
                            // to the 'default' handler
                            o_list.addAll(pdrFileTranslationFactory.getInstance().getTranslatorDefault().translateFile(fi, theHoldingDir, theThreadId));
                        }
                    }
                    // The new file specs are in the output list. Allow the
                    // next translator to transform the new list
                    i_list = o_list;
                }
            }
        }
        catch(Exception e)
        {
            // An exception from any translator leaves i_list as the output of the last completed
            // translator, not a partial step.
            Util_Logger.error(logger, "Detected file transform error: " + e.getMessage() + " in thread " + theThreadId,e);
        }

        // Send back the set of output files
        return i_list;
    }
}
