package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamException;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThread;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadConfig;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Web API to retrieve configuration of a specific loader thread
 * 
 */
@WebPath("/api/app/threads/${thread}/configuration")
public class WebAPILoaderThreadConfiguration
{

  /**
   * Retrieve loader thread configuration
   *
   * @param theThreadId - Thread to retrieve configuration for (mandatory)
   **/
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getLoaderThreadConfiguration(@WebParam(source = "thread", mandatory = true, validatorParam = WebParamValidationEnum.POSITIVE)
        int theThreadId) throws Exception
    {
        pdrLoaderThreadConfig ThreadConfig = null;
        
        java.util.Collection<pdrLoaderThread> Threads = pdrLoaderThreadManager.getInstance().getHandlers();
        
        for (pdrLoaderThread Thread : Threads)
        {
            // Linear scan by id; the first thread whose id matches wins.
            if (Thread.getId() == theThreadId)
            {
                ThreadConfig = Thread.getConfig();
                break;
            }       
        }
        
        // An unknown id is reported as a parameter error rather than an empty result.
        if (ThreadConfig == null)
            throw new WebParamException("Invalid loader thread " + theThreadId);
        
        // We use reflection to iterate through the fields of pdrLoaderThreadConfig and return a representation of the current configuration.
        // Note that the config attributes aren't declared public so we have to use 'setAccessible'
        
        ConfigSet cs = new ConfigSet();
        
        // getDeclaredFields returns only fields declared by this class, not inherited ones, so
        // superclass settings are left out.
        Class<?> ThreadConfigClass = ThreadConfig.getClass();
        
        Field fields[] = ThreadConfigClass.getDeclaredFields();

        if (fields != null)
        {
           for (Field field : fields)
           {
              // Made accessible before the transient check, so transient fields are opened too but
              // never read.
              field.setAccessible(true);

              // Transient fields are left out of the output.
              if (!Modifier.isTransient(field.getModifiers()))
              {
                 ConfigItem cfg = new ConfigItem();
                 cfg.Name = field.getName();

                 Object data = field.get(ThreadConfig);

                 // A null value leaves cfg.Value unset, but the item is still listed by name.
                 if (data != null)
                 {
                    cfg.Value = data.toString();
                 }
                 cs.properties.add(cfg);
              }
            
           }
        }
      
        return JsonUtilities.toJson(cs);  
    }
}
