/*
 * Checks credentials against Active Directory, then admits only users who are present and active
 * in the locally loaded identity data. configure adds AD settings checks on top of the base key
 * check. authenticateUser opens and closes an AD connection as the password check, then looks the
 * user up in identityConfig, which loadData fills. Password reset is unsupported.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityProviderAD  extends IdentityProviderBase {

	private static Logger logger = LoggerFactory.getLogger(IdentityProviderAD.class);
		
	@Override
	public String getId() {
		return "ACTIVE_DIRECTORY";
	}
	@Override
	public boolean managesPasswords() {
		return false;
	}
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	@Override
	public void configure(AuthenticationConfig ac) throws Exception {
		super.configure(ac);
		// UseSSL is a Boolean, so null is rejected here before it is unboxed in the test below.
		if( authConfig.ActiveDirectoryUseSSL == null )
			throw new Exception("Missing parameter for ActiveDirectoryUseSSL");
		
		if( Util.isBlank(authConfig.ActiveDirectoryDomainName ) )
			throw new Exception("Missing parameter for ActiveDirectoryDomainName");
		
		// Server name and port are required only when SSL is on.
		if( authConfig.ActiveDirectoryUseSSL ) {
			if( Util.isBlank(authConfig.ActiveDirectoryServerName ) )
				throw new Exception("Missing parameter for ActiveDirectoryServerName");
			if( authConfig.ActiveDirectoryServerPort == null )
				throw new Exception("Missing parameter for ActiveDirectoryServerPort");
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////////////
	// reset password - not supported for ActiveDirectory
	/////////////////////////////////////////////////////////////////////////////////////
	@Override
	public String resetPassword(String Username, String theNewPassword) throws Exception {
		throw new UnsupportedOperationException("Reset password not supported for Active Directory");
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// validate_login
	/////////////////////////////////////////////////////////////////////////////////////
	@Override
	public IdentityPrincipal authenticateUser(String Username, String Password, AuthorisationProviderInt api) {
		IdentityPrincipal user = null;
		try {
			// Opening the connection is the credential check; a failure throws, is logged, and
			// gives a null user. The connection is closed at once.
			ActiveDirectory.getConnection(Username, Password, authConfig.ActiveDirectoryDomainName, authConfig.ActiveDirectoryServerName, authConfig.ActiveDirectoryUseSSL, authConfig.ActiveDirectoryServerPort).close();
			
			// Uses the same upper-cased, trimmed key that loadData builds; if no data has been
			// loaded, the null identityConfig throws and the method returns null.
			IdentityPrincipal ip = identityConfig.Users.get(Username.toUpperCase().trim());
			if( null != ip ) {
				// An inactive user is treated like an unknown one.
				if( !Util.intToBoolean(ip.Is_Active) )
					ip = null;
			}
			user = ip;	
		} catch (Exception e) {
			Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Error processing user login: " + e.getMessage());
		}
    
    return user;
	}
	
}
