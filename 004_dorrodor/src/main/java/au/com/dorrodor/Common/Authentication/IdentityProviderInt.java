/*
 * Declares the contract for identity providers: what each reports about itself and its password
 * handling, authentication into an IdentityPrincipal, configuration and data loading, session and
 * token lifetimes, role and user management, and auditing of user events over a date range.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Defines an identity store used to retrieve and store user's roles and permissions
 * Identity stores include XML file on disk or database repositories
 */
public interface IdentityProviderInt {
    public String getId();
    public boolean managesPasswords();

    /**
     * The authorisation provider is passed in so an implementation can attach roles to the
     * returned principal; the service account provider reads its role list from it.
     */
    public IdentityPrincipal authenticateUser(String Username, String Password, AuthorisationProviderInt api);

    public String resetPassword(String Username, String theNewPassword) throws Exception;

    public boolean checkPasswordComplexityRules(String thePassword);

    public void configure(AuthenticationConfig ac) throws Exception;

    public void loadData();

    public Date getPasswordExpiryWarning(IdentityPrincipal user);

    public Integer getSessionExpiryMins();    

    public Integer getTokenExpiryMins();    

    public List<IdentityRole> getRoles();    

    public int[] updateRoles(List<IdentityRole> items) throws Exception;

    public List<IdentityPrincipal> getUsers();

    public void createUser(IdentityPrincipal src) throws Exception;

    public void recordUserEvent(AuthenticationTokenInt authToken
                                        ,Map<String,String> otherFields
                                        ,IdentityEventTypeEnum eventType
                                        ,String eventDescription) throws Exception;

    public List<IdentityEventAudit> getUserEvents(Date fromDate, Date toDate) throws Exception;
}
