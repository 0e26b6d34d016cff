package au.com.dorrodor.Common.Authentication;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * Application level configuration parameters for the Authentication Manager
 *
 */
@XStreamAlias("Authentication")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class AuthenticationConfig
{
    //
    // Various implementations of the interfaces used for authorisation and authentication
    //
    public String TokenProvider;
    /**
     * These provider fields hold class names. TokenProvider defaults to TokenProviderSession when
     * it is left unset.
     */
    public String TokenProviderA2A;
    public String IdentityProvider;
    public String AuthorisationProvider;


    public String AdminRole;

    //
    // Schema for the various security related tables
    //
    public String DbSchema;

    //
    // Various tables required for storing data related to the identity provider
    //
    public String DbTableUsers;
    public String DbTableUserEvents;
    public String DbTableRoles;
    public String DbTableUserGrants;

    //
    // Cache timer
    //
    public int CacheExpiryTimeMins;

    //
    // For creating an encyption key for passwords
    //
    public String PasswordEncryptionKey;

    //
    // For token providers
    //
    public Integer MaxTokenLifeMins;
    /**
     * These fields are nullable wrappers. Apart from MaxTokenLifeMins, they have no default here.
     */
    public Integer TokenExpiryMins;
    public Integer TokenEvictionCycleMins;

    //
    // Config items for active directory/ldap authentication
    //
    public Boolean  ActiveDirectoryUseSSL;
    public String  ActiveDirectoryDomainName;
    public String  ActiveDirectoryServerName;
    public Integer ActiveDirectoryServerPort;

    //
    // Password complexity requirements
    //
    public String  PasswordValidationRegex;
    public Integer PasswordExpiryDays;
    public Integer PasswordExpiryWarningDays;

    //
    // Any config file from the application that will store security related objects
    //
    public String XMLConfigFile;

    //
    // For external JWT tokens
    //
    public String JWTPublicEncryptionKey;
    public String JWTExpectedIssuer;
    public String JWTExpectedAudience;

    //
    // Service account credentials
    //
    public String ServiceAccountUsername;
    public String ServiceAccountPassword;

    //
    // Default Constructor
    //
    public AuthenticationConfig()
    {
        // Every field is null at this point, so every default below is applied.
        setDefaultValues();
    }

    /**
     * Set the default values
     */
    private void setDefaultValues()
    {
        //
        // Set the default token provider
        //
        if(TokenProvider == null)
            TokenProvider = TokenProviderSession.class.getName();

        //
        // Set the default admin role
        //
        if(AdminRole == null)
            AdminRole = "PDR_ADMIN";

        //
        // Default table names
        //
        if(DbTableUsers == null)
            DbTableUsers = "PDR_MONITOR_USERS";
        if(DbTableUserEvents == null)
            DbTableUserEvents = "PDR_MONITOR_USER_EVENTS";
        if(DbTableRoles == null)
            DbTableRoles = "PDR_MONITOR_ROLES";
        if(DbTableUserGrants == null)
            DbTableUserGrants = "PDR_MONITOR_USER_GRANTS";

        //
        // Active directory settings
        //
        if(ActiveDirectoryUseSSL == null)
            ActiveDirectoryUseSSL = true;
        // The port default is based on ActiveDirectoryUseSSL after that setting has been resolved:
        // 636 when SSL is on and 389 when it is off. For this reason the SSL default has to be
        // applied first.
        if(ActiveDirectoryServerPort == null)
            ActiveDirectoryServerPort = ActiveDirectoryUseSSL.booleanValue() ? 636 : 389;

        //
        // Default maximum token life
        //
        if(MaxTokenLifeMins == null)
            MaxTokenLifeMins = 1440;
    }

    /**
     * Applies the default values after deserialisation
     */
    protected Object readResolve() throws ObjectStreamException
    {
        // XStream deserialisation does not run the constructor, so fields missing from the XML
        // would stay null. This fills those gaps and keeps any values that were loaded.
        setDefaultValues();
        return this;
    }
}
