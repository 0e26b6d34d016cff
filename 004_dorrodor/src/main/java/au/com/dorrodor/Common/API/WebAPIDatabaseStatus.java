/*
 * Serves GET /api/database/status to callers granted READ: asks the database handler held by
 * DbManager for its space usage rows and returns them as a JSON list.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

/**
 * Returns the space usage of the database (the tablespaces named by db_tablespaces_to_report).
 */
@WebPath("/api/database/status")
public class WebAPIDatabaseStatus
{
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSpaceUsage() throws Exception
    {
        // The handler is fetched on each request, and any exception from it or from the query
        // passes up to the web layer.
        return JsonUtilities.listToJson(DbManager.getDbHandler().getSpaceUsage());
    }
}
