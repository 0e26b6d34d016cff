/*
 * Stores and returns each signed-in user's dashboard layout as an opaque string in the
 * DASHBOARD_LAYOUT column of PDR_MONITOR_USERS. Both methods need the AuthenticationManager
 * enabled, because the row is found by the user id it maps from the session key that
 * WebAPIBaseClass supplies. Reads never fail outward: an error, a missing row or a blank layout
 * all return "{}". Writes only update an existing row and then commit, and both methods release
 * their connection in finally.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class implements the PDR Web API functions for the user dashboard layout
 * </p>
 *
 */

@WebPath("/api/dashboard")
public class WebAPIUserDashboard extends WebAPIBaseClass {

	private static Logger logger = LoggerFactory.getLogger(WebAPIUserDashboard.class);
	private final String sourceTable = "PDR_MONITOR_USERS";
 
    @WebGET(Action=AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getDashboardLayout() throws Exception 
	{
    	String theLayout = null;
    	Connection dbCon = null;
		try {
			
        	// Without authentication there is no user id to find the row by, so the request fails
        	// here; in this method that failure also ends as "{}".
        	AuthenticationManager auth = AuthenticationManager.getInstance();
        	if (auth.isEnabled() == false) {
        		throw new Exception("Authentication Manager is not configured");
        	}
        	String theUserId = auth.getUserId(getSessionKey());
        	
        	// The "is not NULL" condition keeps null values from reaching the String copy below,
        	// whose constructor throws on null.
        	String sql = "select DASHBOARD_LAYOUT from " + sourceTable + " where USER_ID = ? and DASHBOARD_LAYOUT is not NULL";
			dbCon = DbManager.getDbConnection();
			List<String> layouts = DbManager.selectObjects(dbCon, sql, 
					(ps) -> {
						ps.setString(1, theUserId);
					},
					(rs) -> {
						return new String(rs.getString("DASHBOARD_LAYOUT"));
					}
			);
			if (layouts != null && layouts.size() > 0) {
				// Only the first row is used if several rows share the USER_ID.
				theLayout = layouts.get(0);
			}
		}
       	catch (Exception e) {
       		// Log and interpret this error as no config saved
        	Util_Logger.errorNoRaise(logger, e, "Unable to retrieve user dashboard: %s", e.getMessage()); 
    	}
		finally {
			DbManager.freeDbConnection(dbCon);
		}
		// This is reached after errors too, so a failure and a user with no saved layout look the
		// same to the client.
		if (Util.isBlank(theLayout)) {
			theLayout = "{}";
		}
        return theLayout;
    }
 
    @WebPOST(Action=AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String updateDashboardLayout(
    			// Layout body is passed through without validation
    			@WebParam(source="_body", mandatory=true, validatorParam=WebParamValidationEnum.PASSTHROUGH) 
    			String theDashboardLayout
    		) throws Exception {
        String theResult = null;
    	Connection dbCon = null;
        try {
        	AuthenticationManager auth = AuthenticationManager.getInstance();
        	if (auth.isEnabled() == false) {
        		throw new Exception("Authentication Manager is not configured");
        	}
    		String theUserId = auth.getUserId(getSessionKey());
    		
			dbCon = DbManager.getDbConnection();
			// This is an update only: no row is inserted for a user who has none, in which case
			// the statement changes nothing and the method still reaches the success message
			// below.
			String sql = "update " + sourceTable + " set DASHBOARD_LAYOUT = ? where USER_ID = ?";
			
			try(PreparedStatement ps = dbCon.prepareStatement(sql.toString())) {
				
        		// bind the variables
				ps.setString(1, theDashboardLayout);
				ps.setString(2, theUserId);

				ps.execute();
			}
			
			// commit the changes
           	dbCon.commit();
           	Util_Logger.info(logger, "Updated dashboard layout for user [" + theUserId + "]");
           	theResult = "Successfully saved dashboard"; 
        }
        catch (Exception e) {
        	Util_Logger.warning(logger, e, "Failed to save dashboard: " + e.getMessage());
        	// The error is logged as a warning and returned as text rather than thrown, so the
        	// client sees it only in the reply.
        	theResult = "Failed to save dashboard: " + e.getMessage();
        }
		finally {
			DbManager.freeDbConnection(dbCon);
		}
       	return theResult;
    }


}
