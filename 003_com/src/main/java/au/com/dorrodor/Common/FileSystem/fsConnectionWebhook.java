package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection that sends each file as an HTTP POST to one fixed base URL. Only putFile does real
 * work; listing, reading, moving and deleting throw, and exists always answers true.
 */
public class fsConnectionWebhook extends fsConnectionBase
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsConnectionWebhook.class);

	//Private attribute to store the base data source id
	private String itsDataSourceId;

	//Private attribute to store the configured URL
	private String itsBaseURL;
	/**
	 * Set by changeDir as the base URL plus "/" plus the directory, but putFile always posts to
	 * itsBaseURL, so changing directory does not change where data goes.
	 */
	private String itsCurrentDir;
	
	//Configured proxy information;
	private Proxy itsProxy;
	
	//Configured transfer buffer size;
	private int itsTransferBufferSize;

	//Configured connection timeout
	private int itsTimeoutConnectionSecs;

	//Configured transfer timeout
	private int itsTimeoutTransferSecs;
	
	//Configured provider for web autentication (optional)
	private WebClientAuthInt itsAuthProvider;
	
	//Standard constructor
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Class is consumed by trusted code")
	public fsConnectionWebhook(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs)
	{
		//Call base constructor
		super(theDataSourceId);
		itsDataSourceId = theDataSourceId;
		itsBaseURL = theBaseURL;
		itsProxy = theProxy;
		// Starts at 1024 and can be changed by setTransferBufferSize, but nothing in this class
		// reads it.
		itsTransferBufferSize = 1024;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
		
	}

	//Set authentication provider
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Method is consumed by trusted code")
	public void setAuthProvider (WebClientAuthInt theAuthProvider)
	{
		// A null provider is passed on to WebClient unchanged when a file is posted.
		itsAuthProvider = theAuthProvider;
	}
	
	//Overriden method to return the data source id
	public String getDataSourceId() 
	{
		return itsDataSourceId;
	}

	//This method must be implemented by any subclasses and will indicate whether the
	//concrete implementation supports file dates
	public boolean supportsFileTimestamps()
	{
		return false;
	}

	//This method must be implemented by any subclasses and will indicate whether the
	//concrete implementation supports file masks
	public boolean supportsFileMasks()
	{
		return true;
	}

	//This method must be implemented by any subclasses and will return the set of files
	//that match the specified mask format and exist on given file system
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		// Callers must check supportsFileMasks and the other capability methods themselves,
		// because unsupported operations throw here rather than doing nothing.
		throw new Exception("Webhook connection does not support a resolveFilenameSpec operation");
	}

	//This method must be implemented by any subclasses and will create the specified
	//directory on the given file system
	public void makeDir(String theDirectory) throws Exception
	{
		throw new Exception("Webhook connection does not support a directory create operation");
	}

	//Method to change current working directory
	public void changeDir(String theDirectory) throws Exception
	{
		//Reset current directory
		itsCurrentDir = itsBaseURL + "/" + theDirectory;
	}

	//This method must be implemented by any subclasses and will return the set of files
	//that match the specified mask format and exist on given file system
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter,
												 String eventConsumerId) throws Exception
	{
		throw new Exception("Webhook connection does not support a listFiles operation");
	}

	//This method must be implemented by any subclasses and will retrieve the specified
	//file from the given file system
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		throw new Exception("Webhook connection does not support a get file operation");
	}

	//This method must be implemented by any subclasses to indicate the status of a file
	//transfer process that was initiated
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource,
									String ackDirectory) throws Exception
	{
		//Create result object
		fsProcessStatus putFileResponse = new fsProcessStatus();
		
		// Any failure below (reading, posting, a non-2xx reply, writing the ack, deleting) is
		// logged and not rethrown. The caller sees it only because the returned status never had
		// setProcessSuccess called.
		try
		{
			//Read file contents
			byte[] contents = Files.readAllBytes(Paths.get(sourceFile.getDirectory(), sourceFile.getFilename()));

			//Determine media type from filename
			String filename = sourceFile.getFilename();
			// The media type depends only on the file name, for example its extension, not on the
			// file contents.
			WebContent.MediaType mediaType = getMediaType(filename);

			//Open connection using source file info
			WebClient webClient = new WebClient(itsProxy, itsTimeoutConnectionSecs, itsTimeoutTransferSecs);
			
			//Add authentication if configured
			webClient.setAuthProvider(itsAuthProvider);
			
			//Make call to web api
			WebHttpResponse webHttpResponse = webClient.doPost(itsBaseURL, sourceFile.getAPIHeaderValues(), mediaType, new String(contents));
			
			//Process error
			if (webHttpResponse.ReturnCode < 200 || webHttpResponse.ReturnCode > 299)
			{
				// Any status outside the 2xx range counts as a failure. The ack file is not
				// written and the source file is kept.
				throw new Exception("Server rejected post, response code = " + String.valueOf(webHttpResponse.ReturnCode) + ": " + webHttpResponse.Body);
			}
			else
			{
				//Log sucesss
				Util_Logger.debug(logger, "Successfully sent data from source [" + filename + "] to webhook " + itsBaseURL);
			}
			
			//Write contents of web response to local file
			fsFileInfo ackResponse = writeAckFile(sourceFile, webHttpResponse.Body, ackDirectory);
			
			//Set result
			putFileResponse.setAcknowledgementResponse(webHttpResponse.ReturnCode, ackResponse);
			
			//Now delete if delete sourece is set to true
			if (deleteSource == true)
			{
				// Deletion happens only after the ack file is written, so a failed post or ack
				// write leaves the source file in place to be sent again.
				FileUtilities.deleteFile(sourceFile);		
			}

			//Set success
			putFileResponse.setProcessSuccess();
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error posting webhook: " + e.getMessage(), e);
		}

		//Return result
		return putFileResponse;
	}

	//This method must be implemented by any subclasses and allows a stream of data
	//to be written directly to the destination file system
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime,
						  fsFileLockInt theLock) throws Exception
	{
		throw new Exception("Webhook connection does not support a writeData operation");
	}

	//This method must be implemented by any subclasses and allows the specified
	//file to be deleted on the destination file system
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		throw new Exception("Webhook connection does not support a file delete operation");
	}

	//This method must be implemented by any subclasses and allows the specified
	//bandwidth throttle to be set
	public void setBandwidthThrottle(int bytesPerSecond)
	{
	}

	//This method must be implemented by any subclasses and allows the specified
	//transfer buffer size to be set
	public void setTransferBufferSize(int transferBufferSize)
	{
		itsTransferBufferSize = transferBufferSize;
	}

	//This method must implemented by any subclasses and allows a connection 
	//to be disconnected
	public void disconnect()
	{
	}

	//Method to check the presence of files on server
	public boolean exists(String sourceDirectory, String theFilename) 
	{
		//Always true
		return true;
	}

	//This method must implemented by any subclasses and will check for the 
	//existence of the specified file on the remote system
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		//Simply call base method
		return exists(sourceFile.getDirectory(), sourceFile.getFilename());
	}

	//Method to rename a file
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception 
	{
		throw new Exception("Webhook connection does not support a file rename operation");
	}

	//Method indicating that operations on this connection are logged
	public boolean logOperations()
	{
		return true;
	}

	/**
	 * Posting uses no locking, so a no-op lock is returned.
	 */
	public fsFileLockInt lockFile(fsFileInfo theFile) 
	{
		return new fsFileLockNone();
	}
	
	
}
