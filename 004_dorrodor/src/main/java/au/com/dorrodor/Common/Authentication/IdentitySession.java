/*
 * Carries a session's key and cookie, marked transient so serialisation skips them, plus password
 * expiry and session lifetime.
 */
package au.com.dorrodor.Common.Authentication;

import java.net.HttpCookie;
import java.util.Date;

public class IdentitySession {

    //global ids
    public transient String SessionKey;
    public transient java.net.HttpCookie Cookie;

    //... informational
    public Date PasswordExpiry;
    public Integer SessionExpiryMins;

}
