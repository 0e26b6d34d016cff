package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.naming.AuthenticationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session-based token provider: tokens live only in this in-memory map, keyed by a random hex
 * session key, and are evicted on a fixed schedule.
 */
public class TokenProviderSession implements TokenProviderInt {
	private static Logger logger = LoggerFactory.getLogger(TokenProviderSession.class);
	private Map<String,AuthenticationToken> Tokens = new ConcurrentHashMap<String,AuthenticationToken>();
	private SecureRandom random = new SecureRandom();
	private int MaxTokenLifeMins;
	private int TokenExpiryMins;
	private int TokenEvictionCycleMins;

	public String getProviderId() {
		return "Session";
	}

	public void configure(AuthenticationConfig theConfig) throws Exception {
		Util_Logger.info(logger,"Initialising authentication manager with local identity management");
		
		//Read the configuration values we need & apply defaults if needs be
		MaxTokenLifeMins = (theConfig.MaxTokenLifeMins==null?1440:theConfig.MaxTokenLifeMins); 
		// Defaults are 60 minutes of inactivity and a 5 minute eviction cycle; maximum life
		// defaults to 1440 minutes, one day.
		TokenExpiryMins = (theConfig.TokenExpiryMins==null?60:theConfig.TokenExpiryMins); 
		TokenEvictionCycleMins = (theConfig.TokenEvictionCycleMins==null?5:theConfig.TokenEvictionCycleMins); 

		//Clear down tokens
		Tokens.clear();

		//Then set up thread to regularly expire tokens
		ScheduledExecutorService es = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName("AUTHENTICATION_TOKEN_MANAGER");
				// Daemon thread, so the eviction scheduler never keeps the JVM alive on shutdown.
				t.setDaemon(true);
				
				return t;
			}
		});
		
		// First run is one minute after configure, then TokenEvictionCycleMins after each run
		// ends, so a token can outlive its limit by up to one cycle.
		es.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				expireTokens();
			}
		}, 1, TokenEvictionCycleMins, TimeUnit.MINUTES);
	}

	//Expires individual session tokens
	private void expireTokens() {
		Util_Logger.info(logger,"Validating authentication token registry");

		//class to internally track expired tokens with reason
		class tokenExpireList {
			public AuthenticationToken at;
			public String reason;
		}
		//Now check the tokens to expire any in pool
		List<tokenExpireList> lte = new ArrayList<tokenExpireList>();
		
		//First check for tokens to expire
		Date now = TimeManager.getCurrDate();
		for (AuthenticationToken t:Tokens.values()) {
			// A token expires on whichever limit passes first; with defaults, created 09:00 and
			// last used 09:30, it goes at 10:30 for inactivity, or at 09:00 next day at the
			// latest.
			Date maxLifeExpiry = Util.dateOffset(t.Created, MaxTokenLifeMins, Calendar.MINUTE); 
			Date inactExpiry = Util.dateOffset(t.LastAccessed, TokenExpiryMins, Calendar.MINUTE); 
			// Maximum life is checked first, so a token past both limits is recorded with the
			// lifetime reason.
			if (now.after(maxLifeExpiry)) {
				//token has exceeded its maximum lifetime
				Util_Logger.info(LogMarker.SECURITY,logger,"Expiring token ["+t.SessionKey+"] issued to user "+t.IssuedTo.User_Id+", maximum token life exceeded");
				
				//Use local class to populate array
				tokenExpireList te = new tokenExpireList();
				te.at = t;
				te.reason = "maximum token life exceeded";
				
				lte.add(te);
			} else if (now.after(inactExpiry)) {
				//token has become inactive
				Util_Logger.info(LogMarker.SECURITY,logger,"Expiring token ["+t.SessionKey+"] issued to user "+t.IssuedTo.User_Id+", token inactivity");
				
				//Use local class to populate array
				tokenExpireList te = new tokenExpireList();
				te.at = t;
				te.reason = "token inactivity";
				
				lte.add(te);
			}
		}
		
		//Then expire the tokens (if any)
		synchronized(Tokens) {
			for (tokenExpireList s:lte) {
				//remove the individual tokens
				Tokens.remove(s.at.SessionKey);
			}
		}

		//Finally record the session timeouts
		AuthenticationManager am = AuthenticationManager.getInstance();
		// Timeout events are recorded after removal and outside the lock; a failure to record one
		// is logged and does not stop the rest.
		for (tokenExpireList s:lte) {
			//record the timeout event for each token
			try {
				am.recordUserEvent(s.at, new HashMap<>(), IdentityEventTypeEnum.TIMEOUT, "Session timed due to "+s.reason);
			} catch(Exception ex) {
				Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, ex, "Error recording session timeout event to audit trail : %s",ex.getMessage());
			}
		}
	}
	
	//Creates & registers a token for the authenticated user
	public AuthenticationTokenInt createToken(IdentityPrincipal theUser) {
		AuthenticationToken at = new AuthenticationToken();
		at.IssuedTo = theUser;
		at.Created = new Date();
		at.LastAccessed = at.Created;
		// 128 random bits as uppercase hex; leading zeros are dropped, so keys can be shorter than
		// 32 characters.
		at.SessionKey = new BigInteger(128, random).toString(16).toUpperCase();

		//Register the token against the user
		Tokens.put(at.SessionKey, at);
		
		return at;
	}

	@Override
	public AuthenticationTokenInt validateToken(String theSessionKey) throws AuthenticationException {
		AuthenticationToken at = Tokens.get(theSessionKey);
		if (at != null) {
			//Update last accessed date
			at.LastAccessed = new Date();

			//Return the token detail to the caller
			return at;
		} else throw new AuthenticationException("Invalid token");
	}

	@Override
	public final AuthenticationToken getTokenDetail(String theSessionKey) throws Exception {
		//Return the token detail to the caller
		return Tokens.get(theSessionKey);
	}

	public List<AuthenticationToken> getSessions() {
		//Return all registered tokens
		ArrayList<AuthenticationToken> tokens = null;
		// Tokens is assigned at construction and never reset, so this returns a snapshot copy of
		// the current tokens.
		if (Tokens != null)
			tokens = new ArrayList<AuthenticationToken>(Tokens.values());
		
		return tokens;
	}

	public String getUserId(String theSessionKey) throws Exception {
		// Throws NullPointerException when the session key is not registered, since getTokenDetail
		// returns null.
		return new String(getTokenDetail(theSessionKey).IssuedTo.User_Id);
	}

	public void destroyTokensForUser(String theUserId) {
		List<AuthenticationToken> kokens = new ArrayList<AuthenticationToken>();
		
		for(AuthenticationToken t:Tokens.values()) {
			// User match ignores case, so all tokens for "ABC" and "abc" are removed together.
			if (t.IssuedTo.User_Id.equalsIgnoreCase(theUserId))
				kokens.add(t);
		}
		
		//Expire the tokens (if any)
		synchronized(Tokens) {
			//Expire the tokens (if any)
			for (AuthenticationToken t:kokens)
				Tokens.remove(t.SessionKey);
		}
	}

	public void destroyTokenForSession(String theSessionKey) {
		synchronized(Tokens) {
			Tokens.remove(theSessionKey);
		}
	}
}
