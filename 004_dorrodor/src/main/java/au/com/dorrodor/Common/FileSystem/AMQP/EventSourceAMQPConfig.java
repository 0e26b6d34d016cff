/*
 * Configuration for an event source that lists the queues to consume from. The list is read from
 * one comma-separated property and is never left null after loading or deserialisation.
 */
package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.Java.Util;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class EventSourceAMQPConfig extends EventSourceConfigBase
{
	public List<String> QueueName;
	
	@Override
	public String getProtocol()
	{
		return "AMQP";
	}
	
	@Override
	public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
	{
		// QueueName - Names of the source queues
		QueueName = new ArrayList<String>();
		// The property key is theId followed by _queue_name; an absent or blank value leaves the
		// list empty.
		String queueName = getConfig(p, theConfigPrefix, theId+"_queue_name", null);	
		if (!Util.isBlank(queueName))
		{
			for (String name : Util.getList(queueName, ','))
			{
				// Blank pieces from the split are dropped rather than added as queue names.
				if (!Util.isBlank(name))
				{
					QueueName.add(name);
				}
			}
		}
		
		// Defaults
		setDefaultValues();
	}
	
	/** Establish uninitialised properties and defaults */
	@Override
	public void setDefaultValues()
	{
		// Gives objects deserialised without this field an empty list, so callers can iterate it
		// without a null check.
		if (QueueName == null) QueueName = new ArrayList<String>();
	}

	/** Serialisable */
	@SuppressWarnings("unused")
	protected Object readResolve() throws ObjectStreamException 
	{    
		// Establish uninitialised properties and defaults
		setDefaultValues();
	    return this;
	}		
}
