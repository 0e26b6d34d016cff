/*
 * Holds an access token with an expiry date and an optional region; the region is set separately,
 * not by the constructor.
 */
package au.com.dorrodor.Common.Authentication;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

public class BasicAccessToken
{
  private String    Token;
  private Date      ExpiryDate;
  private String    Region;
  
  @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")    
  public BasicAccessToken(String theToken, Date theExpiryDate)
  {
    Token       = theToken;
    ExpiryDate = theExpiryDate;
  }
  
  public String getToken()
  {
    return Token;
  }
  
  /**
   * A missing expiry counts as expired; otherwise the token is expired once its expiry falls
   * strictly before now.
   */
  public boolean isExpired()
  {
    if (ExpiryDate == null)
    {
      return true;
    }
    else
    {
      return ExpiryDate.before(new java.util.Date());
    }
  }
  
  public String getRegion()
  {
    return Region;
  }
  
  public void setRegion(String region)
  {
    Region = region;
  }
  
}
