/*
 * Stateless helpers for HTTP work: converting query strings to and from maps and objects, signing
 * a request with an HMAC-SHA256 key, UTF-8 URL encoding and decoding, mapping file extensions to
 * MIME types, and joining a base URL with a destination. buildURL runs the base, path and query
 * through ConfigTokenResolver.process with the given file info before joining them. fileToMimeType
 * is what WebHandlerParamStream uses to derive a content type.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebHelper {

	public static Map<String, String> queryStringToMap(String query) throws UnsupportedEncodingException {
		// Keys compare ignoring case, so 'Id=1&id=2' yields one entry whose value is 2, the later
		// value.
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		if (!Util.isBlank(query)) {
			for (String param : Util.getList(query, '&')) {
				int ix = param.indexOf('=');
				// ix > 0 requires a non-empty key; a bare flag like 'debug' or a pair like '=x' is
				// stored whole as the key with an empty value.
				if (ix > 0) {
					// Only the value is URL-decoded; the key is kept as sent. Splitting at the
					// first '=' keeps later ones in the value, so 'a=b=c' gives a mapped to 'b=c'.
					map.put(param.substring(0, ix), URLDecoder.decode(param.substring(ix + 1),"UTF-8"));
				}
				else {
					map.put(param, "");
				}
			}
		}
		
		return map;
	}

	/**
	 * Keys are written as they are and values UTF-8 encoded, in the map's iteration order; a null
	 * map gives null and an empty map gives an empty string.
	 */
	public static String mapToQueryString(Map<String, String> theMap) throws UnsupportedEncodingException {
		String result = null;

		if (theMap != null) {
			StringBuilder str = new StringBuilder();
			String sep = "";
			for (Map.Entry<String, String> entry : theMap.entrySet()) {
			    str.append(sep);
			    str.append(entry.getKey());
			    str.append("=");
			    str.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			    sep = "&";
			}

			result = str.toString();
		}

		return result;
	}

	public static String objectToQueryString(Object theObject) throws Exception {
	    String result = null;
	    
	    if (theObject != null) {
		    StringBuilder str = new StringBuilder();

		    // getDeclaredFields covers only the object's own class, including static fields but
		    // not inherited ones.
		    Field[] fields = theObject.getClass().getDeclaredFields();
		    String sep = "";

	        //Iterate over all the fields
	        for (Field field : fields){
	            if (!field.isSynthetic()) {
	                // setAccessible lets private fields be read; their order follows
	                // getDeclaredFields, which the JDK does not define.
	                field.setAccessible(true);
	                Object value = field.get(theObject);
	            	// Null fields are left out entirely rather than written as empty values.
	            	if (value != null) {
		    		    str.append(sep);
		    		    str.append(field.getName());
		    		    str.append("=");
		    		    str.append(URLEncoder.encode(value.toString(), "UTF-8"));
		    		    sep = "&";
	            	}
	            }
	        }
	        
	        result = str.toString();
	    }

	    return result;
	}

	public static String signRequest(String theAPIKey, URL theURL, byte[] theBody, long theTime) throws Exception {
		String result = null;
		
		if (!Util.isBlank(theAPIKey)) {
			Mac mac = Mac.getInstance("HmacSHA256");
			// The key bytes use the platform default charset, while the signed message is encoded
			// as UTF-8.
			mac.init(new SecretKeySpec(theAPIKey.getBytes(), "HmacSHA256"));
			StringBuilder str = new StringBuilder();
			str.append(theURL.toString());
			str.append("~");
			str.append(theTime);
			if (theBody != null && theBody.length > 0) {
				str.append("~");
				str.append(new String(theBody, StandardCharsets.UTF_8));
			}
			
			byte[] hash = mac.doFinal(str.toString().getBytes(StandardCharsets.UTF_8)); 
			result = Base64.getEncoder().encodeToString(hash);
		}
		
		return result;
	}

	public static String encode(String theURL) throws Exception {
		// Form-style encoding, so a space becomes '+' rather than %20.
		return URLEncoder.encode(theURL, StandardCharsets.UTF_8.toString());
	}

	public static String decode(String theString) throws UnsupportedEncodingException {
		return URLDecoder.decode(theString, StandardCharsets.UTF_8.toString());
	}

	public static String fileToMimeType(String theFilename) throws Exception {
		return fileToMimeType(theFilename, null);
	}
	
	/**
	 * Matches the suffix of the lower-cased name, so 'LOGO.PNG' gives image/png; the first
	 * matching branch wins.
	 */
	public static String fileToMimeType(String theFilename, String theDefaultType) throws Exception {
		String ct = null;
		String filename = theFilename.toLowerCase();

		if (filename.endsWith(".html")) {
			ct = "text/html";
		} else if (filename.endsWith(".css")) {
			ct = "text/css";
		} else if (filename.endsWith(".js")) {
			ct = "application/javascript";
		} else if (filename.endsWith(".svg")) {
			ct = "image/svg+xml";
		} else if (filename.endsWith(".png")) {
			ct = "image/png";
		} else if (filename.endsWith(".jpg")) {
			ct = "image/jpeg";
		} else if (filename.endsWith(".jpeg")) {
			ct = "image/jpeg";
		} else if (filename.endsWith(".woff2")) {
			ct = "font/woff2";
		} else if (filename.endsWith(".ico")) {
			ct = "image/vnd.microsoft.icon";
		} else if (filename.endsWith(".xml")) {
			ct = "application/xml";
		} else if (filename.endsWith(".zip")) {
			ct = "application/x-zip-compressed";
		} else if (filename.endsWith(".json")) {
			ct = "application/json";
		} else if (filename.endsWith(".csv")) {
			ct = "text/csv";
		} else if (filename.endsWith(".pdf")) {
			ct = "application/pdf";
		} else if (filename.endsWith(".xlsx")) {
			ct = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (filename.endsWith(".docx")) {
			ct = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (filename.endsWith(".htm")) {
			ct = "text/html";
		} else if (filename.endsWith(".gif")) {
			ct = "image/gif";
		} else {
			ct = theDefaultType;
		}

		// With no matching suffix and a blank default, including the one-argument form's null
		// default, this throws instead of returning null.
		if (Util.isBlank(ct)) {
			throw new Exception("Unsupported filename [" + theFilename + "] for MIME type");
		}

		return ct;
	}
	
	public static String buildURL(String theBaseURL, String destDirectory) throws Exception {
		return buildURL(theBaseURL, destDirectory, null);
	}
	
	/**
	 * An http or https destination, with the scheme matched in any case, is token-processed and
	 * returned as is, ignoring the base URL. Otherwise the destination is split into path and
	 * query, each token-processed, query values re-encoded, and the result appended to the
	 * processed base.
	 */
	public static String buildURL(String theBaseURL, String destDirectory, fsFileInfo theFile) throws Exception {
		StringBuilder result = null;
        int ix;
        String destination;
		
		if (destDirectory.toUpperCase().startsWith("HTTP://")) {
			destination = ConfigTokenResolver.process(destDirectory, theFile);
		}
		else if (destDirectory.toUpperCase().startsWith("HTTPS://")) {
			destination = ConfigTokenResolver.process(destDirectory, theFile);
		}
		else {
			// Columns of the destination separated by '?': element 0 is the path and element 1,
			// when present, the query.
			String[] relativeURL = Util.getColumns(destDirectory, '?');
			String relativePath = ConfigTokenResolver.process(relativeURL[0], theFile);
			
			result = new StringBuilder();
			result.append(relativePath);

			//Get & check the optional query string.
	 		if (relativeURL.length > 1) {
				char separator = '?';
	 			// Tokens are resolved before splitting, so a resolved value containing '&' or '='
	 			// changes how the pairs split.
	 			String[] queryString = Util.getColumns(ConfigTokenResolver.process(relativeURL[1], theFile), '&');
	 			
	 			for (String keyValuePairDirty : queryString) {
	 				String[] keyValuePair = Util.getColumns(keyValuePairDirty, '=');
	 				result.append(separator);
		 			result.append(keyValuePair[0]);
	 				result.append("=");
		 			// Keys are appended as they are; only values are URL-encoded.
		 			result.append(URLEncoder.encode(keyValuePair[1],"UTF-8"));
		 			
	 				separator = '&';
	 			}		
	 		}

		    ix = 1;
		    if (theBaseURL.endsWith("/")) {
		    	ix--;
		    }
		    
		    // Avoid a double slash when the base already ends with one
		    if (destDirectory.startsWith("/")) {
		    	if (ix != 1) {
		    		result.delete(0, 1);
		    	}
		    	ix--;
		    }
		    
		    destination = ConfigTokenResolver.process(theBaseURL, theFile)
		    		+ (ix == 1 ? "/" : "")
					+ result.toString();
		}
		return destination;
		
	}
}
