/*
 * Serves a read-only JSON endpoint that returns the names of the row filters in the current loader
 * configuration. The names are the keys of the configuration's row-filter map, sorted
 * alphabetically.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Web API to retrieve configured row filters
 * 
 */
@WebPath("/api/data_interchange/row_filters")
public class WebAPIDataInterchangeRowFilters
{

   /**
    * Retrieve list of configured row filters
    *
    **/
   @WebGET(Action = AuthorisationActionEnum.READ)
   @WebContent(WebContent.MediaType.APPLICATION_JSON)
   public String getDataInterchangeRowFilters() throws Exception
   {
        
        pdrConfig Config = pdrConfigManager.getInstance().getConfig();

        ArrayList<String> RowFilters = new ArrayList<String>(Config.getRowFilter().keySet());
        // Sorting gives the caller a stable alphabetical order, whatever order the map's key set
        // iterates in.
        Collections.sort(RowFilters);
        
        return JsonUtilities.listToJson(RowFilters);
   }
}
