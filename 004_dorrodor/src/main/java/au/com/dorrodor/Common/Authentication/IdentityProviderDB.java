/*
 * Checks, changes and sets local users' passwords, keeping each as a hex SHA-256 digest of the
 * optional configured key bytes followed by the password bytes. Users are looked up in
 * identityConfig.Users by upper-cased, trimmed user name. configure calls the base configure, then
 * checks the key's format. resetPassword hashes the new password, updates the in-memory principal
 * and writes it to the users table through DbManager. authenticateUser hashes the supplied
 * password the same way and compares it with the stored digest, then applies the active flag and
 * the expiry rule.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityProviderDB extends IdentityProviderBase{
    private static Logger logger = LoggerFactory.getLogger(IdentityProviderDB.class);

    public IdentityProviderDB(){

    }
    @Override
    public String getId(){
        return "LOCAL_IDENTITY_STORE";
    }
    @Override
    public boolean managesPasswords(){
        return true;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    @Override
    public void configure(AuthenticationConfig ac) throws Exception {
        super.configure(ac);

        //... validate and configure
        if(!Util.isBlank(authConfig.PasswordEncryptionKey))
        {
            // Both checks run only when a key is set; a blank key means passwords are hashed
            // without a prefix. A 32-digit hex key decodes to 16 bytes when it is fed into the
            // digest.
            if(authConfig.PasswordEncryptionKey.length() != 32) throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
            if(!Util.isHex(authConfig.PasswordEncryptionKey)) throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
        }

    }

    @Override
    public String resetPassword(String Username, String theNewPassword) throws Exception {
        String result = null;
        IdentityPrincipal user = null;

        if(Util.isBlank(Username)) throw new Exception("Missing Username");
        if(Util.isBlank(theNewPassword)) throw new Exception("Missing Password");

        // The lookup key is normalised first, so " alice " and "Alice" both find the entry stored
        // under "ALICE".
        user = identityConfig.Users.get(Username.toUpperCase().trim());
        if(user == null)
        {
            throw new Exception("Unknown user " + Username);
        }

        if(!checkPasswordComplexityRules(theNewPassword))
        {
            throw new Exception("Password does not meet complexity rules");
        }

        // The in-memory principal is changed before the database write below. If that write
        // throws, the new digest and date are already in memory.
        user.Password = encyptPassword(theNewPassword);
        user.PasswordChangedDate = new Date();

        Connection sqlConn = null;
        try {
            sqlConn = DbManager.getDbConnection();

            //...update user
            DbManager.updateObject(sqlConn, 
                IdentityPrincipal.class, 
                authConfig.DbSchema, 
                authConfig.DbTableUsers, 
                user);

            // Commits explicitly so the update is persisted before the connection is handed back
            // in the finally block.
            sqlConn.commit();

            Util_Logger.info(LogMarker.SECURITY, logger, "Successfully updated password for user " + Username);

            StringBuilder sbResult = new StringBuilder();
            sbResult.append("Successfully updated password for user ").append(Username);

            if(authConfig.PasswordExpiryDays != null)
            {
                // The reported expiry counts from now, matching the change date just set. For
                // example, with PasswordExpiryDays of 90, it is now plus 90 days.
                Date expiryDate = Util.dateOffset(new Date(), authConfig.PasswordExpiryDays, Calendar.DATE);
                sbResult.append(", expires ");
                sbResult.append(Util.dateToStr(expiryDate, "dd/MM/yyyy HH:mm:ss"));
            }

            result = sbResult.toString();

        } finally {
            // Runs on success and on failure. sqlConn is still null if getDbConnection itself
            // threw.
            DbManager.freeDbConnection(sqlConn);
        }    

        return result;
    }

    @Override
    public boolean checkPasswordComplexityRules(String thePassword)
    {
        boolean result = true;

        // A blank regex lets every password pass. Otherwise String.matches needs the whole
        // password to match, so with ".{8,}" the password "abc" is rejected.
        if(!Util.isBlank(authConfig.PasswordValidationRegex))
        {
            result = false;
            if(thePassword.matches(authConfig.PasswordValidationRegex)) result = true;
        }

        return result;
    }

    @Override
    public Date getPasswordExpiryWarning(IdentityPrincipal user)
    {
        Date result = null;

        // Any missing setting or change date turns the warning off.
        if(authConfig.PasswordExpiryDays == null || authConfig.PasswordExpiryWarningDays == null || user.PasswordChangedDate == null) return null;

        Date expiryDate = Util.dateOffset(user.PasswordChangedDate, authConfig.PasswordExpiryDays, Calendar.DATE);
        // Example: changed on day 0 with 90 expiry days and 14 warning days gives expiry on day 90
        // and warning from day 76. From day 76 on, including after expiry, the expiry date is
        // returned; before that, null.
        Date warningDate = Util.dateOffset(expiryDate, -authConfig.PasswordExpiryWarningDays, Calendar.DATE);

        if(warningDate.before(new Date())) result = expiryDate;

        return result;
    }

    /**
     * Hashes a given password with SHA-256, prefixed by the configured key if any
     * @param thePassword password in plain text
     * @return hex-encoded password hash (an error throws, so never null)
     * @throws Exception
     */
    private String encyptPassword(String thePassword) throws Exception
    {
        String result = null;

        try {

            // The key bytes go in before the password bytes, so the same password gives a
            // different digest under a different key. Existing digests only match while the key
            // stays the same.
            MessageDigest messageDigest = java.security.MessageDigest.getInstance("SHA-256");
            if(!Util.isBlank(authConfig.PasswordEncryptionKey))
            {
                messageDigest.update(Hex.decodeHex(authConfig.PasswordEncryptionKey.toCharArray()));
            }
            byte md_bytes[];

            //... hash the password
            md_bytes = messageDigest.digest(thePassword.getBytes());
            // A SHA-256 digest is 32 bytes, so this is a 64-character lowercase hex string. That
            // is the form stored in Password and compared in authenticateUser.
            result = Hex.encodeHexString(md_bytes);
        }
        catch (Exception e) {
            Util_Logger.error(LogMarker.SECURITY, logger, e, "Error encrypting password: " + e.getMessage());
        }

        return result;

    }

    @Override
    public IdentityPrincipal authenticateUser(String Username, String Password, AuthorisationProviderInt api)
    {
        IdentityPrincipal loggedInFrom = null;
        try
        {
            //..validate against local database
            IdentityPrincipal authPrincipal = this.identityConfig.Users.get(Username.toUpperCase().trim());

            if(authPrincipal != null)
            {
                // Inactive users are refused before any hashing, even with a correct password.
                if(!Util.intToBoolean(authPrincipal.Is_Active))
                {                                            
                    Util_Logger.info(LogMarker.SECURITY, logger, "Detected login request for inactive user " + "[" + Username  + "]");                                            
                }else{                        
                    //... check password 
                    //... re-use validation logic from change password function
                    String hashedPassword = encyptPassword(Password);

                    // Hashes are compared as strings, so the stored Password must hold the hex
                    // form produced by encyptPassword.
                    if(!hashedPassword.equals(authPrincipal.Password))
                    {                                
                        Util_Logger.info(LogMarker.SECURITY, logger, "Detected incorrect password for user " + "[" + Username  + "]");
                    }
                    else{
                        //... log in successful
                        //... check for expired password

                        if(authPrincipal.PasswordChangedDate == null || authConfig.PasswordExpiryDays == null)
                        {
                            //... password never expires
                            loggedInFrom = authPrincipal;
                        }else{
                            //... is password expired?
                            Date expiryDate = Util.dateOffset(authPrincipal.PasswordChangedDate, authConfig.PasswordExpiryDays, Calendar.DATE);
                            // Login is refused at or after the expiry instant. For example, with
                            // 90 days, a login made 90 days after the change fails.
                            if(expiryDate.after(new Date()))
                            {
                                loggedInFrom = authPrincipal;
                            }else{
                                Util_Logger.warning(LogMarker.SECURITY, logger, "Detected login for user " + "[" + authPrincipal.User_Id  + "] with expired password");
                            }
                        }
                    }
                }                                                                                    
            }else{
                Util_Logger.info(LogMarker.SECURITY, logger, "Detected login request for unknown user " + "[" + Username  + "]");
            }
        }
        catch(Exception e)
        {
            // Any exception here, such as a null Username, is logged and loggedInFrom stays null,
            // so the caller sees a failed login.
            Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Error processing user login: " + e.getMessage());
        }                        

        return loggedInFrom;
    }

    @Override
    protected String createNewUserPassword(String theUserId, String thePassword) throws Exception
    {
        String result = null;

        if (Util.isBlank(thePassword)) {
            //...use existing user's password - i.e. no change
            result = this.identityConfig.Users.get(theUserId.toUpperCase()).Password;
        } else {
            if (checkPasswordComplexityRules(thePassword)) {
                // Returns the digest form, so the new user can log in through authenticateUser.
                result = encyptPassword(thePassword);
            } else {
                throw new Exception("Password does not meet complexity rules");
            }
        }

        return result;
    }
}
