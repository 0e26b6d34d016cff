package au.com.dorrodor.Common.Authentication;

import java.util.List;

public interface AuthenticationTokenInt
{
  /*
   * After authentication a user is issued a token, this token is re-used to perform requests as the same user until the token expires.
   */
  public String       getBearerToken();
  
  /*
   * A user has a unique username/user_id
   */
  public String       getUserId();

  /*
   * The roles of the token holder, used by the AuthorisationProvider
   */
  public List<String> getRoles();
  
  public String       toString();
}
