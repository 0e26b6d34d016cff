package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.AMQP.AMQPUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Handler class that processes message from remote endpoint and transforms json data into 
//an fsEventData structure
public class fsEventNotificationAMQPProcessor extends DefaultConsumer
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationAMQP.class);

	//AMQP transform to handle event message
	public static final String JSON_EVENT_TRANSFORM_ID = "amqp_event_transform";
	
	//Private attribute to store the event handler
	private fsEventNotificationAMQP itsEventHandler;
	
	//Standard constructor
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Class is consumed by trusted code")
	public fsEventNotificationAMQPProcessor(fsEventNotificationAMQP theEventHandler)
	{
		//Call base constructor
		super(theEventHandler.getChannel());
		itsEventHandler = theEventHandler;
	}

	/**
	 * Runs on the AMQP client's delivery thread. Errors are logged and swallowed, so a bad message
	 * is neither acknowledged nor rejected at this point.
	 */
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) 
	{
		try
		{
			//Log
			String queueName = itsEventHandler.getQueueName();
			Util_Logger.info(logger, "Received new message [" + properties.getMessageId() + "] from AMQP queue [" + queueName + "]");
		
			//Convert message into event data
			fsEventData eventData = AMQPUtilities.messageToEvent(itsEventHandler.getDataSourceId(), queueName, itsEventHandler.getChannel(), envelope, properties, body);

			//Post into event handler
			itsEventHandler.addNewFileEvent(eventData);
		}
		catch (Exception e)
		{
			//Log error
			Util_Logger.errorNoRaise(logger, "Error processing new AMQP event: " + e.getMessage(), e);
		}
	}
}
