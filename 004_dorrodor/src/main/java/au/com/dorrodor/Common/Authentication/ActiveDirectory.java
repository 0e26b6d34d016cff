package au.com.dorrodor.Common.Authentication;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Binds to an Active Directory (or other LDAP) server over JNDI with a user's credentials; a
 * successful bind proves the password.
 */
public class ActiveDirectory {

	private ActiveDirectory() {}

	/**
	 * Opens an LDAP context bound as the user.
	 *
	 * @param theUsername the user name; a name without "@" or "=" is bound as user@domain
	 * @param thePassword the password, which must not be blank (a blank simple bind is anonymous)
	 * @param theDomainName the domain name, also the host when no server name is given
	 * @param theServerName the directory server host, optional
	 * @param theUseSSL true for ldaps
	 * @param thePort the port, 636 or 389 when null
	 * @return the bound context, to be closed by the caller
	 * @throws NamingException if the bind fails
	 */
	public static LdapContext getConnection(String theUsername, String thePassword, String theDomainName, String theServerName, Boolean theUseSSL, Integer thePort) throws NamingException {
		// Checked first because an empty password would make a simple bind anonymous, and it would
		// seem to succeed.
		if (thePassword == null || thePassword.isEmpty())
			throw new AuthenticationException("Missing password for [" + theUsername + "]");

		// SSL unless explicitly false, so a null flag means ldaps.
		boolean useSSL = theUseSSL == null || theUseSSL;
		String host = (theServerName == null || theServerName.isBlank()) ? theDomainName : theServerName;
		int port = (thePort != null) ? thePort : (useSSL ? 636 : 389);
		// A name with "@" is taken as a user principal name and one with "=" as a distinguished
		// name; both are bound as given.
		String principal = (theUsername.contains("@") || theUsername.contains("=")) ? theUsername : theUsername + "@" + theDomainName;

		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (useSSL ? "ldaps://" : "ldap://") + host + ":" + port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, thePassword);

		// The bind happens here: a wrong password throws AuthenticationException rather than
		// returning a context.
		return new InitialLdapContext(env, null);
	}
}
