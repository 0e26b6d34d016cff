/*
 * Downloads one URL to a local file with an HTTP GET, optionally through an HTTP proxy, as an
 * installer process step. run takes the URL, target file, proxy host, proxy port and an error
 * text. A non-blank error text turns a failed download into a warning and lets the step succeed.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Java.Util;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

public class webFileDownload  {
	private static final Logger logger = Logger.getLogger(webFileDownload.class.getName());

	/**
	 * Seconds allowed to set up the connection; multiplied by 1000 for setConnectTimeout.
	 */
	private int theTimeoutConnectionSecs = 10;
	/**
	 * Seconds a single read may wait for data; the limit applies to each read, not to the whole
	 * transfer.
	 */
	private int theTimeoutTransferSecs = 30;
	/**
	 * Bytes copied per read from the response into the file.
	 */
	private int theTransferBufferSize = 1024; 

	private void downloadFile(String url, String fileName, String proxyHost, String proxyPort) throws Exception {
		Proxy proxy = Proxy.NO_PROXY;
		
		// The proxy is used only when both host and port are non-blank; a non-numeric port throws
		// NumberFormatException.
		if ( !Util.isBlank(proxyHost) && !Util.isBlank(proxyPort)) {
			InetSocketAddress addr = new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort));
			proxy = new Proxy(Proxy.Type.HTTP, addr);
		}
		
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
			
		connection.setRequestMethod("GET");
		connection.setAllowUserInteraction(false);
		connection.setDoInput(true);
	
		connection.setConnectTimeout(theTimeoutConnectionSecs * 1000);
		connection.setReadTimeout(theTimeoutTransferSecs * 1000);
		connection.setUseCaches(false);
		connection.connect();

		File targetFile = new File(fileName);
		// The input stream is opened first; for an HTTP error status it throws before the target
		// file is opened, so that file is not created or truncated.
		try (
			InputStream in = connection.getInputStream();
			OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
		) {
			int byteCount = 0;
			byte[] data =  new byte[theTransferBufferSize];
			while ((byteCount = in.read(data)) != -1) {
					out.write(data, 0, byteCount);
			}
			out.flush(); 
		}
	}
	
	public boolean run(AbstractUIProcessHandler handler, String[] args) {
		UIProcessHandlerWithLogging uHandler = new UIProcessHandlerWithLogging(handler, logger);
		boolean success = false;
		String url = null;
		String errtxt = null;
		
		try {
			url = args[0];
			String fname = args[1];
			String proxyHost = args[2];
			String proxyPort = args[3];
			errtxt = args[4];
			
			downloadFile(url,fname,proxyHost,proxyPort);
			
			success = true;
			uHandler.logOutput("Downloaded " + url + " ...");
		} catch (Exception exception) {
			uHandler.logOutput("Error downloading " + url + ": " + exception.getMessage(), exception);
		}
		
		if (!success) {
			// With a non-blank errtxt a failure becomes a warning and success is forced to true;
			// otherwise false is returned with only the log line.
			if (!Util.isBlank(errtxt)) {
				uHandler.emitWarning("Web file download", "Unable to download content from " + url+"\n"+errtxt);
				success = true;
			}
		}
		
		return success;
	}
	
	public static void main(String[] args) throws Exception {
		webFileDownload dw = new webFileDownload();
		// With exactly two arguments no proxy is used; otherwise four are expected.
		if ( args.length == 2 ) {
			dw.downloadFile(args[0],args[1],null,null);
		} else {
			dw.downloadFile(args[0],args[1],args[2],args[3]);
		}
	}
}
