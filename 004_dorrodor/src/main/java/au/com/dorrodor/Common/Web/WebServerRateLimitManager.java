/*
 * Builds one Bucket4j token bucket per named filter and answers whether a request under a given
 * filter may proceed. The configuration comes from properties via loadConfigFromProperties, or
 * from any WebServerRateLimitConfig. init turns it into buckets, and checkWithinLimit then takes
 * one token per request from the matching bucket. The buckets live in a single map owned by the
 * singleton instance.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.local.LocalBucket;
import io.github.bucket4j.local.LocalBucketBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerRateLimitManager {
	private static Logger logger = LoggerFactory.getLogger(WebServerRateLimitManager.class);

	/**
	 * Maps each filter name to its bucket; only filters with at least one valid limit get an
	 * entry.
	 */
	private Map<String, Bucket> itsBuckets = new HashMap<>();
	
	private WebServerRateLimitManager() {}
	
	private static class SingletonHolder { 
		private static WebServerRateLimitManager instance = new WebServerRateLimitManager();
	}
	
	public static WebServerRateLimitManager getInstance() {
		return SingletonHolder.instance;
	}
	
	public void init(WebServerRateLimitConfig c) throws ApplicationException {
		try {
			if (c != null) {
				Util_Logger.debug(logger, "Starting rate limiter");
				// Every filter needs a name and at least one limit. The first bad filter or limit
				// ends the loop, and buckets already built for earlier filters stay in place.
				for (WebServerRateLimitConfigFilter f : c.Filters) {
					if (Util.isBlank(f.Name)) {
						throw new Exception("Missing filter name");
					}
					boolean gotLimit = false;
					if (f.Limits != null) {
						LocalBucketBuilder lbb = Bucket.builder();
						for (WebServerRateLimitConfigFilterBandwidth wsrcfb : f.Limits) {
							if (wsrcfb.Capacity <= 0) {
								throw new Exception("Invalid capacity [" + wsrcfb.Capacity + "] for filter [" + f.Name + "]");
							}
							if (wsrcfb.Refill.equalsIgnoreCase("greedy")) {
								// Duration.parse is given "PT" plus Period, so Period must be a
								// time amount such as 1M or 30S. E.g. Capacity 100 with Period 1M
								// allows 100 requests refilled gradually over each minute, while
								// intervally adds all 100 at once when the minute has passed.
								lbb.addLimit(b -> 
									b.capacity(wsrcfb.Capacity)
									.refillGreedy(wsrcfb.Capacity, Duration.parse("PT" + wsrcfb.Period))
									.id(wsrcfb.Name)
								);	
								gotLimit = true;
							} else if (wsrcfb.Refill.equalsIgnoreCase("intervally")) {
								lbb.addLimit(b -> 
									b.capacity(wsrcfb.Capacity)
									.refillIntervally(wsrcfb.Capacity, Duration.parse("PT" + wsrcfb.Period))
									.id(wsrcfb.Name)
								);
								gotLimit = true;
							} else {
								throw new Exception("Unknown bucket refill strategy [" + wsrcfb.Refill + "]");
							}
						}
						if (gotLimit) {
							LocalBucket lb = lbb.build();
							itsBuckets.put(f.Name, lb);
						}
					}
					if (!gotLimit) {
						throw new Exception("Invalid configuration for filter [" + f.Name + "], no limits detected");
					}
				}
			}
		} catch (Exception e) {
			// Configuration errors go to Util_Logger.error with only the exception message.
			Util_Logger.error(logger, "Error initialisaing request rate limiter: %s", e.getMessage());
		}
	}
	
	/**
	 * Example: rate_filters=api with rate_api_limits=burst reads rate_api_burst_capacity,
	 * rate_api_burst_period and rate_api_burst_refill, and the refill defaults to greedy. Filters
	 * without limits are dropped, and a blank rate_filters returns null.
	 */
	public static WebServerRateLimitConfig loadConfigFromProperties(Properties p) throws ApplicationException {
		WebServerRateLimitConfig c = null;
		String s = ConfigurationManager.getProperty(p, "rate_filters", null);
		if (!Util.isBlank(s)) {
			c = new WebServerRateLimitConfig();
			c.Filters = new ArrayList<>();
			for (String s1 : Util.getList(s, ',')) {
				if (!Util.isBlank(s1)) {
					WebServerRateLimitConfigFilter wsrcf = new WebServerRateLimitConfigFilter();
					wsrcf.Name = s1;
					wsrcf.Limits = new ArrayList<>();
					String s2 = ConfigurationManager.getProperty(p, "rate_" + wsrcf.Name + "_limits", null);
					if (!Util.isBlank(s2)) {
						for (String s3 : Util.getColumns(s2, ',')) {
							if (!Util.isBlank(s3)) {
								WebServerRateLimitConfigFilterBandwidth wsrcfb = new WebServerRateLimitConfigFilterBandwidth();
								wsrcfb.Name = s3;
								// A non-numeric capacity makes Integer.parseInt throw
								// NumberFormatException out of this method.
								wsrcfb.Capacity = Integer.parseInt(ConfigurationManager.getProperty(p, "rate_" + wsrcf.Name + "_" + s3 + "_capacity"));
								wsrcfb.Period = ConfigurationManager.getProperty(p, "rate_" + wsrcf.Name + "_" + s3 + "_period");
								wsrcfb.Refill = ConfigurationManager.getProperty(p, "rate_" + wsrcf.Name + "_" + s3 + "_refill", "greedy");
								wsrcf.Limits.add(wsrcfb);
							}
						}
					}
					if (wsrcf.Limits.size() > 0) {
						if (c.Filters == null) {
							c.Filters = new ArrayList<>();
						}
						c.Filters.add(wsrcf);
					}
				}
			}
		}
		return c;
	}
	
	public boolean checkWithinLimit(String theFilter) throws Exception {
		int sleeps = 0;
		boolean result = true;
		// A null filter means the request is not rate limited and always passes; an unknown name
		// throws instead.
		if (theFilter == null) {
			result = true;
		} else {
			Bucket b = itsBuckets.get(theFilter);
			if (b == null) {
				throw new Exception("Invalid request rate filter [" + theFilter + "]");
			}
			// Takes one token without waiting; false means the bucket is empty and the request is
			// over the limit.
			result = b.tryConsume(1L);
		}
		return result;
	}
	
	public boolean hasFilter(String theFilter) {
		return itsBuckets.containsKey(theFilter);
	}
}
