/*
 * IzPack panel action that copies values read from an XML file into installer variables.
 * initialize must run first. It takes the file path from the config_file_backup property (matched
 * ignoring case) and treats every other property as a variable name mapped to a lookup passed to
 * XmlUtilities.getValue. executeAction resolves installer variables in the path, parses the file
 * and sets each variable whose lookup finds a value.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.XML.XmlUtilities;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.core.substitutor.VariableSubstitutorImpl;
import com.izforge.izpack.data.PanelAction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class xmlFileExtractVariable implements PanelAction {

    private String inputFile;
    
    /**
     * Key is the installer variable to set and value is the expression looked up in the XML
     * document.
     */
    private Map<String, String> mergeFields = new HashMap<>();


    @Override
    public void initialize(PanelActionConfiguration configuration) {
        for (Map.Entry<String, String> aConfig : configuration.getProperties().entrySet()) {
            if (aConfig.getKey().equalsIgnoreCase("config_file_backup")) {
                inputFile = aConfig.getValue();
            } else {
                mergeFields.put(aConfig.getKey(), aConfig.getValue());
            }
        }
    }

    @Override
    public void executeAction(InstallData installData, AbstractUIHandler handler) {
        try {
            /* Use variable replacement */
            VariableSubstitutorImpl substitutor = new VariableSubstitutorImpl(installData.getVariables());
            // Substitution happens at execution time, so the path can depend on variables set by
            // earlier panels.
            String inputSubstFile = substitutor.substitute(inputFile);                        
            
            File file = new File(inputSubstFile);

            // A missing file is skipped silently, which leaves every variable unchanged rather
            // than reporting an error.
            if (file.exists()) {
                Document aDoc = XmlUtilities.createDocument(file);
                if (aDoc != null) {
                    for (Map.Entry<String, String> aMergeField : mergeFields.entrySet()) {
                        String aKey = aMergeField.getKey();
                        String aValue = aMergeField.getValue();
                        String aNewVal = XmlUtilities.getValue(aDoc, aValue);
                        // A null lookup keeps any existing value of that variable.
                        if (aNewVal != null) {
                            installData.setVariable(aKey, aNewVal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The message shows the path as configured, before variable substitution.
            handler.emitError("Config Error", "Error restoring previous configuration from " +  inputFile 
                + ": " + e.getMessage());
        }
    }

}
