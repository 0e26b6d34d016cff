/*
 * Returns the application's configuration properties as a JSON list sorted by name, keeping only
 * the names that pass an exclude mask. The mask comes from the config_properties_to_mask setting,
 * and that setting's own name is always appended to it, so the mask definition is tested like any
 * pattern it lists.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Comparator;

@WebPath("/api/app/configuration")
@SuppressFBWarnings(value="DM_STRING_CTOR", justification="Avoid holding object references")
public class WebAPIAppConfiguration
{
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getAppConfiguration()
    {
        ConfigurationManager cm = ConfigurationManager.getInstance();
        String propToMask = cm.getProperty("config_properties_to_mask", "*PASSWORD*");
        // Blank or not, the mask ends up non-empty; for example, the default *PASSWORD* becomes
        // "*PASSWORD*,config_properties_to_mask".
        if (!Util.isBlank(propToMask))
            propToMask += ",config_properties_to_mask" ;
        else
            propToMask = "config_properties_to_mask";
        FileMaskSpecification fms = new FileMaskSpecification();
        fms.setExcludeFileMask(propToMask);
        
        PropItemCollection list = new PropItemCollection();
        for (Object o : cm.getPropertyNames())
        {
            PropItem pi = new PropItem();
            // new String gives Name its own String instance rather than reusing the key object's
            // string.
            pi.Name = new String(o.toString());
            pi.Value = cm.getPropertySecure(pi.Name);
            
            if (fms.checkFileMask(pi.Name))
                list.properties.add(pi);
        }
        // String.compareTo orders by character code, so for example "Zeta" sorts before "alpha".
        Collections.sort(list.properties, new Comparator<PropItem>()
        {
            @Override
            public int compare(PropItem o1, PropItem o2)
            {
                return o1.Name.compareTo(o2.Name);
            }
            
        });
        return JsonUtilities.toJson(list);
    }
}
