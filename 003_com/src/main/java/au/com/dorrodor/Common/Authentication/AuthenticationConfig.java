package au.com.dorrodor.Common.Authentication;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * Authentication configuration
 */
@XStreamAlias("Authentication")
@SuppressFBWarnings(justification = "Configuration class consumed by trusted code, encapsulation of properties is not really required", 
                    value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE")
public class AuthenticationConfig
{
	/**
	 * Fully qualified name of Identity Provider class
	 */
	public String IdentityProvider;
	
	/**
	 * Fully qualified name of Authorisation Provider class
	 */
	public String AuthorisationProvider;
	
	/**
	 * Administration role
	 */
	public String AdminRole;
	
	/**
	 * Database schema for users
	 */
	public String DbSchema;
	
	/**
	 * Database table name for users
	 */
	public String DbTableUsers;
	
	/**
	 * Database table name for roles
	 */
	public String DbTableRoles;
	
	/**
	 * Database table name for user grants
	 */
	public String DbTableUserGrants;
	
	/**
	 * Expiry time for user cache (in minutes)
	 */
	public int CacheExpiryTimeMins;
	
	/**
	 * Password encryption key
	 */
	public String PasswordEncryptionKey;
	
	/**
	 * Maximum token lifetime (in minutes)
	 */
	public Integer MaxTokenLifeMins;
	
	/**
	 * Expiry time for auth tokens (in minutes)
	 */
	public Integer TokenExpiryMins;
	
	/**
	 * Interval (in minutes) on which to clear expired tokens
	 */
	public Integer TokenEvictionCycleMins;
	
	/**
	 * Initialise object
	 */
	public AuthenticationConfig () 
	{
		// Objects built in code get their defaults here. Objects read by XStream get them through
		// readResolve, because XStream does not run this constructor.
		setDefaultValues();
	}
	
	/**
	 * Set default property values 
	 */
	private void setDefaultValues()
	{
		// Only null fields get a default, so configured values are kept. The other fields get no
		// default here; AuthenticationManager supplies defaults for the token settings.
		if (AdminRole == null)
			AdminRole = "PDR_ADMIN";
		
		if (DbTableUsers == null)
			DbTableUsers = "PDR_MONITOR_USERS";
		
		if (DbTableRoles == null)
			DbTableRoles = "PDR_MONITOR_ROLES";
		
		if (DbTableUserGrants == null)
			DbTableUserGrants = "PDR_MONITOR_USER_GRANTS";
	}
	
	/**
	 * Fix properties on de-serialisation
	 * @return
	 * @throws ObjectStreamException
	 */
	protected Object readResolve() throws ObjectStreamException 
	{
		// XStream calls this after unmarshalling. It returns this same instance, now with the
		// defaults filled in.
		setDefaultValues();  
        return this;     
	}
}
