/*
 * Swing installer panel that shows a label above a read-only, scrollable text area. Its text is
 * reloaded each time the panel is activated. The text comes from an inline PanelTextSource or from
 * the contents of a PanelFileSource path, both after installer variable substitution. The
 * XInfoPanel.font variable can set the text area's font.
 */
package au.com.dorrodor.izpack.panels;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.installer.gui.IzPanel;
import com.izforge.izpack.installer.gui.LayoutHelper;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 
 * Display feedback info panel.
 * 
 */
public class XInfoTextPanel extends IzPanel
{
	
	private static final long serialVersionUID = 3257009856274970416L;
	
  private JTextArea textArea;
  /**
   * Only assigned when a text or file option is set, so without either it keeps the value from an
   * earlier activation, or null.
   */
  private String info;
  

  /**
   * The constructor.
   * 
   * @param panel
   *          The panel meta data.
   * @param parent
   *          The parent window.
   * @param installData
   *          The installation data.
   * @param resources
   *          The resources.
   */
  public XInfoTextPanel(Panel panel, InstallerFrame parent,
                             GUIInstallData installData,
                             Resources resources)
  {
    super(panel, parent, installData, resources);
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbConstraints = new GridBagConstraints();
    setLayout(gbl);

    // Row 0 holds the label, stretched across both directions with 5-pixel insets.
    JLabel topDesc = LabelFactory.create(getString("InfoPanel.info"), parent
        .getIcons().get("edit"), JLabel.TRAILING);
    LayoutHelper.buildConstraints(gbConstraints, 0, 0, 1, 1, 1.0, 0.0);
    gbConstraints.insets = new Insets(5, 5, 5, 5);
    gbConstraints.fill = GridBagConstraints.BOTH;
    gbConstraints.anchor = GridBagConstraints.SOUTHWEST;
    gbl.addLayoutComponent(topDesc, gbConstraints);
    add(topDesc);
    textArea = new JTextArea();
    textArea.setEditable(false);
    // A blank or unset variable keeps the default font; otherwise Font.decode parses a form such
    // as "Monospaced-PLAIN-12".
    String sFont = installData.getVariable("XInfoPanel.font");
    if (sFont != null && sFont.length() > 0)
    {
      Font font = Font.decode(sFont);
      textArea.setFont(font);
    }
    JScrollPane scroller = new JScrollPane(textArea);
    // The constraints object is reused, so insets and fill carry over from the label; the 0.9
    // weight gives the scroller most of the vertical space.
    LayoutHelper.buildConstraints(gbConstraints, 0, 1, 1, 1, 1.0, 0.9);
    gbConstraints.anchor = GridBagConstraints.CENTER;
    gbl.addLayoutComponent(scroller, gbConstraints);
    add(scroller);
  }


  private void loadInfo() {
	  Panel panel = getMetadata();
	  
	  // PanelTextSource takes precedence over PanelFileSource.
	  String t = panel.getConfigurationOptionValue("PanelTextSource");
	  String f = panel.getConfigurationOptionValue("PanelFileSource");
	  String r = panel.getConfigurationOptionValue("ReviewVariable");
      if (t != null) {
      	info = installData.getVariables().replace(t);
      } else
      if (f != null) {
      	// A missing file leaves info set to the substituted path string; its bytes are decoded
      	// with the default charset.
      	info = installData.getVariables().replace(f);
      	try {
      		Path p = Paths.get(info);
      		if (Files.exists(p)) {
	      		byte[] b = Files.readAllBytes(p);
	      		info = new String(b);
      		}
      	} catch (Exception e) {
      		// On failure, info keeps the path string.
      		e.printStackTrace();
      	}
      }
      if (r != null) {
      	// Sets the review variable to "true" whenever the panel loads its text.
      	installData.setVariable(r, "true");
      }

  }

  /**
   * Indicates wether the panel has been validated or not.
   * 
   * @return Always true.
   */
  public boolean isValidated()
  {
    // The panel asks for no input, so Next is never blocked.
    return (true);
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.izforge.izpack.installer.gui.IzPanel#panelActivate()
   */
  public void panelActivate()
  {
	  // Reloaded on every activation, so variables changed on earlier panels are reflected.
	  loadInfo();
    textArea.setText(info);
    // Moves the caret to the start so the view scrolls to the top.
    textArea.setCaretPosition(0);
    textArea.setEditable(false);
  }
 

}
