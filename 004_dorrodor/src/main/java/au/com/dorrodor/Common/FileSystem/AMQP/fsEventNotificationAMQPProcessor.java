/*
 * Receives messages pushed from one AMQP queue and passes each one to the fsEventNotificationAMQP
 * handler as a file event. For each delivery, handleDelivery logs it, converts it with
 * AMQPUtilities.messageToEvent using the handler's event source id, the queue name and the
 * channel, then calls addNewFileEvent. Any exception is logged without being raised, so it does
 * not reach the RabbitMQ client.
 */
package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationAMQPProcessor extends DefaultConsumer
{
	public static final String JSON_EVENT_TRANSFORM_ID = "amqp_event_transform";
	
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationAMQP.class);
	
	private fsEventNotificationAMQP itsEventHandler;			// Reference to event handler
	private Channel itsChannel;							// Channel being monitored
	private String itsQueueName;						// Queue name being monitored
	
	
	@SuppressFBWarnings(value = {"EI_EXPOSE_REP2"}, justification = "Class is consumed by trusted code")
	public fsEventNotificationAMQPProcessor(fsEventNotificationAMQP theEventHandler, Channel theChannel, String theQueueName)
	{
		super(theChannel);
		
		itsEventHandler = theEventHandler;
		// Stored so that handleDelivery can give messageToEvent the same channel the message
		// arrived on.
		itsChannel = theChannel;
		itsQueueName = theQueueName;
	}
	
	/********************************************************
	 * Called when we receive a new message from the queue
	 ********************************************************/
	@Override
	public void handleDelivery(String theConsumerTag, Envelope theEnvelope, AMQP.BasicProperties theProperties, byte[] theBody)
	{
		try
		{
			Util_Logger.info(logger, "Received new message [%s] from AMQP queue [%s] with delivery tag [%s]", 
					                  theProperties.getMessageId(), itsQueueName, theEnvelope.getDeliveryTag());
			
			fsEventData evt = AMQPUtilities.messageToEvent(itsEventHandler.getEventSourceId(), itsQueueName, itsChannel, theEnvelope, theProperties, theBody);
			
			itsEventHandler.addNewFileEvent(evt);
		}
		catch (Exception ex)
		{
			// No ack or reject is sent here, so the message stays unacknowledged on the channel.
			Util_Logger.errorNoRaise(logger, ex, "Error processing new AMQP event: " + ex.getMessage());
		}
	}
}
