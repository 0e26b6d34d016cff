/*
 * Top-level OAuth settings: an ordered list of provider configurations added one at a time, and a
 * token eviction cycle. getConfig returns the live list, not a copy.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.ArrayList;
import java.util.List;

public class OAuthConfig
{
	
	private List<OAuthProviderConfig> itsConfig = new ArrayList<OAuthProviderConfig>();
	private int itsTokenEvictionCycleSecs;
	
	public int getTokenEvictionCycleSecs( ) {
		return itsTokenEvictionCycleSecs;
	}
	public void setTokenEvictionCycleSecs( int tokenEvictionCycleMins ) {
		this.itsTokenEvictionCycleSecs = tokenEvictionCycleMins;
	}
	public List<OAuthProviderConfig> getConfig() {
		return itsConfig;
	}
	public void addConfig(OAuthProviderConfig c) {
		itsConfig.add(c);
	}

}
