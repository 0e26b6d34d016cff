/*
 * Wraps a raw JWT string and its parsed jose4j claims, and derives the user id and roles from
 * those claims.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.ArrayList;
import java.util.List;

import org.jose4j.jwt.JwtClaims;

public class AuthenticationTokenJWT implements AuthenticationTokenInt
{
  private String     bearerToken;
  private JwtClaims  jwt;
  
  public AuthenticationTokenJWT(String theJwt, JwtClaims jwtClaims)
  {
    bearerToken = theJwt;
    jwt = jwtClaims;
  }
  
  public String getBearerToken()
  {
    return bearerToken;
  }
  
  public String getUserId()
  {
    String theUserId = null;
    try
    {
      // Joins issuer and JWT id with a dash, so issuer idp and id 42 give idp-42; any claim read
      // failure gives null.
      theUserId = jwt.getIssuer() + "-" + jwt.getJwtId();      
    }
    catch (Exception e)
    {}
    
    return theUserId;
  }
  
  public List<String> getRoles()
  {
    List<String> theRoles = null;
    try
    {
      // Roles come from the Role claim; the result is null when the claim cannot be read.
      theRoles = (List)jwt.getClaimValue("Role", ArrayList.class);      
    }
    catch (Exception e)
    {}
    
    return theRoles;
  }
  
  public String toString()
  {
    return jwt.toJson();
  }
}
