/*
 * Shows informational text in the console installer and prints the InfoPanel.info message after
 * it. The text comes from the panel's configuration: an inline PanelTextSource or the contents of
 * a PanelFileSource path, each with installer variables substituted. run must store the install
 * data before delegating, because getText reads it.
 */
package au.com.dorrodor.izpack.panels;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.console.AbstractTextConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.util.Console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Displays feedback console panel.
 *
 *
 */
public class XInfoTextConsolePanel extends AbstractTextConsolePanel
{

    private final Resources resources;
    private final String panelId;
    private final String resourcePrefix;
    /**
     * Null until run is called; getText dereferences it.
     */
    private InstallData installData;

    public XInfoTextConsolePanel(PanelView<ConsolePanel> panel, Resources resources)
    {
        this(panel, resources, "XInfoTextPanel");
    }

    /**
     * Constructs a <tt>XInfoTextConsolePanel</tt>
     * 
     * @param panel the panel view
     * @param resources the resources
     * @param resourcePrefix the resource prefix
     */
    public XInfoTextConsolePanel(PanelView<ConsolePanel> panel, Resources resources, String resourcePrefix)
    {
        super(panel);
        this.panelId = panel.getPanelId();
        this.resources = resources;
        this.resourcePrefix = resourcePrefix;
    }

    public boolean run(InstallData installData, Console console)
    {
    	// Assigned before super.run so getText sees the current data.
    	this.installData = installData;
        super.run(installData, console);
        console.println(installData.getMessages().get("InfoPanel.info")); // Always display the label
        return true;
    }

    protected String getText()
    {
        String text = null;
        Panel panel = getPanel();

        // PanelTextSource wins over PanelFileSource; if neither is set the text is null.
        String t = panel.getConfigurationOptionValue("PanelTextSource");
        String f = panel.getConfigurationOptionValue("PanelFileSource");
        String r = panel.getConfigurationOptionValue("ReviewVariable");
        
        if (t != null) {
        	text = installData.getVariables().replace(t);
        } else
        if (f != null) {
        	// If no file exists at the substituted path, the path string itself is returned as the
        	// text.
        	text = installData.getVariables().replace(f);
        	try {
        		Path p = Paths.get(text);
        		if (Files.exists(p)) {
	        		byte[] b = Files.readAllBytes(p);
	        		// Bytes are decoded with the platform default charset.
	        		text = new String(b);
        		}
        	} catch (Exception e) {
        		// On a read failure the text stays as the substituted path.
        		e.printStackTrace();
        	}
        }
        
        if (r != null) {
        	// Runs whichever source was used, marking the panel as shown by setting the variable
        	// to "true".
        	installData.setVariable(r, "true");
        }
        
        return text;
    }

}
