/*
 * Session token backed by an identity principal. The bearer token is the stored session key, while
 * the user id and roles are read from the principal on every call.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuthenticationToken implements AuthenticationTokenInt
{
  public String           SessionKey;
  public IdentityPrincipal IssuedTo;
  public Date             Created;
  public Date             LastAccessed;

  public String getBearerToken()
  {
    return SessionKey;
  }
  
  public String getUserId()
  {
    String theUserId = null;
    if (IssuedTo != null)
    {
      theUserId = IssuedTo.User_Id;
    }
    
    return theUserId;
  }
  
  /**
   * Builds a new list on each call holding only active role ids. The list is empty, never null,
   * when there is no principal or role list.
   */
  public List<String> getRoles()
  {
    List<String> theRoles =  new ArrayList<String>();
    if ((IssuedTo != null) && (IssuedTo.Roles != null))
    {
      for(IdentityRole r : IssuedTo.Roles)
      {
        //only return active roles
        if (r.getIsActive())
        {
          theRoles.add(r.Role_Id);
        }
      }
    }
    
    return theRoles;
  }
  
  public String toString()
  {
    // Gives "null" when IssuedTo is null.
    return String.valueOf(IssuedTo);
  }
}
