package au.com.dorrodor.Common.FileSystem.Kafka;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection factory for the Kafka protocol. Producers are cached per data source, consumers per data source and
 * thread.
 */
@SuppressWarnings({ "nls" })
public class fsConnectionFactoryKafka extends fsConnectionFactoryBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryKafka.class);

	// Producers are keyed by data source id and shared by all threads. Consumers are keyed by
	// thread name plus id, because a Kafka consumer must not be used from several threads.
	private Map<String, Producer<String, String>> itsProducers = new HashMap<String, Producer<String, String>>();
	private Map<String, Consumer<String, String>> itsConsumers = new HashMap<String, Consumer<String, String>>();

	/**
	 * Constructor.
	 */
	private fsConnectionFactoryKafka()
	{
		super("KAFKA");
	}

	private static class SingletonHolder
	{
		private static fsConnectionFactoryKafka instance = new fsConnectionFactoryKafka();
	}

	/**
	 * This is the singleton accessor method for the fsConnectionFactoryKafka class.
	 *
	 * @return the instance of the manager
	 */
	public static fsConnectionFactoryKafka getInstance()
	{
		return SingletonHolder.instance;
	}

	// For example, thread "IDX_API_POLL_MANAGER" and id "k1" give "IDX_API_POLL_MANAGER_k1".
	// Threads with the same name share one consumer.
	private String getKafkaResourceId(final String theId)
	{
		return Thread.currentThread().getName() + "_" + theId;
	}

	// Builds a new Properties object so the forced settings leave the config's own kafkaProps
	// untouched. Auto commit is off, so offsets only move when deleteFile commits them.
	private Properties getKafkaConfig(final String theId)
	{
		final DataSourceKafkaConfig c = (DataSourceKafkaConfig) getConfig(theId);
		final Properties p = new Properties();
		p.putAll(c.kafkaProps);
		p.put("key.serializer", StringSerializer.class.getName());
		p.put("value.serializer", StringSerializer.class.getName());
		p.put("key.deserializer", StringDeserializer.class.getName());
		p.put("value.deserializer", StringDeserializer.class.getName());
		p.put("enable.auto.commit", "false");
		return p;
	}

	/**
	 * Returns the target producer for the specified stream reference.
	 *
	 * @param theId the stream reference
	 * @return the Producer
	 */
	protected synchronized Producer<String, String> getProducer(final String theId)
	{
		Producer<String, String> p = this.itsProducers.get(theId);
		if (p == null)
		{
			// Create the producer
			p = new KafkaProducer<>(getKafkaConfig(theId));

			this.itsProducers.put(theId, p);

		}
		return p;
	}

	/**
	 * Returns the target Consumer for the specified stream reference.
	 *
	 * @param theId the stream reference
	 * @return the Consumer
	 */
	protected synchronized Consumer<String, String> getConsumer(final String theId) throws Exception
	{
		Consumer<String, String> c = this.itsConsumers.get(getKafkaResourceId(theId));
		if (c == null)
		{
			final String topicName = ((DataSourceKafkaConfig) getConfig(theId)).Topic;
			c = new KafkaConsumer<>(getKafkaConfig(theId));
			// The consumer subscribes once, when it is created. Later calls return the
			// already-subscribed instance.
			c.subscribe(Collections.singletonList(topicName));
			this.itsConsumers.put(getKafkaResourceId(theId), c);
		}
		return c;
	}

	@Override
	public fsConnectionInt getConnection(final String theId, final String theScope)
	{
		return new fsConnectionKafka(theId, theScope);
	}

	/**
	 * Closes all cached producers and consumers, then stops the factory.
	 */
	@Override
	public void stop()
	{
		// Each close is attempted on its own, so one failure does not stop the rest from closing.
		for (final Map.Entry<String, Producer<String, String>> p : this.itsProducers.entrySet())
		{
			try
			{
				p.getValue().close();
			}
			catch (final Exception e)
			{
				Util_Logger.warning(logger, "Unable to stop producer [%s]: %s", p.getKey(), e.getMessage());
			}
		}
		for (final Map.Entry<String, Consumer<String, String>> c : this.itsConsumers.entrySet())
		{
			try
			{
				c.getValue().close();
			}
			catch (final Exception e)
			{
				Util_Logger.warning(logger, "Unable to stop consumer [%s]: %s", c.getKey(), e.getMessage());
			}
		}
		super.stop();
	}

}
