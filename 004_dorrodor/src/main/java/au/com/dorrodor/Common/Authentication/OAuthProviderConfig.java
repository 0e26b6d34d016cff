/*
 * Settings bean describing how to reach one OAuth provider: token URL, client credentials, refresh
 * margin, proxy, request encoding, SSL choice and service-account key source. Values are stored as
 * given. Only the client id and secret are processed on the way out: each read passes the stored
 * text through ConfigTokenResolver with trace-level logging. So the resolved value is computed
 * afresh on every call, and a resolution failure surfaces as an exception from the getter.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigTokenResolverParams;
import au.com.dorrodor.Common.Web.WebContent;

public class OAuthProviderConfig
{
	// Unique identifier of an OAuth configuration
	private String		itsId;

	// Request URL used to obtain OAuth token
	private String		itsRequestURL;
	
	// OAuth client/auth ID
	private String      itsClientId;
	
	// Oauth client secret
	private String      itsClientSecret;
	
	// Number of seconds before token expiry that a new one is obtained
	private int			itsRefreshBeforeExpirySecs;
	
	private String		itsProvider;
	
	// Proxy settings
	private String      itsProxyHost;
	/**
	 * Boxed, so it stays null until setProxy is called; the default provider reads it only when a
	 * proxy host is set.
	 */
	private Integer     itsProxyPort;
	
	// Type of URL encoding to use for requests sent to provider
	private WebContent.MediaType itsMediaType;
	
	/**
	 * When true, the default provider asks its WebClient to use the default SSL context.
	 */
	private boolean		itsUseDefaultSslContext;
	
	// Service account authentication parameters
	private String itsServiceAccountKeyFile;
	private String itsServiceAccountKeyContents;
	
	public String getId( )
	{
		return itsId;
	}
	public void setId( String theId )
	{
		itsId = theId;
	}
	public String getRequestURL( )
	{
		return itsRequestURL;
	}
	public void setRequestURL( String theRequestURL )
	{
		itsRequestURL = theRequestURL;
	}
	/**
	 * Resolved on every call, not cached.
	 */
	public String getClientId() throws Exception
	{
		return ConfigTokenResolver.process( new ConfigTokenResolverParams( itsClientId ).setLogAtTrace() );
	}
	public void setClientId(String theClientId)
	{
		itsClientId = theClientId;
	}
	public String getClientSecret() throws Exception
	{
		return ConfigTokenResolver.process( new ConfigTokenResolverParams( itsClientSecret ).setLogAtTrace() );
	}
	public void setClientSecret(String theClientSecret)
	{
		itsClientSecret = theClientSecret;
	}
	/**
	 * Margin that OAuthAccessToken subtracts from expires_in when deriving its refresh date.
	 */
	public int getRefreshBeforeExpirySecs() {
		return itsRefreshBeforeExpirySecs;
	}
	public void setRefreshBeforeExpirySecs(int itsRefreshBeforeExpirySecs) {
		this.itsRefreshBeforeExpirySecs = itsRefreshBeforeExpirySecs;
	}
	public String getProvider() {
		return itsProvider;
	}
	public void setProvider(String itsProvider) {
		this.itsProvider = itsProvider;
	}
	/**
	 * Host and port are set together; the int port is autoboxed into the Integer field.
	 */
	public void setProxy(String theProxyHost, int theProxyPort) {
		itsProxyHost = theProxyHost;
		itsProxyPort = theProxyPort;
	}
	public String getProxyHost() {
		return itsProxyHost;
	}
	public Integer getProxyPort() {
		return itsProxyPort;
	}
	public String getServiceAccountKeyFile() {
		return itsServiceAccountKeyFile;
	}
	public void setServiceAccountKeyFile(String itsServiceAccountKeyFile) {
		this.itsServiceAccountKeyFile = itsServiceAccountKeyFile;
	}
	public String getServiceAccountKeyContents() {
		return itsServiceAccountKeyContents;
	}
	public void setServiceAccountKeyContents(String itsServiceAccountKeyContents) {
		this.itsServiceAccountKeyContents = itsServiceAccountKeyContents;
	}
	public WebContent.MediaType getMediaType() {
		return itsMediaType;
	}
	public void setMediaType(WebContent.MediaType itsMediaType) {
		this.itsMediaType = itsMediaType;
	}
	public boolean getUseDefaultSslContext() {
		return itsUseDefaultSslContext;
	}
	public void setUseDefaultSslContext(boolean itsUseDefaultSslContext) {
		this.itsUseDefaultSslContext = itsUseDefaultSslContext;
	}
	
	
}
