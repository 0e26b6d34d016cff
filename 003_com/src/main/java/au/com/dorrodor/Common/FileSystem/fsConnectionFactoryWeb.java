/*
 * Builds web connections from settings that FilesystemManager holds for each connection id.
 * getConnection reads keys formed by appending a suffix to the id, parses the numeric ones, builds
 * an HTTP proxy when both host and port are given, and passes everything to a new fsConnectionWeb.
 * One factory instance is created lazily through a holder class on the first getInstance call, and
 * each getConnection call returns a new connection.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create web connections
 */
public class fsConnectionFactoryWeb extends fsConnectionFactoryBase
{
	private static Logger itsLog = LoggerFactory.getLogger(fsConnectionFactoryWeb.class);	
	
	//***********************************************************************************************
	private fsConnectionFactoryWeb() 
	{
		super("WEB");
	}
	
	//***********************************************************************************************
	private static class SingletonHolder
	{
		/**
		 * The holder class is initialised only when getInstance first reads this field, and JVM
		 * class initialisation runs once, so one instance is built without explicit locking.
		 */
		private static fsConnectionFactoryWeb itsInstance = new fsConnectionFactoryWeb();
	}
	
	//***********************************************************************************************
	public static fsConnectionFactoryWeb getInstance()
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
				
		// Keys are the id plus a suffix, so id "feed1" reads "feed1_url"; a missing url is passed
		// on as an empty string.
		String theConnectionUrl = theSourceConfig.getConfig(theId + "_url", "");
			
		String theProxyHost = theSourceConfig.getConfig(theId + "_proxy_host", "");
		String theProxyPort = theSourceConfig.getConfig(theId + "_proxy_port", "");

		// A value that is not an integer makes Integer.parseInt throw NumberFormatException, so no
		// connection is returned; missing keys use 10 and 120.
		int theConnectTimeout = Integer.parseInt(theSourceConfig.getConfig(theId + "_timeout_connection", "10"));
		int theTransferTimeout = Integer.parseInt(theSourceConfig.getConfig(theId + "_timeout_transfer", "120"));
		
		// Check if we should attempt to get modification time
		boolean theGetModTime = (theSourceConfig.getConfig(theId + "_get_file_modification_time", "false").equalsIgnoreCase("true"));

		// Buffer to use during transfer
		int theTransferBufferSize = Integer.parseInt(theSourceConfig.getConfig(theId + "_transfer_buffer_size", "1024"));
		
		// If host/port provided, set up proxy
		if (!Util.isBlank(theProxyHost) && !Util.isBlank(theProxyPort))
		{
			// Reached only when both host and port are non-blank, so a host with an empty port
			// leaves theProxy null and the connection goes direct.
			InetSocketAddress theProxyAddress = new InetSocketAddress(theProxyHost, Integer.parseInt(theProxyPort));
			theProxy = new Proxy(Proxy.Type.HTTP, theProxyAddress);
		}
		
		// Create and return connection
		return new fsConnectionWeb(theId, theConnectionUrl, theProxy, theConnectTimeout, theTransferTimeout, theGetModTime, theTransferBufferSize);
    }

}
