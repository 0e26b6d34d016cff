/*
 * Configures a Kafka data source: the topic doubles as both test and base directory.
 * loadFromPropertiesExtension copies every property under the "<prefix>_<id>_" key prefix, with
 * the prefix stripped, into kafkaProps. readResolve reapplies the fixed string serializers and
 * manual offset commit after deserialization.
 */
package au.com.dorrodor.Common.FileSystem.Kafka;

import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

@XStreamAlias("Kafka")
@SuppressWarnings({ "nls" })
public class DataSourceKafkaConfig extends DataSourceConfigBase
{
	public String Topic;
	public Properties kafkaProps;

	@Override
	public String getProtocol()
	{
		return "KAFKA"; //$NON-NLS-1$
	}

	@Override
	public String getTestDir() throws Exception
	{
		return this.Topic;
	}

	@Override
	public String getBaseDir() throws Exception
	{
		return this.Topic;
	}

	@Override
	public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
	{
		this.Topic = getConfig(p, theConfigPrefix, theId + "_topic"); //$NON-NLS-1$
		this.kafkaProps = new XProperties();
		// For example, prefix "ds" and id "k1" turn "ds_k1_bootstrap.servers" into
		// "bootstrap.servers".
		String theHeaderPrefix = theConfigPrefix + "_" + theId + "_"; //$NON-NLS-1$
		for (final String k : p.stringPropertyNames())
		{
			if (k.startsWith(theHeaderPrefix))
			{
				this.kafkaProps.put(k.substring(theHeaderPrefix.length()), p.getProperty(k));
			}
		}
		// Called after the copy, so these five keys always override any configured value.
		this.setDefaultValues();
	}

	@Override
	public void setDefaultValues()
	{
		this.kafkaProps.put("key.serializer", StringSerializer.class.getName());
		this.kafkaProps.put("value.serializer", StringSerializer.class.getName());
		this.kafkaProps.put("key.deserializer", StringDeserializer.class.getName());
		this.kafkaProps.put("value.deserializer", StringDeserializer.class.getName());
		this.kafkaProps.put("enable.auto.commit", "false");
	}

	protected Object readResolve() throws ObjectStreamException
	{
		this.setDefaultValues();
		return this;
	}

}
