package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerCache {

	private static Logger logger = LoggerFactory.getLogger(WebServerCache.class);

	/**
	 * The documentation cache
	 */
	private Map<String, WebServerCacheObject> content = new ConcurrentHashMap<String, WebServerCacheObject>();

	/**
	 * Private constructor to prevent other instances from being created.
	 */
	private WebServerCache() {
	}

	/**
	 * Internal class to hold static reference to instance. The static member is
	 * only initialised when the getInstance() method is first called.
	 */
	private static class SingletonHolder {
		private static WebServerCache instance = new WebServerCache();
	}

	/**
	 * Call to retrieve the instance of the object/
	 * 
	 * @return
	 */
	public static WebServerCache getInstance() {
		return SingletonHolder.instance;
	}

	
	/**
	 * Read SSI directives if enabled.
	 * 
	 * @param theFile
	 * @return
	 * @throws ApplicationException 
	 */
	private String readHTMLwithSSI(File theFile) throws ApplicationException {
		StringBuilder str = new StringBuilder();

		// Read file
		try {
			// Reads the whole file as text and drops line endings; each copied line gets CRLF
			// added back.
			List<String> args = Files.readAllLines(theFile.toPath());
			
			int i = 0;
			for (String s : args) {
				i++;
				boolean copyLine = true;
				String ln = s.trim();
				if (ln.startsWith("<!--") && ln.endsWith("-->")) {
					// The outer markers are removed: 4 characters for "<!--" and 3 for "-->".
					ln = ln.substring(4, ln.length()-3).trim();
					String command = ln.toLowerCase();
					if (command.startsWith("#include")) {
						// 8 is the length of "#include"; the prefix check is done on the
						// lowercased copy, but the path keeps its original case.
						String path = ln.substring(8).trim();
						if (command.substring(8).trim().startsWith("pathtype")) {
							// The value after "=" is used as-is, so a value that contains "="
							// fails the two-part check and is logged as an error.
							String[] param = path.split("=");
							if (param != null) {
								if (param.length == 2) {
									// Try and get path
									File f = new File(theFile.getParentFile(), param[1].trim());
									if (f.isFile()) {
										// The directive line itself is replaced by the included
										// content.
										copyLine = false;
										Util_Logger.info(logger, "Including content from "+f.getPath());
										// Append file
										str.append(readHTMLwithSSI(f));
									} else {
										Util_Logger.error(logger, "Error detected in SSI directive in HTML file " + theFile.getName()+" on line "+i+", file "+param[1].trim()+" not found");
									}
								} else {
									Util_Logger.error(logger, "Error detected in SSI directive in HTML file " + theFile.getName()+" on line "+i);
								}
							}
						}						
					}
				}
				if (copyLine) {
					str.append(s);
					str.append("\r\n");
				}
			}
		} catch (Exception ex) {
			// A read error is only logged, so the caller gets whatever was built so far, possibly
			// an empty string.
			Util_Logger.error(logger, ex, "Error reading HTML file with SSI: " + ex.getMessage());
		}
		return str.toString();
	}
	
	/**
	 * Read file into memory.
	 * @param theFile
	 * @return
	 * @throws IOException
	 */
	private byte[] readFile(File theFile) throws IOException {
		byte[] result = null;


		if (theFile.getName().toLowerCase().endsWith(".html") && WebServerManager.getInstance().getConfig().WebDocumentEnableSSI) {
			try {
				// Read HTML and resolve SSI
				String s = readHTMLwithSSI(theFile);
				// A blank result, such as from a failed read, falls back to the raw byte read
				// below.
				if (!Util.isBlank(s)) {
					// Uses UTF-8, matching the charset the file was read with.
					result = s.getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception ex) {
				Util_Logger.warning(logger, "Error parsing HTML file: " + ex.getMessage() + ", treating as plain HTML");
			}
		} 
		if (result == null) {
			// Read file
			result = Files.readAllBytes(theFile.toPath());
		}
		
		return result;
	}
	

	/**
	 * Internal method to get content from cache, or load it from file and add to cache.
	 * 
	 * @param theFile
	 * @return
	 * @throws IOException
	 */
	public byte[] getContent(File theFile) throws IOException {
		byte[] result = null;
		
		// Check cache
		WebServerCacheObject o = content.get(theFile.getPath());
		
		// Check timestamp
		if (o != null) {
			// An entry is reused only while its timestamp is not older than the file's; editing
			// the file forces a reload.
			if (o.Timestamp >= theFile.lastModified()) { 
				result = o.Data;
			}
		}

		if (result == null) {
			// Read file
			result = readFile(theFile);

			// Cache content
			if (WebServerManager.getInstance().getConfig().WebDocumentEnableCache) {
				o = new WebServerCacheObject();
				o.Filename = theFile.getPath();
				o.Data = result;
				// The timestamp is taken after the read, so a change during the read can be missed
				// until the next edit.
				o.Timestamp = theFile.lastModified();
				content.put(theFile.getPath(), o);
				Util_Logger.debug(logger, "Cached web content from ["+o.Filename+"]");
			}
		} 

		return result;
	}
	

}
