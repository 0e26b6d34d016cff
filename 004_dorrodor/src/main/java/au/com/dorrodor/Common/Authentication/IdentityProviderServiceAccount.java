/*
 * Authenticates one fixed service account whose username, password and optional admin role come
 * from the authentication configuration rather than a user store. configure must run before
 * authenticateUser because it validates the credentials and copies them into fields. A successful
 * login builds a new active principal with every role the authorisation provider lists, plus the
 * admin role when one is set. Failures are logged, not thrown.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityProviderServiceAccount extends IdentityProviderBase {
    private static Logger logger = LoggerFactory.getLogger(IdentityProviderServiceAccount.class);

    private String serviceAccountUsername;
    private String serviceAccountPassword;
    private String adminRole;

    public IdentityProviderServiceAccount() {

    }

    @Override
    public String getId() {
        return "SERVICE_ACCOUNT";
    }

    @Override
    public boolean managesPasswords() {
        return false;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    @Override
    public void configure(AuthenticationConfig ac) throws Exception {
        // The checks below read the inherited authConfig field rather than ac directly.
        super.configure(ac);

        if (Util.isBlank(authConfig.ServiceAccountUsername))
            throw new Exception("Missing parameter for ServiceAccountUsername");
        if (Util.isBlank(authConfig.ServiceAccountPassword))
            throw new Exception("Missing parameter for ServiceAccountPassword");

        this.serviceAccountUsername = authConfig.ServiceAccountUsername;
        this.serviceAccountPassword = authConfig.ServiceAccountPassword;
        // AdminRole is not validated; a blank value means login grants no extra role.
        this.adminRole = authConfig.AdminRole;
    }

    @Override
    public String resetPassword(String Username, String theNewPassword) throws Exception {
        throw new UnsupportedOperationException("Reset password not supported for Active Directory");
    }

    @Override
    public IdentityPrincipal authenticateUser(String Username, String Password, AuthorisationProviderInt api) {
        IdentityPrincipal loggedInFrom = null;
        try {
            // The username match ignores case, so "SVC" matches "svc", but the password must match
            // exactly. A null Username or Password throws NullPointerException, which the catch
            // below logs.
            if (!Username.equalsIgnoreCase(this.serviceAccountUsername)
                    || !Password.equals(this.serviceAccountPassword)) {
                throw new Exception("Invalid credentials");
            }

            loggedInFrom = new IdentityPrincipal();
            // The account has no stored record, so its creation and password-change dates are both
            // set to the login time.
            loggedInFrom.CreationDate = TimeManager.getCurrDate();
            loggedInFrom.Is_Active = Util.booleanToInt(true);
            loggedInFrom.User_Id = Username;
            loggedInFrom.PasswordChangedDate = TimeManager.getCurrDate();

            List<String> rolesForUser = api.getRoleList();
            for (String role : rolesForUser) {
                IdentityRole identityRole = new IdentityRole();
                identityRole.Is_Active = Util.booleanToInt(true);
                identityRole.Role_Id = role;
                loggedInFrom.Roles.add(identityRole);
            }

            // The admin role is appended after the listed roles without a duplicate check, so it
            // can appear twice.
            if (!Util.isBlank(this.adminRole)) {
                IdentityRole identityRole = new IdentityRole();
                identityRole.Is_Active = Util.booleanToInt(true);
                identityRole.Role_Id = this.adminRole;
                loggedInFrom.Roles.add(identityRole);
            }

        } catch (Exception e) {
            // The error is logged under the security marker and not rethrown, so callers see only
            // the returned principal.
            Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Error processing user login: " + e.getMessage());
        }

        return loggedInFrom;
    }
}
