/*
 * Shared base for identity providers that keep users, roles, grants and audit events in database
 * tables named by AuthenticationConfig. configure must run first because every method reads
 * authConfig. loadData rebuilds an in-memory AuthIdentityConfig in which users are keyed by
 * upper-cased, trimmed id and carry their grants, and it swaps that config in whole. updateRoles
 * and createUser write through DbManager, commit, then call loadData so the cache shows the
 * change. recordUserEvent and getUserEvents write and read the audit table.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IdentityProviderBase implements IdentityProviderInt {	
	
	private static Logger logger = LoggerFactory.getLogger(IdentityProviderBase.class);
	/**
	 * Set by configure; every other method reads it without a null check.
	 */
	protected AuthenticationConfig authConfig;
	/**
	 * Stays null until a loadData succeeds, and the getters return null until then.
	 */
	protected AuthIdentityConfig identityConfig;
	
	///////////////////////////////////////////////////////////////////////////////////
  //		configure - base method
  ///////////////////////////////////////////////////////////////////////////////////
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	@Override
	public void configure(AuthenticationConfig ac) throws Exception {
		authConfig = ac;
		
		// The key is optional, but when given it must be exactly 32 hex characters; 31 characters,
		// or any non-hex character, is rejected.
		if( !Util.isBlank( authConfig.PasswordEncryptionKey ) ) {
			if( authConfig.PasswordEncryptionKey.length() != 32  )
				throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
			if( !Util.isHex( authConfig.PasswordEncryptionKey) )
				throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
		}
	}
	
	@Override
	public synchronized void loadData() {

		// When the database is not started, the previous identityConfig is kept as it is.
		if( DbManager.isStarted() ) {
			Connection con = null;
			try {
				con = DbManager.getDbConnection();
				
				String sql;
				List<IdentityPrincipal> lp = null;
				List<IdentityGrants> grants = null;
				List<IdentityRole> roles = null;				

				sql = "select * from " +  DbManager.getDbHandler().getTableReference(authConfig.DbSchema, authConfig.DbTableUsers);
				lp = DbManager.selectObjects(con, IdentityPrincipal.class, authConfig.DbSchema, authConfig.DbTableUsers, sql);
				
				sql = "select * from " +  DbManager.getDbHandler().getTableReference(authConfig.DbSchema, authConfig.DbTableRoles);
				roles = DbManager.selectObjects(con, IdentityRole.class, authConfig.DbSchema, authConfig.DbTableRoles, sql);				
				
				sql = "select * from " +  DbManager.getDbHandler().getTableReference(authConfig.DbSchema, authConfig.DbTableUserGrants);
				grants = DbManager.selectObjects(con, IdentityGrants.class, authConfig.DbSchema, authConfig.DbTableUserGrants, sql);				
			
				// Built in a fresh object and assigned only at the end, so a failure partway
				// leaves the old config in use.
				AuthIdentityConfig id = new AuthIdentityConfig();
				
				// add the user principals to internal structure
				for( IdentityPrincipal ip : lp ) {
					// Ids that differ only in case or surrounding spaces share one key, and the
					// later row wins.
					id.Users.put(ip.User_Id.toUpperCase().trim(), ip);
				}
				
				// now integrate the grants to create 'role' membership for each user in identity store
				for( IdentityGrants ig : grants ) {
					// Grants for users not in the users table are dropped; a grant is stored in
					// the role list as an IdentityRole.
					IdentityPrincipal ip = id.Users.get(ig.User_Id.toUpperCase().trim());
					if( null != ip )
						ip.Roles.add(ig);
				}

				// add the roles to internal structure
				for( IdentityRole r : roles ) {
					id.Roles.add(r);
				}

				identityConfig = id;
				Util_Logger.info(logger, "Loaded " + identityConfig.Users.size() + " users from database");
				Util_Logger.info(logger, "Loaded " + identityConfig.Roles.size() + " roles from database");

			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger, e, "Error loading user data from database: " + e.getMessage()); 	
			} finally {
				DbManager.freeDbConnection(con);
			}
		} else {
			Util_Logger.debug(logger, "Not loading identity data as database is not started");
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
  // getter methods
  ///////////////////////////////////////////////////////////////////////////////////
	@Override
	public List<IdentityRole> getRoles() {
		// Returns the cached list itself, while getUsers returns a new list.
		if( identityConfig != null )
			return identityConfig.Roles;
		return null;
	}

	@Override
	public int[] updateRoles(List<IdentityRole> theRoles) throws Exception	{
		Connection con = null;
		int[] cc = null;
		try {
			con = DbManager.getDbConnection();
			
			// now save the role records in database
			int[] roleUpdateCount =  DbManager.upsertObjects(con, IdentityRole.class, authConfig.DbSchema, authConfig.DbTableRoles, theRoles);
			cc = roleUpdateCount;
								
			//---------------------------------------------------------
			// ok everything done
			// commit role update and reload config
			//---------------------------------------------------------
			con.commit();
			// Reloads only after the commit, so the cache matches what was saved.
			loadData();
		} catch (Exception e) {
			Util_Logger.error(LogMarker.SECURITY, logger,e,  "Error creating new role: " + e.getMessage()); 	
		}  finally {
			DbManager.freeDbConnection(con);
		}
		return cc;
	}
	
	@Override
	public List<IdentityPrincipal> getUsers() {
		if( identityConfig != null )
			return new ArrayList<>(identityConfig.Users.values());
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////
  //		generate password for new users - override in specific provider
  ///////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("unused")
	protected  String createNewUserPassword(String thUserId, String thePassword) throws Exception { return null; }
	
	
	///////////////////////////////////////////////////////////////////////////////////
  // checkPasswordComplexity - returns true for no local credentials support
  ///////////////////////////////////////////////////////////////////////////////////
	@Override
  public boolean checkPasswordComplexityRules(String thePassword) { return true; }
  
	///////////////////////////////////////////////////////////////////////////////////
	// getPasswordExpiryWarning - get passoword warning date - default returns null
	///////////////////////////////////////////////////////////////////////////////////
	@Override
  public Date getPasswordExpiryWarning(IdentityPrincipal p) { return null; }
	
	
	///////////////////////////////////////////////////////////////////////////////////
  //		create a new user record - default founctionality for all providers - persists user record to relational datastore
  ///////////////////////////////////////////////////////////////////////////////////	
	@Override
	public void createUser(IdentityPrincipal ip) throws Exception {	
	
		if( null != ip ) {
			// Normalised like the map keys in loadData; a null User_Id throws here, before the
			// try, and reaches the caller.
			ip.User_Id = ip.User_Id.toUpperCase().trim();
			
			// generater password for user
			ip.Password = createNewUserPassword(ip.User_Id, ip.Password);
						
			List<IdentityGrants> roles = new ArrayList<IdentityGrants>();
			// Each role the user holds becomes a grant row for this user, keeping the role's
			// active flag.
			for( IdentityRole r : ip.Roles ) {
				IdentityGrants g = new IdentityGrants();
				g.Role_Id = r.Role_Id;
				g.Is_Active = r.Is_Active;
				g.User_Id = ip.User_Id;
				roles.add(g);
			}
			
			
			///////////////////////////////////////////////////////////////
			// We need to ensure that ADMIN user can not put themself into a locked out state
			///////////////////////////////////////////////////////////////
			if( ip.User_Id.equalsIgnoreCase("ADMIN") ) {
				// the ADMIN user can not be set inactive - correct if this occurs
				if( !Util.intToBoolean(ip.Is_Active) ) {
					ip.Is_Active = 1;
					Util_Logger.warning(LogMarker.SECURITY, logger,"ADMIN user can not be set inactive, re-enabling ADMIN user before saving user record");
				}
				
				// the ADMIN user must always have the authConfig.AdminRole - correct if this occurs

				
				boolean adminRole = false;
				// Every grant that matches AdminRole is re-enabled, duplicates included.
				for (IdentityGrants irole : roles) {
					if (irole.Role_Id.equalsIgnoreCase(authConfig.AdminRole)) {
						adminRole = true;
						// the ADMIN user can not have the authConfig.AdminRole set inactive - correct if this occurs
						if (!Util.intToBoolean(irole.Is_Active)) {
							irole.Is_Active = 1;
							Util_Logger.warning(LogMarker.SECURITY, logger,"Role [" + authConfig.AdminRole
									+ "] can not be disabled for ADMIN user, re-enabling before saving user record");
						}
					}
				}
				// For example, ADMIN with only an inactive role X ends up with X inactive plus
				// AdminRole active.
				if (!adminRole) {
					IdentityGrants g = new IdentityGrants();
					g.Role_Id = authConfig.AdminRole;
					g.Is_Active = 1;
					g.User_Id = ip.User_Id;
					roles.add(g);
					Util_Logger.warning(LogMarker.SECURITY, logger,"Role [" + authConfig.AdminRole
							+ "] can not be removed from ADMIN user, adding before saving user record");
				}
			}
		
			// database updates
			Connection con = null;
			try {
				con = DbManager.getDbConnection();
				
				// now create new user record in database
				DbManager.upsertObject(con, IdentityPrincipal.class, authConfig.DbSchema, authConfig.DbTableUsers, ip);
				
				// now save the user's role grants
				DbManager.upsertObjects(con, IdentityGrants.class, authConfig.DbSchema, authConfig.DbTableUserGrants, roles);
				
				//---------------------------------------------------------
				// ok everything done
				// commit user/role creation and reload config
				//---------------------------------------------------------
				con.commit();
				loadData();
			} catch (Exception e) {
				// On failure nothing is committed here and the cache is not reloaded.
				Util_Logger.error(LogMarker.SECURITY, logger, e, "Error creating new user: " + e.getMessage()); 		
				
			}  finally {
				DbManager.freeDbConnection(con);
			}
		}
	}
	
	@Override
	public Integer getSessionExpiryMins() {	return authConfig.TokenExpiryMins; }

	@Override
	public Integer getTokenExpiryMins() { return authConfig.MaxTokenLifeMins; }
	
	@Override
	public void recordUserEvent(AuthenticationTokenInt theToken, Map<String, String> requestHeaderParams, IdentityEventTypeEnum theEvent, String theEventDetail) throws Exception {

		// When the database is not started, the event is only noted at debug level.
		if( DbManager.isStarted() ) {	
			Connection con = null;
			try {
				IdentityEventAudit iea = new IdentityEventAudit();
				iea.setUserId(theToken.getUserId());
				iea.setEventDate(TimeManager.getCurrDate());
				iea.setEventType(theEvent.toString());
				// The map is looked up with these exact keys, so callers must supply
				// "_source_ip_address" and a lower-case "user-agent".
				iea.setSourceIPAddress(requestHeaderParams.get("_source_ip_address"));
				iea.setBrowserType(requestHeaderParams.get("user-agent"));
				iea.setEventDetails(theEventDetail);
				StringBuilder sb = new StringBuilder();
				String sep = "";
				// Joins the roles with commas: ["A","B"] gives "A,B".
				for( String s : theToken.getRoles() ) { sb.append(sep); sb.append(s); sep = ",";}
				iea.setUserRoles(sb.toString());
				
				con = DbManager.getDbConnection();
			
				DbManager.upsertObject(con, IdentityEventAudit.class, authConfig.DbSchema, authConfig.DbTableUserEvents, iea);
				
				//---------------------------------------------------------
				// ok everything done, commit
				//---------------------------------------------------------
				con.commit();
			} catch (Exception e) {
				Util_Logger.error(LogMarker.SECURITY, logger, e, "Error inserting user login audit event: " + e.getMessage()); 		
				
			}  finally {
				DbManager.freeDbConnection(con);
			}
		} else {
			Util_Logger.debug(logger, "Not recording user event as database is not started");
		}
	}

	
	@Override
	public List<IdentityEventAudit> getUserEvents(Date theStartDate, Date theEndDate) throws Exception {
		List<IdentityEventAudit> ld = null;
		
		Connection con = null;
		try {
		
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ");	
			sb.append(  DbManager.getDbHandler().getTableReference( authConfig.DbSchema, authConfig.DbTableUserEvents ) ) ;
			// BETWEEN includes both bounds, and the newest events come first.
			sb.append(" where EVENT_DATE between ? and ? order by EVENT_DATE DESC"); 
			
			con = DbManager.getDbConnection();
			List<IdentityEventAudit> iel = DbManager.selectObjects(con, IdentityEventAudit.class, authConfig.DbSchema, authConfig.DbTableUserEvents, sb.toString(), ps -> {
					// For a start of 1 March and an end of 3 March, the bounds sent are 1 March
					// and 4 March.
					ps.setDate (1, new java.sql.Date(theStartDate.getTime()));
					// The end date is widened by Util.dateOffset(theEndDate, 1, Calendar.DATE), so that events
					// late on the end day are still included.
					ps.setDate (2, new java.sql.Date(Util.dateOffset(theEndDate, 1, Calendar.DATE).getTime()));
			});	
		
			ld = iel;
			
			con.commit();
		} catch (Exception e) {
			Util_Logger.error(LogMarker.SECURITY, logger, e, "Error retrieving user audit events: " + e.getMessage()); 		
			
		}  finally {
			DbManager.freeDbConnection(con);
		}
		
		// Still null if the select threw and the logging call did not rethrow.
		return ld;
	}
}
