/*
 * Maps the file-connection operations onto a Kafka topic. Listing polls messages as file entries,
 * getFile writes a payload to disk, writeData sends a message, and deleting a listed entry commits
 * its offset. Producers and consumers live in the fsConnectionFactoryKafka singleton, so this
 * class holds no connection state and disconnect does nothing. Operations with no Kafka meaning
 * either throw or do nothing.
 */
package au.com.dorrodor.Common.FileSystem.Kafka;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection implementation for the Kafka protocol.
 */
@SuppressWarnings({ "nls" })
public class fsConnectionKafka
	extends fsConnectionBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionKafka.class);

	/**
	 * Constructor.
	 *
	 * @param theDataSourceId the data source id
	 * @param theScope the scope
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsConnectionKafka(final String theDataSourceId, final String theScope)
	{
		super(theDataSourceId, theScope);
	}

	@Override
	public boolean supportsFileTimestamps()
	{
		return false;
	}

	@Override
	public boolean supportsFileMasks()
	{
		return false;
	}

	@Override
	public fsFileInfo resolveFilenameSpec(final String theFilename) throws Exception
	{
		throw new Exception("Kafka connection does not support a resolveFilenameSpec operation");
	}

	@Override
	public void makeDir(final String theDirectory) throws Exception
	{
		throw new Exception("Kafka connection does not support a directory create operation");
	}

	@Override
	public void changeDir(final String theDirectory) throws Exception
	{
		// Not supported
	}

	@Override
	public Map<String, fsFileInfo> listFiles(final String sourceDirectory,
		final fsConnectionFileFilterInt theFileFilter, final List<fsEventData> events)
		throws Exception
	{
		// Case-insensitive keys, so two records whose resolved filenames differ only in case
		// collapse into one entry.
		final Map<String, fsFileInfo> theResults = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);

		try
		{
			// This exception is caught below, so passing events yields an empty map rather than a
			// thrown error.
			if (events != null)
			{
				throw new Exception("Kafka connection does not support an event source binding");
			}
			// The consumer is cached per data source and per thread name, and subscribes on first
			// use. Each call waits at most 100 ms for records.
			final ConsumerRecords<String, String> records = fsConnectionFactoryKafka.getInstance()
				.getConsumer(this.getDataSourceId()).poll(Duration.ofMillis(100));
			if (records != null)
			{
				for (final ConsumerRecord<String, String> r : records)
				{
					String theOutputMask = null;
					if (theFileFilter != null)
					{
						theOutputMask = theFileFilter.getOutputFilenameMask();
					}
					// For example, data source "k1", topic "t", partition 0 and offset 42 give
					// "k1_t_0_42". With no mask the filename is "KAFKA_k1_t_0_42.json".
					final String shortTopic = getDataSourceId() + "_" + r.topic() + "_"
						+ r.partition() + "_" + r.offset();
					// A blank or absent mask falls back to the default name shown above, which is
					// unique per partition and offset.
					if (Util.isBlank(theOutputMask))
					{
						theOutputMask = "KAFKA_" + shortTopic + ".json";
					}

					final fsFileInfo f = new fsFileInfo();
					f.setDirectory(r.topic());
					f.setModifiedDate(new Date(r.timestamp()), true);
					f.setFileType(fsFileTypeEnum.FILE);
					final fsEventData d = new fsEventData();
					// A null message value becomes an empty payload, so getFile then writes a
					// zero-byte file.
					d.setEventPayload(r.value() == null ? new byte[0] : r.value().getBytes());
					// The raw record is kept so that deleteFile can commit its offset later.
					d.setMessageObject(r);
					for (final Header h : r.headers())
					{
						// Header bytes are decoded with the platform default charset.
						d.addEventParameter(h.key(), h.value() == null ? null : new String(h.value()));
					}
					f.setEventData(d);
					if (theFileFilter != null)
					{
						// passthru any API values from the source config
						f.addAPIHeaderValues(theFileFilter.getAPIHeaderValues());
					}
					f.setLockId(shortTopic);
					f.addEventParameter("key", r.key());
					f.addEventParameter("topic", r.topic());
					// The key and topic parameters are added first so that mask tokens can resolve
					// against them.
					f.setFilename(ConfigTokenResolver.process(theOutputMask, f));
					theResults.put(f.getFilename(), f);
					Util_Logger.debug(logger, "Received kafka message " + r.key() + " from topic " + r.topic());
				}
			}
		}
		catch (final Exception e)
		{
			// Any failure is logged and the records gathered so far are returned.
			Util_Logger.error(logger, e, "Error retrieving Kafka messages: " + e.getMessage());
		}
		return theResults;
	}

	@Override
	public fsFileInfo getFile(final fsFileInfo sourceFile, final String theLocalPath) throws Exception
	{
		final fsEventData d = sourceFile.getEventData();
		// Only the payload is written; the event parameters are copied onto the returned local
		// file info.
		final File outFile = new File(theLocalPath + "/" + sourceFile.getFilename());
		try(FileOutputStream os = new FileOutputStream(outFile);)
		{
			os.write(d.getEventPayload());
			os.flush();
		}
		final fsFileInfo l = new fsFileInfo(outFile);
		l.addEventParameters(d.getEventParameters());
		return l;
	}

	@Override
	public void writeData(final String destDirectory, final String theFilename,
		final byte[] theData, final Date theModifiedDateTime, final fsFileLockInt theLock) throws Exception
	{
		final Producer<String, String> p = fsConnectionFactoryKafka
			.getInstance().getProducer(getDataSourceId());
		// destDirectory is used as the topic and theFilename as the message key. flush blocks
		// until the send completes.
		p.send(new ProducerRecord<String, String>(destDirectory, theFilename, new String(theData)));
		p.flush();
	}

	@Override
	public void deleteFile(final fsFileInfo sourceFile) throws Exception
	{
		final fsEventData d = sourceFile.getEventData();
		if (d == null)
		{
			throw new Exception("Delete operation not supported in Kafka connector without event data");
		}
		if (d.getMessageObject() == null)
		{
			throw new Exception("Delete operation not supported in Kafka connector without source kafka message");
		}
		// The message object must be the ConsumerRecord stored by listFiles.
		final ConsumerRecord<String, String> r = (ConsumerRecord<String, String>) d.getMessageObject();
		// We need to commit (advance) the consumer's offset to the next position in the appropriate target partition
		// so the message is not repeatedly received
		final Consumer<String, String> c = fsConnectionFactoryKafka.getInstance()
			.getConsumer(getDataSourceId());
		final Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<TopicPartition, OffsetAndMetadata>();
		// The committed offset is the one after the record, e.g. offset 42 commits 43. The
		// consumer is looked up by thread name, so this reaches the consumer that received the
		// record only when called on the thread that listed it.
		offsets.put(new TopicPartition(r.topic(), r.partition()), new OffsetAndMetadata(r.offset() + 1L));
		c.commitSync(offsets);
		return;
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename)
		throws Exception
	{
		throw new Exception("Kafka connection does not support a file delete operation");
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// throttling not available
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		// not applicable
	}

	/**
	 * Disconnect from datasource
	 */
	@Override
	public void disconnect()
	{
		// No disconnect method required
	}

	// No lookup is made, so every message counts as existing.
	@Override
	public boolean exists(String sourceDirectory, String theFilename)
	{
		// all messages are treated as existing
		return true;
	}

	@Override
	public boolean exists(final fsFileInfo sourceFile) throws Exception
	{
		return exists(sourceFile.getDirectory(), sourceFile.getFilename());
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename,
		String destDirectory, String theNewFilename) throws Exception
	{
		throw new Exception("Kafka connection does not support a file rename operation");
	}

	@Override
	public boolean logOperations()
	{
		return true;
	}

	@Override
	public fsFileLockInt lockFile(final fsFileInfo theFile)
	{
		// Kafka offers no file lock, so a no-op lock is returned.
		return new fsFileLockNone();
	}

}
