/*
 * A process-wide cache of OAuth access tokens, keyed by token id and shared by caller threads and
 * one daemon housekeeping thread. loadFromProperties turns oauth_* properties into an OAuthConfig.
 * configure registers the built-in providers, validates and records each provider config by id,
 * clears the cache and schedules expireTokens. getToken reuses the unexpired cached token with the
 * latest expiry for a data source and scope; if there is none, generateToken has a fresh copy of
 * the matching provider create and cache one. expireTokens drops expired tokens and renews those
 * that are near expiry and have a usage count above zero.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class OAuthTokenManager {
	
	private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OAuthTokenManager.class);

	/**
	 * Provider configs keyed by config id, looked up case-insensitively because the constructor
	 * builds the map as a TreeMap ordered by String.CASE_INSENSITIVE_ORDER.
	 */
	private Map<String,OAuthProviderConfig> Config;
	private Map<String,OAuthProviderInt> Providers;
	/**
	 * Cached tokens keyed by token id. A ConcurrentHashMap is used because the housekeeping thread
	 * iterates and edits it while callers read and insert, and its iterators do not throw
	 * ConcurrentModificationException.
	 */
	private Map<String, OAuthAccessToken> Tokens = new ConcurrentHashMap<>();

	private OAuthTokenManager() {
		Providers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Config = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}
	
	/**
	 * Holder idiom: the instance is created when getInstance first touches the holder class, and
	 * JVM class initialisation makes that happen only once.
	 */
	private static class SingletonHolder { 
		private static OAuthTokenManager instance = new OAuthTokenManager();
	}

	public static OAuthTokenManager getInstance() {
		return SingletonHolder.instance;
	}
	
	public void configure(final OAuthConfig theOAuthConfig) throws Exception {
		if (theOAuthConfig != null) {
			Util_Logger.info(logger, "Initialising OAuth token manager");
			/* register our provider classes */
			Providers.clear();
			registerProvider(new OAuthProviderDefault());
			registerProvider(new OAuthProviderGoogle());

			/* validate our providers and record the config */
			boolean isOK = true;
			Config.clear();
			for (OAuthProviderConfig theConfig : theOAuthConfig.getConfig()) {
				// getProvider throws for an unknown provider name, which stops configure partway
				// through, after the providers and configs have already been cleared.
				OAuthProviderInt theProvider = getProvider(theConfig.getProvider());
				// Every config is validated and recorded, even after an earlier one fails.
				isOK = theProvider.validateConfig(theConfig) && isOK;
				Config.put(theConfig.getId(), theConfig);
			}
			// A failed validation is only logged; the config stays recorded and tokens can still
			// be requested against it.
			if (!isOK)
				Util_Logger.error(LogMarker.SECURITY, logger, "Unable to initialise OAuth manager");
			
			/* schedule the token cache validations */
			Tokens.clear();
			// The delay in seconds between cache checks, 60 by default from loadFromProperties; a
			// value of zero or less makes scheduleWithFixedDelay throw IllegalArgumentException.
			int cycletime = theOAuthConfig.getTokenEvictionCycleSecs();
			ScheduledExecutorService tp = Executors.newScheduledThreadPool(1, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					t.setName("OAUTH_TOKEN_MANAGER");
					// A daemon thread, so the scheduler does not keep the JVM alive at shutdown.
					t.setDaemon(true);
					return t;
				}
			});
			// The first run comes one second after configure, and each later run comes cycletime
			// seconds after the previous one finishes, so runs never overlap. An exception
			// escaping expireTokens would stop any further runs.
			tp.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					OAuthTokenManager.getInstance().expireTokens();
				}
			}, 1, cycletime, TimeUnit.SECONDS);
		}
	}

	/**
	 * A provider whose id matches an existing one, ignoring case, replaces it.
	 */
	public void registerProvider(OAuthProviderInt theProvider) {
		Providers.put(theProvider.getId(), theProvider);
	}

	public OAuthProviderInt getProvider(final String theProviderId) throws Exception {
		OAuthProviderInt theProvider = Providers.get(theProviderId);
		if (theProvider == null)
			throw new Exception("Unknown OAuth provider [" + theProviderId + "]");
		
		/* clone */
		return theProvider.getClass().getDeclaredConstructor().newInstance();
	}

	/**
	 * Expired tokens are only removed. Refresh applies only to unexpired tokens that are inside
	 * their refresh window and have a usage count above zero, so a token that nobody reused is
	 * left to expire. Tokens are collected first and the map is edited afterwards.
	 */
	private void expireTokens() {
		Util_Logger.info(logger, "Validating OAuth token cache");
		List<OAuthAccessToken> theExpiredTokens = new ArrayList<>();
		List<OAuthAccessToken> theRefreshTokens = new ArrayList<>();
		for (OAuthAccessToken theToken : Tokens.values()) {
			if (theToken.isExpired()) {
				Util_Logger.debug(LogMarker.SECURITY, logger, "Expiring OAuth token [%s] issued for access to data source [%s]", theToken.getId(), theToken.getDataSource());
				theExpiredTokens.add(theToken);
			} else if (theToken.isReadyToRefresh() && theToken.getNoUsages() > 0) {
				theRefreshTokens.add(theToken);
			}
		}
		for (OAuthAccessToken theToken : theExpiredTokens) {
			Tokens.remove(theToken.getId());
			Util_Logger.debug(LogMarker.SECURITY, logger, "Removing expired OAuth token [%s] for data source [%s]", theToken.getId(), theToken.getDataSource());
		}
		for (OAuthAccessToken theToken : theRefreshTokens) {
			try {
				Util_Logger.debug(logger, "Refreshing OAuth token for data source [%s] expiring [%s]", theToken.getDataSource(), Util.dateToStr(theToken.getExpiryDate(), "dd/MM/yyyy HH:mm:ss"));
				// The old token stays cached until it expires; getToken picks whichever matching
				// token expires latest.
				OAuthAccessToken theNewToken = generateToken(theToken.getDataSource(), theToken.getSourceConfig(), theToken.getRequestParams());
				Tokens.put(theNewToken.getId(), theNewToken);
			} catch (Exception e) {
				// A failed refresh is logged as a warning, and the old token stays usable until it
				// expires.
				Util_Logger.warning(LogMarker.SECURITY, logger, "Unable to refresh OAuth token for data source [" + theToken.getDataSource() + "] : " + e.getMessage());
			}
		}
	}

	/**
	 * theConfig is a config id that is looked up in Config. An unknown id, or a provider that
	 * returns null, is reported by throwing an Exception.
	 */
	private OAuthAccessToken generateToken(final String theDataSource, final String theConfig, OAuthTokenRequest theRequestParams) throws Exception {

		OAuthAccessToken theToken = null;
		/* retrieve the configuration and the provider */
		OAuthProviderConfig theProviderConfig = Config.get(theConfig);
		if (theProviderConfig != null) {
			OAuthProviderInt theProvider = getProvider(theProviderConfig.getProvider());
			if (theProvider != null) {
				/* create the token */
				theToken = theProvider.createToken(theProviderConfig, theRequestParams);
				if (theToken != null) {
					/* track the requestor and its unique handle */
					theToken.setDataSource(theDataSource);
					theToken.setSourceConfig(theConfig);
					/* track the request parameters that generated the token */
					theToken.setRequestParams(theRequestParams);
					
					/* ok, derive all our token attributes */
					theToken.deriveTokenAttributes(theProviderConfig);
					
					/* register index our token */
					Tokens.put(theToken.getId(), theToken);
					Util_Logger.debug(LogMarker.SECURITY, logger, "Created OAuth token [%s] for data source [%s]", theToken.getId(), theDataSource);	
				} else {
					throw new Exception("Unable to generate Oauth token for OAuth provider [" + theProviderConfig.getProvider() + "] with config [" + theConfig + "]");
				}
			} else {
				throw new Exception("Invalid OAuth provider [" + theProviderConfig.getProvider() + "] detected for Oauth config [" + theConfig + "]");
			}
		} else {
			throw new Exception("Invalid OAuth config [" + theConfig + "] detected for data source [" + theDataSource + "]");
		}
		return theToken;
	}
	
	/**
	 * Data source names are compared ignoring case, and a blank scope matches any token. For
	 * example, with two unexpired tokens for data source db1 expiring at 10:00 and 10:30, the
	 * 10:30 one is returned and its usage count goes up. A newly generated token is returned
	 * without an increment.
	 */
	public final OAuthAccessToken getToken(final String theDataSource, final String theConfig, OAuthTokenRequest theRequestParams) throws Exception {

		OAuthAccessToken theToken = null;
		/* attempt */
		final String theScope = theRequestParams.scope;
		for (OAuthAccessToken theExisting : Tokens.values()) {
			/* looking for a non-expired token based on the data source and the required scope */
			if (theExisting.getDataSource().equalsIgnoreCase(theDataSource) && (Util.isBlank(theScope) || theExisting.getTokenHasScope(theScope)) && !theExisting.isExpired()) {
				if (theToken == null) {
					theToken = theExisting;
				} else {
					/* we want the one with the LATEST expiry */
					if (theToken.getExpiryDate().before(theExisting.getExpiryDate()))
						theToken = theExisting;
				}
			}
		}
		if (theToken == null) {
			theToken = generateToken(theDataSource, theConfig, theRequestParams);
		} else {
			theToken.incrementUsages();
		}
		return theToken;
	}


	/**
	 * Returns null when oauth_config_list is blank. For example, oauth_config_list=a,b yields two
	 * configs, read from keys such as oauth_a_request_url and oauth_b_provider. The provider
	 * defaults to DEFAULT, the refresh lead time to 60 seconds and the eviction cycle to 60
	 * seconds. A non-numeric value in a numeric setting makes Integer.parseInt throw.
	 */
	public static OAuthConfig loadFromProperties(final Properties theProperties) throws Exception {
		OAuthConfig theOAuthConfig = null;
		String theConfig = ConfigurationManager.getProperty(theProperties, "oauth_config_list", null);
		if (!Util.isBlank(theConfig)) {
			theOAuthConfig = new OAuthConfig();
			theOAuthConfig.setTokenEvictionCycleSecs(Integer.parseInt(ConfigurationManager.getProperty(theProperties, "oauth_token_eviction_cycle_secs", "60")));
			for (String theConfigItem : Util.getColumns(theConfig, ',')) {
				/* all good if we're blank - nothing specified to configure */
				if (Util.isBlank(theConfigItem))
					continue;
				/* start a provider configuration object */
				OAuthProviderConfig theProviderConfig = new OAuthProviderConfig();
				theProviderConfig.setId(theConfigItem);
				theProviderConfig.setClientId(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_client_id", null));
				theProviderConfig.setClientSecret(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_client_secret", null));
				theProviderConfig.setRequestURL(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_request_url", null));
				theProviderConfig.setUseDefaultSslContext(ConfigurationManager.getPropertyBoolean(theProperties, "oauth_" + theConfigItem + "_default_ssl_context", true));
				theProviderConfig.setProvider(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_provider", "DEFAULT"));
				theProviderConfig.setRefreshBeforeExpirySecs(Integer.parseInt(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_refresh_before_expiry_secs", "60")));
				theProviderConfig.setMediaType(WebContent.MediaType.getEnumByString(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_media_type", WebContent.MediaType.APPLICATION_JSON.label)));
				/* maybe - proxy */
				String theProxyHost = ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_proxy_host", null);
				String theProxyPort = ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_proxy_port", null);
				// A proxy host requires a numeric port; a port given without a host is ignored.
				if (!Util.isBlank(theProxyHost)) {
					if (Util.isBlank(theProxyPort))
						throw new Exception("Missing proxy port for OAuth config source [" + theConfigItem + "]");
					if (!Util.isInteger(theProxyPort))
						throw new Exception("Invalid proxy port [" + theProxyPort + "] for OAuth config source [" + theConfigItem + "]");
					theProviderConfig.setProxy(theProxyHost, Integer.valueOf(theProxyPort));
				}
				theProviderConfig.setServiceAccountKeyFile(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_service_account_key_file", null));
				// Both the key file and the inline contents are stored;
				// OAuthProviderGoogle.validateConfig uses the contents when they are present.
				theProviderConfig.setServiceAccountKeyContents(ConfigurationManager.getProperty(theProperties, "oauth_" + theConfigItem + "_service_account_key_contents", null));
				/* track the provider */
				theOAuthConfig.addConfig(theProviderConfig);
			}
		}
		return theOAuthConfig;
	}
}
