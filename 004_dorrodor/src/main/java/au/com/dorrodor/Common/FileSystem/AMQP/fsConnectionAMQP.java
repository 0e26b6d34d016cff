package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector that treats AMQP queues as directories and messages as files. Reading a file hands
 * back the message body, and deleting a file acknowledges its message. Most directory and file
 * operations throw because AMQP has no equivalent.
 */
public class fsConnectionAMQP extends fsConnectionBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionAMQP.class);
	
	private Channel itsChannel;							// Channel for this connection
	private String itsScope;							// Scope for this connection
	private Integer itsPrefetchCount;					// Prefetch message count (null = default)
	private String itsFilenameMask;						// Mask to generate filenames for new messages
	private String itsFilenameRegex;					// Regex to test generated filenames
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsConnectionAMQP(Channel theChannel, String theDataSourceId, String theFilenameMask, String theFilenameRegex, Integer thePrefetchCount, String theScope)
	{
		super(theDataSourceId, theScope);
		itsChannel = theChannel;
		itsScope = theScope;
		itsPrefetchCount = thePrefetchCount;
		itsFilenameMask = theFilenameMask;
		itsFilenameRegex = theFilenameRegex;
	}
	
	/********************************************************
	 * Getters and Setters
	 ********************************************************/
	protected Channel getChannel() { return itsChannel; }
	
	/********************************************************
	 * Validate if the connection implements timestamp management
	 * @return <code>true</code> if timet stamp management implemented
	 * <code>false</code> otherwise
	 ********************************************************/
	@Override
	public boolean supportsFileTimestamps()
	{
		return false;
	}
	
	/********************************************************
	 * Validate if the connection supports file masks
	 * @return <code>true</code> if file masks are supported
	 * <code>false</code> otherwise
	 ********************************************************/
	@Override
	public boolean supportsFileMasks()
	{
		return false;
	}
	
	/********************************************************
	 * Resolve the referenced filename to remove any
	 * folder specification.
	 * @param theFilename Filename to parse
	 * @return <code>fsFileInfo</code> file populated with file 
	 * information including directory if applicable
	 ********************************************************/
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		fsFileInfo rsp = new fsFileInfo();
		
		// Only the last "/" separates directory from filename, so "a/b/c" gives directory "a/b"
		// and filename "c".
		int folderPos = theFilename.lastIndexOf("/");
		
		if (folderPos < 0)
		{
			throw new Exception("Missing folder specification (/) in filename [" + theFilename + "]");
		}
		else
		{
			rsp.setDirectory(theFilename.substring(0, folderPos));
			rsp.setFilename(theFilename.substring(folderPos + 1));
		}
		
		return rsp;
	}
	
	/********************************************************
	 * Create the specified directory on the remote filesystem
	 * @param theDirectory Directory to create
	 ********************************************************/
	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		throw new Exception("makeDir operation not supported in AMQP connector");
	}
	
	/********************************************************
	 * Change the working directory on the remote filesystem
	 * This operation is a no-op in AMQP
	 * @param theDirectory Directory to change to
	 ********************************************************/
	@Override
	public void changeDir(String theDirectory) throws Exception
	{
		
	}
	
	/********************************************************
	 * Convert and event to a fsFileInfo object 
	 * @param theEvent Event to convert
	 * @param theSourceQueue Queue that event was received from
	 * @param theFileFilter the file filter for the data source
	 * @return the populated fsFileInfo object
	 * @throws Exception
	 ********************************************************/
	private fsFileInfo eventToFile(fsEventData theEvent, String theSourceQueue, fsConnectionFileFilterInt theFileFilter) throws Exception
	{
		// A non-blank output mask on the file filter overrides the connection-level mask. If
		// neither is set, the event cannot be named and an exception is thrown.
		String filenameMask = itsFilenameMask;
		
		if (theFileFilter != null && !Util.isBlank(theFileFilter.getOutputFilenameMask()))
		{
			filenameMask = theFileFilter.getOutputFilenameMask();
		}
		
		if (Util.isBlank(filenameMask))
		{
			throw new Exception("Missing specification for file mask");
		}
		
		fsFileInfo newFile = new fsFileInfo();
		newFile.setDirectory(theSourceQueue);
		newFile.setSize((long) theEvent.getEventPayload().length);
		newFile.setEventData(theEvent);
		
		if (theFileFilter != null)
		{
			newFile.addAPIHeaderValues(theFileFilter.getAPIHeaderValues());
		}
		
		// The lock id is unique per data source and event, for example source "ds1" with event
		// "42" gives "ds1_42".
		newFile.setLockId(getDataSourceId() + "_" + theEvent.getEventId());
		
		// Set base date if applicable
		if (theEvent.getEventDate() != null)
		{
			newFile.setModifiedDate(theEvent.getEventDate(), true);
		}
		
		// Resolve the filename
		newFile.setFilename(ConfigTokenResolver.process(filenameMask, newFile));
		
		return newFile;
	}
	
	/********************************************************
	 * Validate the specified filename against the filename
	 * regex if one is set
	 * @param theFilename the filename to validate
	 ********************************************************/
	public boolean isFilenameSyntaxValid(String theFilename)
	{
		boolean rsp = true;
		
		// A null filename or a null regex counts as valid. The regex must match the whole
		// filename.
		if ((theFilename != null) &&
		    (itsFilenameRegex != null))
		{
			rsp = theFilename.matches(itsFilenameRegex);
		}
		
		return rsp;
	}
	
	/********************************************************
	 * List files in the specified directory that match the specified
	 * filter.
	 * @param theDirectory Directory to list
	 * @param theFileFilter Filename filter for files in directory
	 * @param theEventList List of event data objects (or if null
	 * indicates a gather of new messages)
	 * @return <code>Map<String, fsFileInfo</code> list of files 
	 * matching filter in specified directory indexed by filename
	 * in case-insensitive order
	 ********************************************************/
	@Override
	public Map<String, fsFileInfo> listFiles(String theDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> theEventList) throws Exception
	{
		Map<String, fsFileInfo> rsp = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		try
		{
			// A null event list means gather mode, which pulls messages itself with basicGet. A
			// non-null list means list mode, which only wraps events that were already delivered.
			if (theEventList == null)
			{
				// Gather mode, we get the next X messages from the queue
				int messageCount = (itsPrefetchCount == null? Integer.MAX_VALUE : itsPrefetchCount);
				
				String queueName = theDirectory;
				
				for (int i = 0;i < messageCount;i++)
				{
					// autoAck is false, so every message received here stays unacknowledged until
					// deleteFile acks it. If it is never acked, the broker can redeliver it.
					GetResponse gr = itsChannel.basicGet(queueName, false);
					
					if (gr == null)
					{
						break;
					}
					
					Envelope envelope = gr.getEnvelope();
					AMQP.BasicProperties props = gr.getProps();
					
					Util_Logger.info(logger, "Received new message [%s] from AMQP queue [%s] with delivery tag [%s]", 
							               props.getMessageId(), queueName, envelope.getDeliveryTag());
					
					fsEventData evt = AMQPUtilities.messageToEvent(getDataSourceId(), queueName, itsChannel, envelope, props, gr.getBody());
					
					fsFileInfo newFile = eventToFile(evt, queueName, theFileFilter);
					
					// Add the file to the rsp list only if the filename is
					// valid. In this case there is also no point specifying
					// the filename is invalid later so we acknowledge this
					// directly
					if (isFilenameSyntaxValid(newFile.getFilename()))
					{
						// The map ignores case, so two messages whose filenames differ only in
						// case collapse to one entry. The later one replaces the earlier, and the
						// earlier message is never acked here.
						rsp.put(newFile.getFilename(), newFile);
					}
					else
					{
						Util_Logger.warning(logger, "Detected invalid filename [%s] in message [%s] from AMQP queue [%s] with delivery tag [%s]. Ignoring message",
								               newFile.getFilename(), props.getMessageId(), queueName, envelope.getDeliveryTag());
						// An invalid name is acked straight away so the message does not come back
						// to be rejected again.
						deleteFile(newFile);
					}
				}
			}
			else
			{
				// List mode, we return the list of event data wrapped in fsFileInfo objects
				Util_Logger.debug(logger, "Detected " + theEventList.size() + " events");
				
				for (fsEventData evt : theEventList)
				{
					// Events already acked through deleteFile are marked completed, so they are
					// skipped and never listed or acked twice.
					if (!evt.isCompleted())
					{
						fsFileInfo newFile = eventToFile(evt, theDirectory, theFileFilter);
						
						// Add the file to the rsp list only if the filename is
						// valid. In this case there is also no point specifying
						// the filename is invalid later so we acknowledge this
						// directly
						if (isFilenameSyntaxValid(newFile.getFilename()))
						{
							rsp.put(newFile.getFilename(), newFile);
						}
						else
						{
							Util_Logger.warning(logger, "Detected invalid filename [%s] in message [%s] from AMQP queue [%s] with delivery tag [%s]. Ignoring message",
									               newFile.getFilename(), evt.getEventId(), newFile.getDirectory(), evt.getNotificationId());
							deleteFile(newFile);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Util_Logger.error(logger, ex, "Error listing new content from AMQP events: " + ex.getMessage());
		}
		
		return rsp;
	}
	
	/********************************************************
	 * Retrieve the specified file from the remote filesystem
	 * to the local path.
	 * @param theSourceFile File to retrieve
	 * @param theLocalPath Local path to store file
	 * @return <code>fsFileInfo</code> File metadata
	 ********************************************************/
	@Override
	public fsFileInfo getFile(fsFileInfo theSourceFile, String theLocalPath) throws Exception
	{
		fsEventData evt = theSourceFile.getEventData();
		
		// The filename comes from the resolved mask. The payload is written as-is, and an existing
		// file with the same name is overwritten.
		File fh = new File(theLocalPath + "/" + theSourceFile.getFilename());
		
		try (FileOutputStream fos = new FileOutputStream(fh))
		{
			fos.write(evt.getEventPayload());
			fos.flush();
		}
		
		fsFileInfo rsp = new fsFileInfo(fh);
		rsp.addEventParameters(evt.getEventParameters());
		
		return rsp;
	}
	
	/********************************************************
	 * Write the specified data stored in memory to a file on the
	 * target filesystem
	 * @param theSourceDirectory source directory for the file
	 * @param theSourceFilename base filename (without directory) as it
	 * will be stored on the target filesystem
	 * @param theData byte array containing file data
	 * @param theModifiedDateTime modified datetime for the file to set
	 * @param theLock file lock for update operation (if applicable)
	 ********************************************************/
	@Override
	public void writeData(String theSourceDirectory, String theSourceFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		throw new Exception("WriteData operation not supported in AMQP connector");
	}
	
	/********************************************************
	 * Put of the specified file to the remote filesystem.
	 * @param theSourceFile File to send to remote filesystem
	 * @param theDestDirectory Destination directory on remote filesystem
	 * @param theRemoveSourceFlag <code>true</code> if source file is
	 * to be removed (moved) to the destination directory, <code>false</code>
	 * if file is to be retained at source (copied) to destination
	 * @param theAckDirectory acknowledgement directory (not used)
	 * @return <code>fsProcessStatus</code> Process status object 
	 * with file transfer results
	 ********************************************************/
	@Override
	public fsProcessStatus putFile(fsFileInfo theSourceFile, String theDestDirectory, boolean theRemoveSourceFlag, String theAckDirectory) throws Exception
	{
		fsProcessStatus fps = new fsProcessStatus();
		File sourceFile = null;
		
		try 
		{
			// Load the file data
			byte[] data = Files.readAllBytes(Paths.get(theSourceFile.getDirectory(), theSourceFile.getFilename()));
			
			// Prepare the map for all the headers
			Map<String, Object> headerMap = new HashMap<String, Object>();
			if (theSourceFile.getAPIHeaderValues() != null)
			{
				for (Map.Entry<String, String> param : theSourceFile.getAPIHeaderValues().entrySet())
				{
					headerMap.put(param.getKey(), param.getValue());
				}
			}
			
			if ((theSourceFile.getEventData() != null) &&
				(theSourceFile.getEventData().getEventParameters() != null))
			{
				for (Map.Entry<String, String> param : theSourceFile.getEventData().getEventParameters().entrySet())
				{
					// Event parameters are copied after the API header values, so a key present in
					// both ends up with the event parameter's value.
					headerMap.put(param.getKey(), param.getValue());
				}
			}
			
			// Populate the basic properties
			AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
							.timestamp(TimeManager.getCurrDate())
							.messageId(UUID.randomUUID().toString())
							.headers(headerMap)
							.build();
			
			// By default the destination is the exchange and no routing key is present
			String destExchange = "";
			String destRoutingKey = "";
			
			// However, if a routing key is specified (<exchange>:<routing key>)
			// then both the exchange and the routing key are used
			String[] splitDirectories = Util.getColumns(theDestDirectory, ':');
			if (splitDirectories.length == 1)
			{
				// Only contains destination exchange
				destExchange = splitDirectories[0];
			}
			else
			{
				destExchange = Util.noNull(splitDirectories[0]);
				destRoutingKey = Util.noNull(splitDirectories[1]);
			}
			
			// Publish the data to the destination exchange
			itsChannel.basicPublish(destExchange, destRoutingKey, props, data);
			
			// Success is recorded before the source is removed. A failure while deleting the
			// source is still logged as an error, but the status stays successful.
			fps.setProcessSuccess();
			
			// Lastly remove the source if required
			if (theRemoveSourceFlag)
			{
				FileUtilities.deleteFile(theSourceFile);
			}
		} 
		catch (Exception ex) 
		{
			try 
			{
				FileUtilities.deleteFile(sourceFile);
			} 
			catch (Exception ex2) {}
			
			Util_Logger.error(logger, ex, "Error publishing " + theSourceFile.getFilename() + " to AMQP: " + ex.getMessage());
		}
		
		return fps;
	}
	
	/********************************************************
	 * Delete the specified file from the connected system
	 * by acknowledging its message
	 * @param theSourceFile File to delete
	 ********************************************************/
	@Override
	public void deleteFile(fsFileInfo theSourceFile) throws Exception
	{
		if (theSourceFile.getEventData() == null)
		{
			throw new Exception("Delete operation not supported in AMQP connector without event data");
		}
		
		if (theSourceFile.getEventData().getEventSourceChannel() != null)
		{
			// This check repeats the null test on event data already made above, so it always
			// passes here.
			if (theSourceFile.getEventData() != null)
			{
				// The event is marked completed even when the ack below cannot be sent, so list
				// mode will not offer it again.
				theSourceFile.getEventData().setCompleted();
			}
			
			boolean ackSent = false;
			String deliveryTag = theSourceFile.getEventData().getNotificationId();
			Channel eventChannel = (Channel)theSourceFile.getEventData().getEventSourceChannel();
			
			if (eventChannel != null && eventChannel.isOpen())
			{
				Util_Logger.debug(logger, "Sending AMQP ack for file [%s] with delivery tag [%s]", 
						                   theSourceFile.getFilename(), deliveryTag);
				
				// All of our channels utilise manual acks
				eventChannel.basicAck(Long.parseLong(deliveryTag), false);
				ackSent = true;
			}
			
			if (!ackSent)
			{
				Util_Logger.info(logger, "Unable to send AMQP ack for file [%s] with delivery tag [%s] due to closed channel. This may cause the message to be processed again when requeued", 
						              theSourceFile.getFilename(), deliveryTag);
			}
		}
		else
		{
			throw new Exception("Delete operation not supported in AMQP connector without event source channel");
		}
	}
	
	/********************************************************
	 * Delete the specified file from the connected system
	 * @param theDirectory directory for the file to delete
	 * @param theFilename name of file to delete (without
	 * directory)
	 ********************************************************/
	@Override
	public void deleteFile(String theDirectory, String theFilename) throws Exception
	{
		throw new Exception("Delete operation with folder and filename specification not supported in AMQP connector");
	}
	
	/********************************************************
	 * Set a bandwith throttle on the connection.
	 * Note this is a no-op in the case of AMQP
	 * @param theBytesPerSecond Bytes per second to use
	 ********************************************************/
	@Override
	public void setBandwidthThrottle(int theBytesPerSecond)
	{
		
	}
	
	/********************************************************
	 * Set a transfers buffer size on the connection.
	 * Note this is a no-op in the case of AMQP
	 * @param theBufferSize size of buffer
	 ********************************************************/
	@Override
	public void setTransferBufferSize(int theBufferSize)
	{
		
	}
	
	/********************************************************
	 * Disconnect from the remote filesystem
	 ********************************************************/
	@Override
	public void disconnect() throws Exception
	{
		throw new Exception("Disconnect operation not supported in AMQP connector");
	}
	
	/********************************************************
	 * Check if the specified combination of Folder/Filename exists
	 * in the connected system
	 * @param theDirectory directory to check
	 * @param theFilename file to check
	 * @return <code>true</code> if directory and file exist,
	 * <code>false</code> otherwise
	 ********************************************************/
	@Override
	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "Method is testing existance, exceptions can be ignored")
	public boolean exists(String theDirectory, String theFilename) throws Exception
	{
		boolean exists = false;
		
		if (Util.isBlank(theDirectory))
		{
			throw new Exception("Exists operation not supported in AMQP connector with null source directory");
		}
		
		if (Util.isBlank(theFilename))
		{
			// Directory specified as one combined parameter:
			// a single entry is checked as a queue, while an entry
			// <source>:<dest> checks for the <source> exchange 
			// and the <dest> queue
			String[] splitDirectories = Util.getColumns(theDirectory, ':');
			if (splitDirectories.length == 1)
			{
				// Only contains queue name
				try (Channel checkChannel = itsChannel.getConnection().createChannel())
				{
					checkChannel.queueDeclarePassive(theDirectory);
					exists = true;
				}
				catch (Exception ex) {}
			}
			else
			{
				boolean exchangeExists = false;
				boolean queueExists = false;
				
				try (Channel checkChannel = itsChannel.getConnection().createChannel())
				{
					checkChannel.exchangeDeclarePassive(splitDirectories[0]);
					exchangeExists = true;
				}
				catch (Exception ex) {}
				
				try (Channel checkChannel = itsChannel.getConnection().createChannel())
				{
					checkChannel.queueDeclarePassive(splitDirectories[1]);
					queueExists = true;
				}
				catch (Exception ex) {}
				
				exists = exchangeExists && queueExists;
			}
		}
		else
		{
			throw new Exception("Exists (directory,file) operation not supported in AMQP connector");
		}
		
		return exists;
	}
	
	/********************************************************
	 * Check if the specified file exists
	 * @param theFile File to check
	 * @return <code>true</code> always
	 ********************************************************/
	@Override
	public boolean exists(fsFileInfo theFile)
	{
		return true;
	}
	
	/********************************************************
	 * Rename the specified file
	 * @param theOldDirectory Old path to file
	 * @param theOldFilename Old filename
	 * @param theNewDirectory New path to file
	 * @param theNewFilename New filename
	 ********************************************************/
	@Override
	public void renameFile(String theOldDirectory, String theOldFilename, String theNewDirectory, String theNewFilename) throws Exception
	{
		throw new Exception("Rename file operation not supported in AMQP connector");
	}
	
	/********************************************************
	 * Declares if this connection's operations should be logged
	 * @return <code>true</code> if operations should be logged
	 * <code>false</code> otherwise
	 ********************************************************/
	@Override
	public boolean logOperations()
	{
		return true;
	}
	
	/********************************************************
	 * Place a file lock on the specified file
	 * This operation is a no-op in AMQP
	 * @param theFile file over which to place lock
	 * @return a lock implementation which can be used to remove
	 * the lock
	 ********************************************************/
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		return new fsFileLockNone();
	}
}
