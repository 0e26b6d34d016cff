package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.AMQP.AMQPUtilities;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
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
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AMQP connection class implemented with RabbitMQ library.
 */
public class fsConnectionAMQP extends fsConnectionBase
{
    private static Logger logger = LoggerFactory.getLogger(fsConnectionAMQP.class);

    private String itsDataSourceId;
    private Channel itsChannel;
    private fsConnectionLocal itsLocal;
    private Integer itsPrefetchCount;

    /**
     * The channel is stored as passed, so it is shared with the caller. The local connection is
     * created here but not used by any method of this class.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
    public fsConnectionAMQP (Channel theChannel, String theDataSourceId, Integer thePrefetchCount)
    {
        super (theDataSourceId);

        itsChannel = theChannel;
        itsDataSourceId = theDataSourceId;
        itsPrefetchCount = thePrefetchCount;
        itsLocal = new fsConnectionLocal (theDataSourceId, false);
    }

    @Override
    public String getDataSourceId ()
    {
        return itsDataSourceId;
    }

    protected Channel getChannel ()
    {
        return itsChannel;
    }

    @Override
    public boolean supportsFileTimestamps ()
    {
        return false;
    }

    @Override
    public boolean supportsFileMasks ()
    {
        return false;
    }

    @Override
    public fsFileInfo resolveFilenameSpec (String theFilename) throws Exception
    {
        // Split the filename into queue (directory) and filename at the last slash
        fsFileInfo ret = new fsFileInfo ();

        // Only the last slash splits the spec, so "a/b/c.json" gives directory "a/b" and filename
        // "c.json". A spec with no slash is rejected rather than treated as a bare filename.
        int iPos = theFilename.lastIndexOf ("/");
        if (iPos < 0)
        {
            throw new Exception ("Missing folder specification (/) in filename [" + theFilename + "]");
        }
        else
        {
            ret.setDirectory (theFilename.substring (0, iPos));
            ret.setFilename (theFilename.substring (iPos + 1));
        }

        return ret;
    }

    @Override
    public void makeDir (String theDirectory) throws Exception
    {
        throw new Exception ("makeDir operation not supported in AMQP connector");
    }

    @Override
    public void changeDir (String theDirectory) throws Exception
    {
        // Nothing to do for AMQP connections
    }

    /**
     * Converts one event into file metadata. The filter's output mask names the file; without a
     * mask the name is "AMQP_<dataSourceId>_<eventId>.json". The unique id is always the data
     * source id and the event id joined by an underscore.
     */
    private fsFileInfo eventToFile (fsEventData theEvent, String theSourceQueue, fsConnectionFileFilterInt theFilter) throws Exception
    {
        // Get filename to use from file filter if provided - blank for raw queue subscription
        String sFilename = null;
        if (theFilter != null)
        {
            sFilename = theFilter.getOutputFilenameMask ();
        }
        if (Util.isBlank (sFilename))
        {
            sFilename = "AMQP_" + getDataSourceId () + "_" + theEvent.getEventId () + ".json";
        }

        fsFileInfo fi = new fsFileInfo ();
        fi.setDirectory (theSourceQueue);

        // Size is the character length of the event data's string form, not the number of bytes
        // written by getFile. The two differ for non-ASCII content.
        fi.setSize ((long)theEvent.getEventData ().toString ().length ());
        fi.setEventData (theEvent);
        if (theFilter != null)
        {
            fi.addAPIHeaderValues (theFilter.getAPIHeaderValues ());
        }
        fi.setUniqueId (this.getDataSourceId () + "_" + theEvent.getEventId ());

        // Resolve and set filename using event data wharehouse data
        String sFN = FileNameTokenResolver.process (sFilename, fi);
        fi.setFilename (sFN);

        return fi;
    }

    @Override
    public Map<String, fsFileInfo> listFiles (String theSourceDirectory, fsConnectionFileFilterInt theFilter, String theEventConsumerID) throws Exception
    {
        // If eConsumer ID not provided, then short-circuit to reading direct message queue
        Map<String, fsFileInfo> ret = new HashMap<> ();
        try
        {
            if (Util.isBlank (theEventConsumerID))
            {
                fsEventData fe;
                // If prefetchCount was provided then get that many messages only, otherwise we get
                // every available message in the queue
                int iPrefetchCount = itsPrefetchCount == null ? Integer.MAX_VALUE : itsPrefetchCount;
                String sQueue = theSourceDirectory;

                for (int ii = 0; ii < iPrefetchCount; ii++)
                {
                    // Auto-ack is off. Each message stays unacknowledged on this channel until
                    // deleteFile acks its delivery tag, or until the channel closes and the broker
                    // redelivers it.
                    GetResponse response = itsChannel.basicGet (sQueue, false);
                    // Response will be null if no message is yet available for consuming
                    if (response != null)
                    {
                        Envelope envelope = response.getEnvelope ();
                        AMQP.BasicProperties properties = response.getProps ();
                        long lDeliveryTag = envelope.getDeliveryTag ();
                        Util_Logger.debug (logger, "Received new message [" + lDeliveryTag + "] from AMQP queue [" + sQueue + "]");

                        // Retrieve an ack id from basicGet (we already have it from the envelope) and return
                        // the expected data as an fsEventData object
                        fe = AMQPUtilities.messageToEvent (getDataSourceId (), sQueue, itsChannel, envelope, properties, response.getBody ());

                        // Add file into the listFiles business processing
                        fsFileInfo fi = eventToFile (fe, sQueue, theFilter);
                        // The map is keyed by filename. If two messages resolve to the same name,
                        // as a fixed mask without an event-id token would produce, the later one
                        // replaces the earlier. The replaced message stays unacked.
                        ret.put (fi.getFilename (), fi);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                // Make call to getNewFileEvents to initialise distributed event source
                List<fsEventData> oEvents = FilesystemManager.getInstance().getNewFileEvents (theEventConsumerID);
                Util_Logger.debug (logger, "Detected " + oEvents.size () + " events");
                for (fsEventData fe : oEvents)
                {
                    if (!fe.isCompleted ())
                    {
                        fsFileInfo fi = eventToFile (fe, theSourceDirectory, theFilter);
                        ret.put (fi.getFilename (), fi);
                    }
                }
            }

            Util_Logger.debug (logger, "Detected " + ret.size () + " files");
        }
        catch (Exception ex)
        {
            // Report error but ignore it, so rest of the system can continue its business
            Util_Logger.error (logger, "Error listing new content from AMQP events: " + ex.getMessage (), ex);
        }

        return ret;
    }

    @Override
    public fsFileInfo getFile (fsFileInfo theFile, String theTargetDirectory) throws Exception
    {
        // Set variables and structures
        fsEventData fe = theFile.getEventData ();

        // Create new file and push the message body to this, flush, close stream
        fsFileInfo newFile;
        // The body is written as the string form of the event data, using the platform default
        // charset. An existing file with the same name is overwritten.
        File f = new File (theTargetDirectory + "/" + theFile.getFilename ());
        try (FileOutputStream fos = new FileOutputStream (f))
        {
            fos.write (fe.getEventData ().toString ().getBytes ());
            fos.flush ();
        }
        // Now we have the file, map fsFileInfo out of returned local object
        newFile = new fsFileInfo (f);

        return newFile;
    }

    @Override
    public void writeData (String theTargetDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theFileLock) throws Exception
    {
        throw new Exception ("WriteData operation not supported in AMQP connector");
    }

    @Override
    public fsProcessStatus putFile (fsFileInfo theFile, String theTargetDirectory, boolean theDeleteSource, String theAckFilesDirectory) throws Exception
    {
        // Set up return status
        fsProcessStatus ret = new fsProcessStatus ();
        File fTemp = null;

        try
        {
            // We need to read the entire file payload to send as a message to the MQ provider
            byte[] abData = Files.readAllBytes (Paths.get (theFile.getDirectory (), theFile.getFilename ()));

            // Build headers hashmap
            Map<String, Object> MQHeaders = new HashMap<> ();
            if (theFile.getAPIHeaderValues () != null)
            {
                for (Map.Entry<String, Object> oHeader : theFile.getAPIHeaderValues ().entrySet ())
                {
                    MQHeaders.put (oHeader.getKey (), oHeader.getValue ());
                }
            }

            // Timestamp and messageId headers for AMQP
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder ().
                    timestamp (new Date ()).messageId (UUID.randomUUID ().toString ()).headers (MQHeaders).build ();

            // Target is "exchange:routingKey", or just "exchange" with an empty routing key
            String sExchange = "", sRoutingKey = "";
            // Target "ex:key" publishes to exchange "ex" with routing key "key". Target "ex" uses
            // an empty routing key. Any parts after the second colon are ignored.
            String[] sTmpExchangeParts = Util.getColumns (theTargetDirectory, ':');
            if (sTmpExchangeParts.length == 1)
            {
                sExchange = sTmpExchangeParts[0];
            }
            else
            {
                sExchange = Util.noNull (sTmpExchangeParts[0]);
                sRoutingKey = Util.noNull (sTmpExchangeParts[1]);
            }

            // Push body to MQ
            itsChannel.basicPublish (sExchange, sRoutingKey, props, abData);
            // Success is recorded before the source is deleted. A failure in the delete is logged,
            // but the status already reports success.
            ret.setProcessSuccess ();

            // Delete source file
            if (theDeleteSource)
            {
                FileUtilities.deleteFile (theFile);
            }
        }
        catch (Exception ex)
        {
            // Report error but ignore it, so rest of the system can continue its business
            // Just check temporary file was deleted if we got an error along the way
            try
            {
                // The temp file is never assigned in this method, so this call always receives
                // null. Any exception it raises is ignored.
                FileUtilities.deleteFile (fTemp);
            }
            catch (Exception ex2)
            {
                // Ignore
            }
            Util_Logger.error (logger, "Error publishing " + theFile.getFilename () + " to AMQP: " + ex.getMessage (), ex);
        }

        return ret;
    }

    @Override
    public void deleteFile (fsFileInfo theFile) throws Exception
    {
        // Already have delivery tag, just use to send ack to source
        // We need to cast into AMQP.Channel before we can use the BasicAck method - class members defined by Object
        if (theFile.getEventData () != null)
        {
            // Acks use the channel the message arrived on, stored with the event, because delivery
            // tags are only valid on their own channel. The notification id must parse as the
            // numeric delivery tag, and only that one message is acked.
            Channel amqpChannel = (Channel) theFile.getEventData ().getEventSourceChannel ();
            if (amqpChannel != null)
            {
                amqpChannel.basicAck (Long.parseLong (theFile.getEventData ().getNotificationId ()), false);
            }
            else
            {
                throw new Exception ("Delete operation not supported in AMQP connector without event source channel");
            }
        }
        else
        {
            throw new Exception ("Delete operation not supported in AMQP connector without event data");
        }
    }

    @Override
    public void deleteFile (String theTargetDirectory, String theFilename) throws Exception
    {
        throw new Exception ("Delete operation with folder and filename specification not supported in AMQP connector");
    }

    @Override
    public void setBandwidthThrottle (int theBytesPerSecond)
    {
        // Do nothing -- not required in AMQP interface context
    }

    @Override
    public void setTransferBufferSize (int theBufferSize)
    {
        // Do nothing -- transfer buffer size is not used by the AMQP connection interface
    }

    @Override
    public void disconnect () throws Exception
    {
        throw new Exception ("Disconnect operation not supported in AMQP connector");
    }

    @Override
    public boolean exists (String theTargetDirectory, String theFileName) throws Exception
    {
        throw new Exception ("Exists operation not supported in AMQP connector");
    }

    @Override
    public boolean exists (fsFileInfo theFile) throws Exception
    {
        // Always report the message as existing
        return true;
    }

    @Override
    public void renameFile (String theSourceDirectory, String theOldFilename, String theTargetDirectory, String theNewFilename) throws Exception
    {
        // Not currently supported
        throw new Exception ("Rename file operation not supported in AMQP connector");
    }

    @Override
    public boolean logOperations ()
    {
        return (true);
    }

    @Override
    public fsFileLockInt lockFile (fsFileInfo theFile)
    {
        // For AMQP messages, we do nothing -- always return fsFileLockNone connection object
        return new fsFileLockNone ();
    }

}
