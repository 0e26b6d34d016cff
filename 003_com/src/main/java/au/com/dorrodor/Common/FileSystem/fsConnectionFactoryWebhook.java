/*
 * Builds webhook connections from settings that FilesystemManager holds for each connection id,
 * read under keys made of the id plus a suffix. An HTTP proxy is added only when both proxy host
 * and port are set. Unlike the plain web factory, it reads no modification-time or buffer-size
 * settings, and it attaches the base class's web auth provider for the same id after construction.
 * The single instance comes from a lazily loaded holder class.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection factory to create web hook connections
 */
public class fsConnectionFactoryWebhook extends fsConnectionFactoryBase
{
	private static Logger itsLog = LoggerFactory.getLogger(fsConnectionFactoryWebhook.class);	
	
	//***********************************************************************************************
	private fsConnectionFactoryWebhook() 
	{
		super("WEBHOOK");
	}
	
	//***********************************************************************************************
	private static class SingletonHolder
	{
		/**
		 * Created once, when getInstance first touches the holder class.
		 */
		private static fsConnectionFactoryWebhook itsInstance = new fsConnectionFactoryWebhook();
	}
	
	//***********************************************************************************************
	public static fsConnectionFactoryWebhook getInstance()
	{
		return SingletonHolder.itsInstance;
	}

	//***********************************************************************************************
	@Override 
	public fsConnectionInt getConnection(String theId) 
    {
		// Proxy to use (if any)
		Proxy theProxy = null;
		
		// Get configuration of connection id
		FilesystemManager theSourceConfig = FilesystemManager.getInstance();
				
		String theConnectionUrl = theSourceConfig.getConfig(theId + "_url", "");
			
		String theProxyHost = theSourceConfig.getConfig(theId + "_proxy_host", "");
		String theProxyPort = theSourceConfig.getConfig(theId + "_proxy_port", "");

		// Defaults 10 and 120 apply only when the key is absent; a non-numeric value throws
		// NumberFormatException.
		int theConnectTimeout = Integer.parseInt(theSourceConfig.getConfig(theId + "_timeout_connection", "10"));
		int theTransferTimeout = Integer.parseInt(theSourceConfig.getConfig(theId + "_timeout_transfer", "120"));
		
		// If host/port provided, set up proxy
		if (!Util.isBlank(theProxyHost) && !Util.isBlank(theProxyPort))
		{
			// A non-numeric port throws here, even though the blank check passed.
			InetSocketAddress theProxyAddress = new InetSocketAddress(theProxyHost, Integer.parseInt(theProxyPort));
			theProxy = new Proxy(Proxy.Type.HTTP, theProxyAddress);
		}
		
		// Create connection
		fsConnectionWebhook theConnection = new fsConnectionWebhook(theId, theConnectionUrl, theProxy, theConnectTimeout, theTransferTimeout);
		
		// Set auth params on connection
		theConnection.setAuthProvider(getWebAuthProvider(theId));
		
		// Return connection
		return theConnection;
    }

}
