/*
 * Holds one OAuth access token as parsed from a provider's JSON reply, plus bookkeeping the reply
 * lacks. Gson fills the four annotated fields. The constructor and field initialiser give each
 * token a random id, an empty scope list and a creation time equal to when the object was built.
 * deriveTokenAttributes must run before the refresh and expiry checks, because it turns expires_in
 * into dates and splits the scope text; until then refreshAt and expiryDate are null.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;

import com.google.gson.annotations.SerializedName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OAuthAccessToken
{
	// Token id (uuid)
	private String					itsId;

	// Where token is to be used
	private String					itsDataSource;

	@SerializedName("scope")
	private String					itsScope;

	@SerializedName("access_token")
	private String					itsAccessToken;

	@SerializedName("token_type")
	private String					itsTokenType;

	// Duration that the access token is valid for
	@SerializedName("expires_in")
	private volatile int			 itsExpiresIn;

	// Date at which token was created
	private Date					creationDate = TimeManager.getCurrDate();
	
	// Date after which token is ready to be refreshed
	private Date					refreshAt;
	
	// Date at which token expires
	private Date					expiryDate;
	
	private List<String>					itsScopeList;

	/**
	 * Usage count, volatile so unsynchronized readers see the latest value; increments go through
	 * the synchronized incrementUsages so none are lost.
	 */
	private volatile int			itsNoUses;

	// Configuration from which OAuth token was created from
	private String					itsSourceConfig;
	
	private OAuthTokenRequest		itsRequestParams;

	public OAuthAccessToken()
	{
		itsId           = UUID.randomUUID().toString();
		itsScopeList	= new ArrayList<String>();
	}

	public String getId( )
	{
		return itsId;
	}

	public String getDataSource( )
	{
		return itsDataSource;
	}
	public void setDataSource( String theDataSource )
	{
		itsDataSource = theDataSource;
	}

	public String getScope( )
	{
		return itsScope;
	}
	public void setScope( String theScope )
	{
		itsScope = theScope;
	}

	public String getAccessToken( )
	{
		return itsAccessToken;
	}
	public void setAccessToken( String theAccessToken )
	{
		itsAccessToken = theAccessToken;
	}

	public String getTokenType( )
	{
		return itsTokenType;
	}
	public void setTokenType( String theTokenType )
	{
		itsTokenType = theTokenType;
	}

	public int getExpiresIn( )
	{
		return itsExpiresIn;
	}
	public void setExpiresIn( int theExpiresIn )
	{
		itsExpiresIn = theExpiresIn;
	}

	/**
	 * Offsets are seconds from creation. With expires_in 3600 and a refresh margin of 300,
	 * refreshAt is creation + 3300 s and expiryDate is creation + 3600 s. A margin larger than
	 * expires_in puts refreshAt before creation, making the token ready to refresh at once. Scope
	 * text is split on spaces.
	 */
	public void deriveTokenAttributes(OAuthProviderConfig c) {
		refreshAt = Util.dateOffset(creationDate, getExpiresIn() - c.getRefreshBeforeExpirySecs(), Calendar.SECOND);
		expiryDate = Util.dateOffset( creationDate, itsExpiresIn, Calendar.SECOND );
		itsScopeList = Util.getList( itsScope, ' ' );
	}

	public Date getCreationDate( )
	{
		return creationDate;
	}

	public Date getExpiryDate( )
	{
		return expiryDate;
	}

	/**
	 * Comparison is strictly after, so at the exact refresh instant this still returns false.
	 */
	public boolean isReadyToRefresh( )
	{
		return TimeManager.getCurrDate().after( refreshAt );
	}

	public boolean isExpired( )
	{
		return TimeManager.getCurrDate().after( getExpiryDate() );
	}
	
	public boolean getTokenHasScope( String theScope )
	{
		// Exact, case-sensitive match against the split scopes; the list is empty until
		// deriveTokenAttributes runs, so this is false before then.
		return itsScopeList.contains( theScope );
	}

	@SuppressFBWarnings(value="VO_VOLATILE_INCREMENT", justification="Method is synchronized")
	public synchronized void incrementUsages( )
	{
		itsNoUses++;
	}

	public int getNoUsages( )
	{
		return itsNoUses;
	}
	
	public String getSourceConfig( ) {
		return itsSourceConfig;
	}
	public void setSourceConfig( String itsSourceConfigs ) {
		this.itsSourceConfig = itsSourceConfigs;
	}
	
	public OAuthTokenRequest getRequestParams( ) {
		return itsRequestParams;
	}
	public void setRequestParams( OAuthTokenRequest theRequestParams ) {
		itsRequestParams = theRequestParams;
	}
	
}
