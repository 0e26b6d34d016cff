/*
 * Finds the proxy the system would use for a URL and stores its host and port in two installer
 * variables. initialize reads the URL and the two variable names from the panel action
 * configuration. executeAction later passes that URL to detectProxy and writes the result, so
 * initialize must run first or the fields stay null. main runs the detection alone for a URL given
 * on the command line.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class webBrowserProxyDetect implements PanelAction {
	private static final Logger logger = Logger.getLogger(webBrowserProxyDetect.class.getName());
	private String URL = null;
	private String ProxyHostVarName = null;
	private String ProxyPortVarName = null;
	
	/**
	 * Holds one detected proxy; Hostname starts as the socket address's host name and is replaced
	 * by the canonical name when that lookup works.
	 */
	class ProxySpec {
		public String Hostname;
		public int Port;
	}
	
	
	/**
	 * With a null configuration only a log line is written, and all three fields keep their
	 * current values.
	 */
	public void initialize(PanelActionConfiguration configuration) {
		logger.log(Level.CONFIG, "webBrowserProxyDetect: Initializing.");
		if (configuration == null) {
			logger.log(Level.CONFIG, "webBrowserProxyDetect: Initialization failed.");
		}
		else {
			String tempURL = configuration.getProperty("URL", null);
			if (tempURL != null) {
				// The configured property is passed to automatedInstallDataManager's getVariable,
				// and its result, not the raw text, becomes the URL.
				URL = automatedInstallDataManager.getInstance().getVariable(tempURL);
			}
			ProxyHostVarName = configuration.getProperty("ProxyHostVarName");
			ProxyPortVarName = configuration.getProperty("ProxyPortVarName");
			
			logger.log(Level.CONFIG, "webBrowserProxyDetect: Initialization variable "+URL+" host var "+ProxyHostVarName+" port var "+ProxyPortVarName);
		}
	}
	
	private ProxySpec detectProxy(String cURL) throws Exception {
		ProxySpec spec = null;
		// Setting this before the default ProxySelector is asked tells Java to use the operating
		// system's proxy settings.
		System.setProperty("java.net.useSystemProxies","true");
	
		List proxyList = ProxySelector.getDefault().select(new URI(cURL));
		if (proxyList != null) {
			for (Iterator iter = proxyList.iterator(); iter.hasNext();) {
				Proxy proxy = (Proxy)iter.next();
				logger.log(Level.CONFIG, "webBrowserProxyDetect: Detected proxy "+proxy.toString());
				SocketAddress addr = proxy.address();
				
				// A DIRECT entry has no address and is skipped; the first entry with an address is
				// used and the loop stops, so any later proxies are ignored.
				if (addr != null) {
					spec = new ProxySpec();
					InetSocketAddress proxServer = (InetSocketAddress) addr;
					//Hostname
					spec.Hostname = proxServer.getHostName();
					spec.Port = proxServer.getPort();
					logger.log(Level.CONFIG, "webBrowserProxyDetect: Detected IP address "+spec.Hostname);
					logger.log(Level.CONFIG, "webBrowserProxyDetect: Detected port "+spec.Port);
					
					// If the reverse lookup fails, the name taken from the socket address is kept.
					try {
						InetAddress theAddr = InetAddress.getByName(proxServer.getHostName());
						spec.Hostname = theAddr.getCanonicalHostName();
						logger.log(Level.CONFIG, "webBrowserProxyDetect: Detected hostname "+spec.Hostname);
					}
					catch (Exception ex) {
						/* Propagate IP address if we can't get hostname */
					}
					break;
				}
			}
		}
		
		return spec;
	}

	
	public void executeAction(InstallData installData, AbstractUIHandler handler) {
		logger.log(Level.CONFIG, "webBrowserProxyDetect: Starting with URL: "+URL+" ;host var: "+ProxyHostVarName+" ;port var: "+ProxyPortVarName);
		try {
			// When no proxy is found, the two variables are left unchanged. Errors, including a
			// null or malformed URL, are only logged at CONFIG level, so this action does not stop
			// the panel.
			ProxySpec spec = detectProxy(URL);
			if (spec != null) {
				installData.setVariable(ProxyHostVarName, spec.Hostname);
				// The port is stored as decimal text, so 8080 becomes "8080".
				installData.setVariable(ProxyPortVarName, Integer.toString(spec.Port));
				logger.log(Level.CONFIG, "Detected proxy host: "+spec.Hostname);
				logger.log(Level.CONFIG, "Detected proxy port: "+spec.Port);
			}
			else {
				logger.log(Level.CONFIG, "Did not detect proxy server");
			}
		} catch (Exception e) {
			logger.log(Level.CONFIG, "Error detecting web proxy: "+e.getMessage());
		}
		
		logger.log(Level.CONFIG, "webBrowserProxyDetect: Completed");
	}
	
	public static void main(String[] args) throws Exception {
		webBrowserProxyDetect w = new webBrowserProxyDetect();
		ProxySpec spec = w.detectProxy(args[0]);
		if (spec != null) {
			System.out.println("Host: "+spec.Hostname);
			System.out.println("Port: "+spec.Port);
		}
		else {
			System.out.println("No proxy deteced");
		}
	}
}
