package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication / authorisation manager
 */
public class AuthenticationManager 
{
	private static Logger 										logger = LoggerFactory.getLogger 
			(AuthenticationManager.class);
	/**
	 * Keyed by session key. Request threads and the eviction thread both use this map, hence
	 * ConcurrentHashMap.
	 */
	private Map<String, AuthenticationToken> 					Tokens = new ConcurrentHashMap<String, AuthenticationToken>();
	private SecureRandom 										random = new SecureRandom();
	private int 												MaxTokenLifeMins;
	private int 												TokenExpiryMins;
	private int 												TokenEvictionCycleMins;
	private IdentityProviderInt 								IdentityProvider;
	private AuthorisationProviderInt							AuthorisationProvider;
	private String 												AdminRole;
	
	private AuthenticationManager () {}
	
	/**
	 * Lazy initialisation of singleton instance
	 */
	private static class SingletonHolder 
	{
		/**
		 * Built on the first getInstance call. The JVM makes class initialisation thread-safe, so
		 * only one instance ever exists.
		 */
		private static AuthenticationManager instance = new AuthenticationManager();
	}
	
	/**
	 * Get singleton instance
	 * @return
	 */
	public static AuthenticationManager getInstance() 
	{
		return SingletonHolder.instance;
	}
	
	/**
	 * Configure services
	 * @param ac Authentication configuration
	 * @throws Exception
	 */
	public void configure (AuthenticationConfig ac) throws Exception
	{
		Util_Logger.info (logger, "Initialising authentication manager");
		
		// Null settings fall back to defaults: 1440 minutes (24 hours) of absolute life, 60
		// minutes of inactivity and a 5-minute eviction cycle.
		MaxTokenLifeMins = ac.MaxTokenLifeMins == null ? 1440 : ac.MaxTokenLifeMins;
		TokenExpiryMins = ac.TokenExpiryMins == null ? 60 : ac.TokenExpiryMins;
		TokenEvictionCycleMins = ac.TokenEvictionCycleMins == null ? 5 : ac.TokenEvictionCycleMins;
		
		// Instantiate the Identity Provider
		IdentityProvider = (IdentityProviderInt) Class.forName 
				(ac.IdentityProvider).getDeclaredConstructor().newInstance();
		// The class named in configuration must have a no-argument constructor and implement
		// IdentityProviderInt. Otherwise the exception leaves configure and no eviction is
		// scheduled.
		IdentityProvider.configure (ac);
		
		// Instantiate the Authorisation Provider
		AuthorisationProvider = (AuthorisationProviderInt) Class.forName 
				(ac.AuthorisationProvider).getDeclaredConstructor().newInstance();
		
		// This role is added to the required roles of every authorisation check.
		AdminRole = ac.AdminRole;
		
		// Start service to expire tokens on a scheduled basis
		Executors.newScheduledThreadPool (1, new ThreadFactory ()
		{
	    	@Override
	        public Thread newThread(Runnable r) 
	        {
	            Thread thread = Executors.defaultThreadFactory().newThread(r);
	            thread.setName ("AUTHENTICATION_TOKEN_MANAGER");
	            thread.setDaemon (true);
	            return thread;
	        }
		}).scheduleWithFixedDelay (new Runnable() 
		{
			@Override
			public void run() 
			{
				AuthenticationManager.getInstance().expireTokens();
			}
		}, 1, TokenEvictionCycleMins, TimeUnit.MINUTES);
	}
	
	/**
	 * Whether the authentication facility has been enabled
	 * @return
	 */
	public boolean isEnabled()
	{
		// If an identity provider has been loaded, we can enable authentication
		return IdentityProvider != null;
	}
	
	/**
	 * Add token to registry of valid tokens
	 * @param theUser
	 * @return
	 */
	private AuthenticationToken createToken (IdentityPrincipal theUser)
	{
		AuthenticationToken token = new AuthenticationToken();
		token.IssuedTo = theUser;
		token.Created = new Date();
		token.LastAccessed = token.Created;
		// 128 random bits written as upper-case hex. Leading zeros are dropped, so a key can be
		// shorter than 32 characters. Lookups match the exact string.
		token.SessionKey = (new BigInteger 
				(128, random).toString (16)).toUpperCase();
		Tokens.put (token.SessionKey, token);
		return token;
	}
	
	/**
	 * Remove aged tokens from registry
	 */
	private void expireTokens()
	{
		Util_Logger.info (logger, "Validating authentication token registry");
		List<AuthenticationToken> list = new ArrayList<AuthenticationToken>();
		Date dtNow = new Date ();
		// Tokens are collected first and removed afterwards. Iteration is weakly consistent, so a
		// token added during the scan may wait until the next cycle.
		for (AuthenticationToken token : Tokens.values())
		{
			// There are two limits. Example with defaults: created 09:00 and last accessed 09:30
			// means the token expires at 10:30 for inactivity, and at 09:00 the next day at the
			// latest.
			Date dtMaxLife = Util.dateOffset (token.Created, MaxTokenLifeMins, Calendar.MINUTE);
			Date dtExpiry = Util.dateOffset (token.LastAccessed, TokenExpiryMins, Calendar.MINUTE);
			if (dtNow.after (dtMaxLife))
			{
				Util_Logger.info (logger, "Expiring token issued to user " 
						+ token.IssuedTo.User_Id + ", maximum token life exceeded");
				list.add (token);
			}
			else if (dtNow.after (dtExpiry))
			{
				Util_Logger.info (logger, "Expiring token issued to user " 
						+ token.IssuedTo.User_Id + ", token inactivity");
				list.add (token);
			}
		}
		synchronized (Tokens)
		{
			for (AuthenticationToken token : list)
			{
				Tokens.remove (token.SessionKey);
			}
		}
	}
	
	/**
	 * Validate an authorisation token
	 * @param theSessionKey
	 * @return
	 * @throws Exception
	 */
	public boolean validateToken (String theSessionKey) throws Exception
	{
		// Check in memory registry for token
		boolean isValid = false;
		AuthenticationToken token = Tokens.get (theSessionKey);
		if (token != null)
		{
			isValid = true;
			// Only this method refreshes LastAccessed. checkAuthorisation and getAuthorisedContext
			// read the token without extending its inactivity window.
			token.LastAccessed = new Date ();
		}
		else
		{
			// Never returns false; an unknown key throws. A null key makes ConcurrentHashMap.get
			// throw NullPointerException instead.
			throw new Exception ("Invalid token");
		}
		return isValid;
	}
	
	/**
	 * Return token details
	 * @param theSessionKey
	 * @return
	 * @throws Exception
	 */
	private AuthenticationToken getTokenDetail (String theSessionKey) throws Exception
	{
		// Check in memory registry for token
		return Tokens.get (theSessionKey);
	}
	
	/**
	 * Change password for user
	 * @param Username
	 * @param Password
	 * @throws Exception
	 */
	public void updatePassword (String Username, String Password) throws Exception
	{
		IdentityProvider.updatePassword (Username, Password);
	}

	/**
	 * Authenticate user
	 * @param Username
	 * @param Password
	 * @return Token
	 * @throws Exception
	 */
	public String authenticateUser (String Username, String Password) throws Exception
	{
		Util_Logger.info (logger, "Received login request for user " + Username);
		String SessionKey = null;
		try
		{
			// Check with provider
			IdentityPrincipal theUser = IdentityProvider.authenticateUser (Username, Password);
			
			// If valid login credentials, create new token
			if (theUser != null)
			{
				// A rejected login returns null rather than throwing. Provider exceptions are
				// logged and rethrown.
				SessionKey = createToken (theUser).SessionKey;
				Util_Logger.info (logger, "Successfully logged in user " + Username + ", issued token");
			}
			else
			{
				Util_Logger.warning (logger, "Failed login attempt for user " + Username);
			}
		}
		catch (Exception ex)
		{
			Util_Logger.warning (logger, "Error processing login attempt for user " + Username 
					+ ": " + ex.getMessage(), ex);
			throw ex;
		}
		return SessionKey;
	}
	
	/**
	 * Return list of all roles
	 * @return
	 */
	public List<IdentityRole> getRoles ()
	{
		return IdentityProvider.getRoles();
	}
	
	/**
	 * Return identification of identity provider
	 * @return
	 */
	public String getProviderId ()
	{
		return IdentityProvider.getId();
	}
	
	/**
	 * Create a list of new roles
	 * @param theRoles
	 * @throws Exception 
	 */
	public void updateRoles (List<IdentityRole> theRoles) throws Exception
	{
		// cnt[i] is paired with theRoles.get(i), so the counts must come back in the same order. A
		// null result logs nothing.
		int[] cnt = IdentityProvider.updateRoles (theRoles);
		
		if (cnt != null)
		{
			for (int i = 0; i < cnt.length; i++)
			{
				if (cnt[i] > 0)
				{
					Util_Logger.info (logger, "Updated role " + theRoles.get (i).Role_Id);
				}
				else
				{
					Util_Logger.info (logger, "Inserted role " + theRoles.get (i).Role_Id);
				}
			}
		}
	}
	
	/**
	 * Return list of all users
	 * @return
	 */
	public List<IdentityPrincipal> getUsers()
	{
		return  IdentityProvider.getUsers();
	}
	
	/**
	 * Create a new application user
	 * @param ip
	 * @throws Exception 
	 */
	public void createUser (IdentityPrincipal ip) throws Exception
	{
		if (ip != null)
		{
			IdentityProvider.createUser (ip);
			int cnt = 0;
			if (ip.Roles != null)
			{
				for (IdentityRole r : ip.Roles)
				{
					// This count only feeds the log line; roles flagged inactive are left out.
					if (Util.intToBoolean (r.Is_Active))
					{
						cnt++;
					}
				}
			}
			Util_Logger.info (logger, "Saved user " + ip.User_Id + " [" 
						+ (Util.intToBoolean (ip.Is_Active) ? "Active" : "Inactive") 
							+ "] with " + cnt + " active roles");
		}
	}
	
	/**
	 * Check if the user has any of the required roles
	 * @param requiredRoles
	 * @param at
	 * @return
	 */
	private boolean checkRoles (List<String> requiredRoles, AuthenticationToken at)
	{
		boolean authorised = false;
		if (at.IssuedTo.Roles != null)
		{
			for (IdentityRole role : at.IssuedTo.Roles)
			{
				if (requiredRoles != null)
				{
					for (String requiredRole : requiredRoles)
					{
						// Matching ignores case, and any single match is enough. A null entry in
						// requiredRoles throws, and checkAuthorisation turns that into a denial.
						if (requiredRole.equalsIgnoreCase (role.Role_Id))
						{
							authorised = true;
							break;
						}
					}
				}
				if (authorised)
					break;
			}
		}
		return authorised;
	}
	
	/**
	 * Verify that user is authorised to perform an action
	 * @param theSessionKey
	 * @param theResource
	 * @param AdminAccessOnly
	 * @param theContext
	 * @param theAction
	 * @return
	 */
	public boolean checkAuthorisation (String theSessionKey, String theResource, 
									   boolean AdminAccessOnly, String theContext, 
									   AuthorisationActionEnum theAction)
	{
		boolean authorised = false;
		try
		{
			// Get the list of roles required to access resource 
			List<String> requiredRoles = new ArrayList<String>();

			// Check context access
			if (!AdminAccessOnly)
			{
				// Get allowed roles from Authorisation provider
				requiredRoles = AuthorisationProvider.resolveRole (theContext, theAction);
			}
			
			// Always add Administration roles
			requiredRoles.add (AdminRole);
			
			// Retrieve token details
			AuthenticationToken at = AuthenticationManager.getInstance().getTokenDetail (theSessionKey);
			// An unknown or expired token yields false with no warning logged.
			if (at != null)
			{
				// Check if user is authorised with any of the allowed roles
				authorised = checkRoles (requiredRoles, at);
				
				if (!authorised)
				{
					Util_Logger.warning (logger, "Denied access to [" 
							+ at.IssuedTo.User_Id + "] to resource [" + theResource + "]");
				}
			}
		}
		catch (Exception ex)
		{
			// Every failure ends in denial; this method never throws.
			Util_Logger.errorNoRaise (logger, "Unable to perform authorisation: " + ex.getMessage(), ex);
		}
		return authorised;
	}

	/**
	 * Return the authorised context
	 * @param theSessionKey
	 * @return
	 * @throws Exception
	 */
	public String getAuthorisedContext (String theSessionKey) throws Exception
	{
		// Retrieve token details
		AuthenticationToken at = AuthenticationManager.getInstance().getTokenDetail (theSessionKey);
   		// An unknown or expired key makes at null, and the NullPointerException goes to the
   		// caller.
   		return AuthorisationProvider.resolveRolesToContext (theSessionKey, at.IssuedTo.User_Id, AdminRole, at.IssuedTo.Roles);
	}
}
