/*
 * Issues and checks stateless JWTs signed with HMAC-SHA256 using a shared secret from the
 * configuration. configure must run first to set the key and the optional expected issuer and
 * audience. createToken builds the claims for a user, signs them and passes the result straight to
 * validateToken, so an issued token is checked by the same rules as an incoming one. No
 * server-side sessions are kept: the session operations either return an empty list or throw
 * UnsupportedOperationException.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.naming.AuthenticationException;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;

public class TokenProviderJWT implements TokenProviderInt {

	private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TokenProviderJWT.class);
	private Key itsSharedKey;
	private String itsExpectedIssuer;
	private String itsExpectedAudience;
	
	public TokenProviderJWT() {
	}
	
	@Override
	public String getProviderId() {
		return "JWT token";
	}

	@Override
	public void configure(AuthenticationConfig theConfig) throws Exception {
		Util_Logger.info(logger, "Initialising authentication manager with JWT access management");
		if (Util.isBlank(theConfig.JWTPublicEncryptionKey))
			throw new Exception("Missing JWT public key configiuration for JWT token manager");
		// The UTF-8 bytes of the configured string are the HMAC secret for both signing and
		// verification; jose4j rejects an HS256 key shorter than 256 bits.
		itsSharedKey = new HmacKey(theConfig.JWTPublicEncryptionKey.getBytes("UTF-8")); 
		itsExpectedAudience = theConfig.JWTExpectedAudience;
		itsExpectedIssuer = theConfig.JWTExpectedIssuer;
	}

	@Override
	public AuthenticationTokenInt createToken(IdentityPrincipal theUser) throws Exception {
	    JwtClaims claims = new JwtClaims();
	    // Issuer and audience are set only when configured, which matches validateToken checking
	    // them only when they are non-blank.
	    if (!Util.isBlank(itsExpectedIssuer))
	    	claims.setIssuer(itsExpectedIssuer);
	    if (!Util.isBlank(itsExpectedAudience))
	    	claims.setAudience(itsExpectedAudience);
	    claims.setExpirationTime(NumericDate.fromMilliseconds(theUser.CreationDate.getTime()));
	    claims.setGeneratedJwtId();
	    claims.setIssuedAtToNow();
	    // Not-before is set two minutes in the past, so a small clock difference between hosts
	    // does not reject a fresh token.
	    claims.setNotBeforeMinutesInThePast(2);
	    claims.setSubject(theUser.User_Id);
	    List<String> theActiveRoles = new ArrayList<String>();
	    // Only active roles go into the Role list claim.
	    for (IdentityRole role : theUser.Roles) {
	    	if (role.getIsActive())
	    		theActiveRoles.add(role.Role_Id);
	    }
	    /* add all claims for our roles */
	    claims.setStringListClaim("Role", theActiveRoles);
	    JsonWebSignature jws = new JsonWebSignature();
	    jws.setPayload(claims.toJson());
	    jws.setKey(itsSharedKey);
	    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
		
	    /* pass our claims into our token in order to validate them */
	    return validateToken(jws.getCompactSerialization());
	}

	@Override
	public AuthenticationTokenInt validateToken(String theJWT) throws AuthenticationException {
		JwtClaims claims = null;
		// Expiry and subject are required, and 30 seconds of clock skew are allowed on time
		// checks. Only HS256 is permitted, so a token using any other algorithm, including none,
		// fails.
		JwtConsumer consumer = new JwtConsumerBuilder()
                .setRequireExpirationTime() 
                .setAllowedClockSkewInSeconds(30) 
                .setRequireSubject()
                .setExpectedIssuer(!Util.isBlank(itsExpectedIssuer), itsExpectedIssuer) 
                .setExpectedAudience(!Util.isBlank(itsExpectedAudience), itsExpectedAudience)
                .setVerificationKey(itsSharedKey)
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.HMAC_SHA256)
                .build();
		try {
		    claims = consumer.processToClaims(theJWT);
		} catch (InvalidJwtException e) {
			// jose4j failures are rethrown as javax.naming.AuthenticationException, carrying only
			// the message.
			throw new AuthenticationException("Invalid JWT: " + e.getMessage());
		}
		return new AuthenticationTokenJWT(theJWT, claims);
	}

	@Override
	public final AuthenticationToken getTokenDetail(final String theSessionKey) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<AuthenticationToken> getSessions() {
		// No sessions are tracked, so this list is always empty.
		return new ArrayList<>();
	}

	@Override
	public String getUserId(final String theSessionKey) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void destroyTokensForUser(String theUserId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void destroyTokenForSession(String theSessionKey) {
		throw new UnsupportedOperationException();
	}
}
