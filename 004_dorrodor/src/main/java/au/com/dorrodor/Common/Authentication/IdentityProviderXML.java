/*
 * Keeps users and roles loaded from an XML file and checks, changes and sets their passwords,
 * which it holds and compares as the text given. configure requires the XMLConfigFile path to
 * exist. loadData parses that file with XStream and replaces identityConfig with a fresh store
 * keyed by upper-cased, trimmed user id. All later lookups go through that store. Password changes
 * update the in-memory principals only; nothing here writes back to the file.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityProviderXML extends IdentityProviderBase {
    private static Logger logger = LoggerFactory.getLogger(IdentityProviderXML.class);

    public IdentityProviderXML() {

    }

    @Override
    public String getId() {
        return "XML_IDENTITY_STORE";
    }

    @Override
    public boolean managesPasswords() {
        return true;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    @Override
    public void configure(AuthenticationConfig ac) throws Exception {
        super.configure(ac);

        // ...validate and configure
        if (!Util.isBlank(authConfig.XMLConfigFile)) {
            // The path is checked only at configure time. A file removed later makes loadData
            // fail, and that failure is logged there.
            if (!Files.exists(Path.of(authConfig.XMLConfigFile))) {
                throw new Exception("Configuration for IdentityProviderXML [" + authConfig.XMLConfigFile
                        + "], not found");
            }
        } else {
            throw new Exception("Missing configuration for XMLConfigFile for IdentityProviderXML");
        }
    }

    @Override
    public synchronized void loadData() {
        try {
            XStream converter = XmlUtilities.getConverter();
            // The annotations must be registered before fromXML so the XML element names map onto
            // these three classes.
            converter.processAnnotations(authXMLConfig.class);
            converter.processAnnotations(IdentityPrincipal.class);
            converter.processAnnotations(IdentityRole.class);

            authXMLConfig config = (authXMLConfig) converter.fromXML(new FileReader(authConfig.XMLConfigFile));

            //... normalise data
            AuthIdentityConfig authIdentityStore = new AuthIdentityConfig();

            for (IdentityPrincipal user : config.Users) {
                // User_Id is upper-cased on the principal itself, but only the map key is also
                // trimmed. A user whose id appears twice keeps the later entry, because put
                // replaces the earlier one.
                user.User_Id = user.User_Id.toUpperCase();
                authIdentityStore.Users.put(user.User_Id.toUpperCase().trim(), user);
            }

            for (IdentityRole role : config.Roles) {
                authIdentityStore.Roles.add(role);
            }

            identityConfig = authIdentityStore;

            Util_Logger.info(logger, "Loaded " + identityConfig.Users.size() + " users from XML config");
            Util_Logger.info(logger, "Loaded " + identityConfig.Roles.size() + " roles from XML config");

        } catch (Exception e) {
            Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e,
                    "Error loading user data from XML config: " + e.getMessage());

        }

    }

    @Override
    public String resetPassword(String Username, String theNewPassword) throws Exception {
        String result = null;
        IdentityPrincipal user = null;

        if (Util.isBlank(Username))
            throw new Exception("Missing Username");
        if (Util.isBlank(theNewPassword))
            throw new Exception("Missing Password");

        user = identityConfig.Users.get(Username.toUpperCase().trim());
        if (user == null) {
            throw new Exception("Unknown user " + Username);
        }

        if (!checkPasswordComplexityRules(theNewPassword)) {
            throw new Exception("Password does not meet complexity rules");
        }

        // Only the in-memory principal changes, and the file is left as it was. result is never
        // assigned, so callers get null back.
        user.Password = theNewPassword;
        user.PasswordChangedDate = new Date();

        return result;
    }

    @Override
    public boolean checkPasswordComplexityRules(String thePassword) {
        boolean result = true;

        // A blank regex lets every password pass. Otherwise the whole password must match it.
        if (!Util.isBlank(authConfig.PasswordValidationRegex)) {
            result = false;
            if (thePassword.matches(authConfig.PasswordValidationRegex))
                result = true;
        }

        return result;
    }

    @Override
    public Date getPasswordExpiryWarning(IdentityPrincipal user) {
        Date result = null;

        // Example: changed on day 0 with 90 expiry and 14 warning days gives a warning from day 76
        // and returns the day-90 expiry date. Before day 76 it returns null.
        if (authConfig.PasswordExpiryDays != null && authConfig.PasswordExpiryWarningDays != null && user.PasswordChangedDate != null) {
            Date expiryDate = Util.dateOffset(user.PasswordChangedDate, authConfig.PasswordExpiryDays, Calendar.DATE);
            Date warningDate = Util.dateOffset(expiryDate, -authConfig.PasswordExpiryWarningDays, Calendar.DATE);

            if (warningDate.before(new Date()))
                result = expiryDate;
        }

        return result;
    }

    @Override
    public IdentityPrincipal authenticateUser(String Username, String Password, AuthorisationProviderInt api) {
        IdentityPrincipal loggedInFrom = null;
        try {
            // ..validate against loaded XML config
            IdentityPrincipal authPrincipal = this.identityConfig.Users.get(Username.toUpperCase().trim());

            if (authPrincipal != null) {
                if (!Util.intToBoolean(authPrincipal.Is_Active)) {
                    Util_Logger.info(LogMarker.SECURITY, logger,
                            "Detected login request for inactive user " + "[" + Username + "]");
                } else {
                    // MessageDigest.isEqual checks the full arrays without stopping at the first
                    // differing byte. A null stored password never matches, and a null supplied
                    // password throws and is caught below.
                    if (!MessageDigest.isEqual(Password.getBytes(StandardCharsets.UTF_8), authPrincipal.Password == null
                            ? null : authPrincipal.Password.getBytes(StandardCharsets.UTF_8))) {
                        Util_Logger.info(LogMarker.SECURITY, logger,
                                "Detected incorrect password for user " + "[" + Username + "]");
                    } else {
                        // ... log in successful
                        // ... check for expired password
                        if (authPrincipal.PasswordChangedDate == null || authConfig.PasswordExpiryDays == null) {
                            // password never expires
                            loggedInFrom = authPrincipal;
                        } else {
                            // is password expired?
                            Date expiryDate = Util.dateOffset(authPrincipal.PasswordChangedDate,
                                    authConfig.PasswordExpiryDays, Calendar.DATE);
                            // At or after expiry, the login is refused even with a correct
                            // password.
                            if (expiryDate.after(new Date())) {
                                loggedInFrom = authPrincipal;
                            } else {
                                Util_Logger.warning(LogMarker.SECURITY, logger, "Detected login for user " + "["
                                        + authPrincipal.User_Id + "] with expired password");
                            }
                        }
                    }
                }
            } else {
                Util_Logger.info(LogMarker.SECURITY, logger,
                        "Detected login request for unknown user " + "[" + Username + "]");
            }

        } catch (Exception e) {
            // Any exception ends in a null result, so it counts as a failed login.
            Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Error processing user login: " + e.getMessage());
        }

        return loggedInFrom;
    }

    @Override
    protected String createNewUserPassword(String theUserId, String thePassword) throws Exception {
        String result = null;

        if (Util.isBlank(thePassword)) {
            // ...use existing user's password - i.e. no change
            result = this.identityConfig.Users.get(theUserId.toUpperCase()).Password;
        } else {
            if (checkPasswordComplexityRules(thePassword)) {
                // The password is returned as given, the same form authenticateUser compares byte
                // for byte.
                result = thePassword;
            } else {
                throw new Exception("Password does not meet complexity rules");
            }
        }

        return result;
    }

}
