/*
 * Serves a read-only JSON view of one batcher thread's configuration, chosen by the positive
 * thread id in the URL path. It finds the handler whose getId matches and reads by reflection
 * every non-transient field declared on its config object's runtime class. It then appends any
 * name/value pairs the handler reports as supplemental and serialises everything as one ConfigSet.
 * When no handler has the id, the method returns null rather than throwing.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.List;

@WebPath("/api/app/threads/${thread}/configuration")
public class WebAPIBatcherThreadConfiguration
{
  @WebGET(Action = AuthorisationActionEnum.READ)
  @WebContent(WebContent.MediaType.APPLICATION_JSON)
  public String getThreadConfiguration(
      @WebParam(mandatory = true, source = "thread", validatorParam = WebParamValidationEnum.POSITIVE)
                  int theThreadId)
      throws Exception
  {
    String rtn = null;

    pdrBatcherHandlerInt handler = null;
    // This is a linear scan where the first handler with a matching id wins, so a later handler
    // with a duplicate id is never reached.
    for (pdrBatcherHandlerInt h : pdrBatcherHandlerManager.getInstance().getHandlers()) {
      if (h.getId() == theThreadId) {
        handler = h;
        break;
      }
    }
    if (handler != null) {
      pdrBatcherHandlerConfig config = handler.getConfig();
      ConfigSet set = new ConfigSet();

      // Iterate through each field in the configuration object
      Field[] fields = config.getClass().getDeclaredFields();
      if (fields != null) {
        for (Field field : fields) {
          // Private config fields can only be read after this call; without it field.get throws
          // IllegalAccessException. getDeclaredFields lists only fields declared on that class,
          // not inherited ones.
          field.setAccessible(true);
          // Transient fields are not reported
          if (!Modifier.isTransient(field.getModifiers())) {
            ConfigItem item = new ConfigItem();
            item.Name = field.getName();
            Object value = field.get(config);
            // A null field still produces an item, with its Name set and its Value left
            // unassigned.
            if (value != null) {
              item.Value = value.toString();
            }
            set.properties.add(item);
          }
        }
      }

      // get any extra configuration
      List<AbstractMap.SimpleEntry<String, String>> extras = handler.reportSupplementalConfiguration();
      // Supplemental pairs are added after the reflected fields and are not checked against them,
      // so the same name can appear twice.
      if (extras != null) {
        for (AbstractMap.SimpleEntry<String, String> pair : extras) {
          ConfigItem item = new ConfigItem();
          item.Name = pair.getKey();
          item.Value = pair.getValue();
          set.properties.add(item);
        }
      }
      rtn = JsonUtilities.toJson(set);
    }
    return (rtn);
  }
}
