package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.MessageDigest;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identity provider based on a database backend
 */
public class IdentityProviderDB implements IdentityProviderInt 
{
	private static Logger 					logger = LoggerFactory.getLogger(IdentityProviderDB.class);
	private AuthenticationConfig			authConfig;
	private AuthIdentityConfig				identityConfig;

    /**
     * Return the provider identifier 
     */
    @Override
    public String getId()
    {
    	return "LOCAL_IDENTITY_STORE";
    }
    
	/**
	 * Configure user store
	 * @param ac Authentication configuration
	 * @throws Exception 
	 */
	@Override
	@SuppressFBWarnings (value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void configure (AuthenticationConfig ac) throws Exception
	{
		authConfig = ac;
		// Key is optional. When set it must be 32 hex characters (16 bytes), which are fed to the
		// digest before the password.
		if (!Util.isBlank (authConfig.PasswordEncryptionKey))
		{
			if (authConfig.PasswordEncryptionKey.length() != 32)
			{
				throw new Exception ("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
			}
			if (!Util.isHex (authConfig.PasswordEncryptionKey))
			{
				throw new Exception ("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
			}
		}
		
		// Load initial set of data
		loadData();
		
		// Schedule refresh of cached data
		if (authConfig.CacheExpiryTimeMins > 0)
		{
			// Positive values reload every CacheExpiryTimeMins after a first reload at one minute.
			// Zero or less keeps only the load done during configure.
			scheduleCacheRefresh (this);
		}
		else
		{
			Util_Logger.warning (logger, "Missing Authenticaton configuration parameter CacheExpiryTimeMins," 
								+ " user cache will never expire");
		}
	}
	
	/**
	 * Schedule the refresh of database data at regular intervals
	 * @param ip
	 */
	public void scheduleCacheRefresh (final IdentityProviderDB ip)
	{
		Executors.newScheduledThreadPool (1, new ThreadFactory ()
		{
	    	@Override
	        public Thread newThread(Runnable r) 
	        {
	            Thread thread = Executors.defaultThreadFactory().newThread(r);
	            thread.setName ("IDENTITY_CACHE_MANAGER");
	            thread.setDaemon (true);
	            return thread;
	        }
		}).scheduleWithFixedDelay (new Runnable() 
		{
			@Override
			public void run() 
			{
				// loadData catches its own exceptions. This matters because a task that throws
				// would cancel every later scheduled run.
				ip.loadData();
			}
		}, 1, ip.authConfig.CacheExpiryTimeMins, TimeUnit.MINUTES);
	}
	
	/**
	 * Load all user data from the database
	 */
	@SuppressWarnings("unchecked")
	public synchronized void loadData ()
	{
		// Synchronized so scheduled refreshes and post-write reloads never interleave. A new
		// AuthIdentityConfig is built and swapped in at the end, so a failed load keeps the
		// previous data.
		Connection con = null;
		try
		{
			// Get database connection
			con = DbManager.getDbConnection();
			String sql;
			
			// Load users
			sql = "select * from " + DbManager.getDbHandler().getTableReference 
					(authConfig.DbSchema, authConfig.DbTableUsers);
			List<IdentityPrincipal> users = (List<IdentityPrincipal>) DbManager.selectObjects 
						(con, IdentityPrincipal.class, authConfig.DbSchema, 
								authConfig.DbTableUsers, sql);
			
			// Load roles
			sql = "select * from " + DbManager.getDbHandler().getTableReference 
					(authConfig.DbSchema, authConfig.DbTableRoles);
			List<IdentityRole> roles = (List<IdentityRole>) DbManager.selectObjects 
				(con, IdentityRole.class, authConfig.DbSchema, authConfig.DbTableRoles, sql);
			
			// Load user grants
			sql = "select * from " + DbManager.getDbHandler().getTableReference 
					(authConfig.DbSchema, authConfig.DbTableUserGrants);
			List<IdentityGrants> grants = (List<IdentityGrants>) DbManager.selectObjects 
					(con, IdentityGrants.class, authConfig.DbSchema, authConfig.DbTableUserGrants, sql);
			
			// Map user grants
			AuthIdentityConfig ic = new AuthIdentityConfig();
			for (IdentityPrincipal ip : users)
			{
				// Users are keyed by trimmed upper-case id, and every lookup must normalise the
				// same way. When two rows normalise to the same id, the later one wins.
				ic.Users.put (ip.User_Id.toUpperCase().trim(), ip);
			}
			for (IdentityGrants ig : grants)
			{
				// Grants for users not in the users table are dropped. Grants are added to Roles,
				// so their Is_Active flag travels with them.
				IdentityPrincipal ip = ic.Users.get (ig.User_Id.toUpperCase().trim());
				if (ip != null)
				{
					ip.Roles.add (ig);
				}
			}
			
			// Map roles to configuration
			for (IdentityRole ir : roles)
			{
				ic.Roles.add (ir);
			}
			
			// Set configuration
			identityConfig = ic;
			Util_Logger.info (logger, "Loaded " + identityConfig.Users.size() + " users from database");
			Util_Logger.info (logger, "Loaded " + identityConfig.Roles.size() + " roles from database");
		}
		catch (Exception ex)
		{
			Util_Logger.errorNoRaise (logger, "Error loading user data from database: " 
									+ ex.getMessage(), ex);
		}
		finally
		{
			DbManager.freeDbConnection (con);
		}
	}

	/**
	 * Change password for user
	 * @param Username
	 * @param Password
	 * @throws Exception
	 */
	@Override
	public void updatePassword (String Username, String Password) throws Exception
	{
		// Check mandatory parameters
		if (Util.isBlank (Username))
		{
			throw new Exception ("Missing Username");
		}
		if (Util.isBlank (Password))
		{
			throw new Exception ("Missing Password");
		}

		// Resolve user
		IdentityPrincipal u = identityConfig.Users.get (Username.toUpperCase().trim());
		if (u == null)
		{
			throw new Exception ("Unknown user " + Username);
		}
		// The cached record is changed before the database write. If the write fails, the cache
		// holds the new hash until the next reload.
		u.Password = encyptPassword (Password);
		
		// Save to database
		Connection con = null;
		try
		{
			// Get database connection
			con = DbManager.getDbConnection();
			DbManager.updateObject (con, IdentityPrincipal.class, 
					authConfig.DbSchema, authConfig.DbTableUsers, u);
			// Nothing is committed when updateObject throws, and the exception reaches the caller.
			con.commit();
			Util_Logger.info (logger, "Successfully updated password for user " + Username);
		}
		finally
		{
			DbManager.freeDbConnection (con);
		}
	}
	
	/**
	 * Create password hash based on user password
	 * @param thePassword
	 * @return
	 * @throws Exception
	 */
	private String encyptPassword (String thePassword) throws Exception
	{
		String hash = null;
		try
		{
			// Create hash
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			if (!Util.isBlank (authConfig.PasswordEncryptionKey))
			{
				// Hash is SHA-256 over the 16 key bytes followed by the password bytes. getBytes
				// uses the platform charset, so non-ASCII passwords hash differently if that
				// charset changes.
				digest.update (Hex.decodeHex (authConfig.PasswordEncryptionKey.toCharArray()));
			}
			hash = Hex.encodeHexString (digest.digest (thePassword.getBytes()));
		}
		catch (Exception ex)
		{
			Util_Logger.error (logger, "Error encrypting password: " + ex.getMessage(), ex);
		}
		// Null when hashing fails. In authenticateUser, a null here makes the equals call throw,
		// so the login fails.
		return hash;
	}
	
	/**
	 * Authenticate user
	 * @param Username
	 * @param Password
	 * @return
	 */
	@Override
	public IdentityPrincipal authenticateUser (String Username, String Password)
	{
		// Resolve user from cached list
		IdentityPrincipal theUser = null;
		try
		{
			// A null username throws and is logged, giving null. Inactive users are rejected
			// before any hash is computed.
			IdentityPrincipal u = identityConfig.Users.get (Username.toUpperCase().trim());
			if (u != null && Util.intToBoolean (u.Is_Active))
			{
				// Generate password hash
				if (encyptPassword (Password).equals (u.Password))
				{
					theUser = u;
				}
			}
		}
		catch (Exception ex)
		{
			Util_Logger.errorNoRaise (logger, "Error processing user login: " 
										+ ex.getMessage(), ex);
		}
		return theUser;
	}

	/**
	 * Return a list of all roles
	 * @return
	 */
	@Override
	public List<IdentityRole> getRoles ()
	{
		if (identityConfig != null)
		{
			// This is the cached list itself, not a copy. A reload replaces it rather than
			// changing it.
			return identityConfig.Roles;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Create a list of roles
	 * @param theRoles
	 * @throws Exception
	 */
	@Override
	public int[] updateRoles (List<IdentityRole> theRoles) throws Exception
	{
		Connection con = null;
		int[] cnt = null;
		try
		{
			// Create roles
			con = DbManager.getDbConnection();
			// On failure the error is logged, cnt stays null and no reload happens.
			cnt = DbManager.upsertObjects (con, IdentityRole.class, 
					authConfig.DbSchema, authConfig.DbTableRoles, theRoles);
			con.commit();
			
			// Reload all data
			loadData();
		}
		catch (Exception ex)
		{
			Util_Logger.error (logger, "Error creating new role: " + ex.getMessage(), ex);
		}
		finally
		{
			DbManager.freeDbConnection (con);
		}
		return cnt;
	}
	
	/**
	 * Return list of all users
	 * @return
	 */
	@Override
	public List<IdentityPrincipal> getUsers()
	{
		if (identityConfig != null)
		{
			return new ArrayList<IdentityPrincipal>(identityConfig.Users.values());
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Create a new application user
	 * @param ip
	 * @throws Exception 
	 */
	@Override
	public void createUser (IdentityPrincipal ip) throws Exception
	{
		if (ip != null)
		{
			// Normalise user identifier and resolve password hash
			ip.User_Id = ip.User_Id.toUpperCase().trim();
			if (Util.isBlank (ip.Password))
			{
				ip.Password = (identityConfig.Users.get (ip.User_Id.toUpperCase())).Password;
			}
			else
			{
				ip.Password = encyptPassword (ip.Password);
			}
			
			// Create a grant object for each role assigned to the user
			List<IdentityGrants> grants = new ArrayList<IdentityGrants>();
			for (IdentityRole ir : ip.Roles)
			{
				IdentityGrants newGrant = new IdentityGrants();
				newGrant.Role_Id = ir.Role_Id;
				newGrant.Is_Active = ir.Is_Active;
				newGrant.User_Id = ip.User_Id;
				grants.add (newGrant);
			}
			
			// Check if we are adjusting the admin user
			if (ip.User_Id.equalsIgnoreCase ("ADMIN"))
			{
				// Force to active
				if (!Util.intToBoolean (ip.Is_Active))
				{
					ip.Is_Active = 1;
					Util_Logger.warning (logger, "ADMIN user can not be set inactive, re-enabling ADMIN" 
										+ " user before saving user record");
				}
				boolean hasAdminRole = false;
				for (IdentityGrants ig : grants)
				{
					if (ig.Role_Id.equalsIgnoreCase (authConfig.AdminRole))
					{
						if (!Util.intToBoolean (ig.Is_Active))
						{
							ig.Is_Active = 1;
							Util_Logger.warning (logger, "Role [" + authConfig.AdminRole + "] can not be disabled for" 
									+ " ADMIN user, re-enabling before saving user record");
						}
						hasAdminRole = true;
					}
				}
				// Force include administration role
				if (!hasAdminRole)
				{
					IdentityGrants newGrant = new IdentityGrants();
					newGrant.Role_Id = authConfig.AdminRole;
					newGrant.Is_Active = 1;
					newGrant.User_Id = ip.User_Id;
					grants.add (newGrant);
					Util_Logger.warning (logger, "Role [" + authConfig.AdminRole 
											+ "] can not be removed from ADMIN user, adding " 
											+ "before saving user record");
				}
			}
			
			// Save user and grants to database
			Connection con = null;
			try
			{
				// Create or update object
				con = DbManager.getDbConnection();
				// User and grants are written on one connection and committed together.
				DbManager.upsertObject (con, IdentityPrincipal.class, authConfig.DbSchema, 
										authConfig.DbTableUsers, ip);
				
				// Create or update object of each role assigned to the user 
				DbManager.upsertObjects (con, IdentityGrants.class, authConfig.DbSchema, 
										 authConfig.DbTableUserGrants, grants);
				con.commit();
				// Reload so the cache reflects the saved rows. Errors are logged but not rethrown,
				// so the caller cannot tell a failed save.
				loadData();
			}
			catch (Exception ex)
			{
				Util_Logger.error (logger, "Error creating new user: " + ex.getMessage(), ex);
			}
			finally
			{
				DbManager.freeDbConnection (con);
			}
		}
	}
}
