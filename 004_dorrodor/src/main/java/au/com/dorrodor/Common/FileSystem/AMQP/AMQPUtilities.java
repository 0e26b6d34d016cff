package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.FileSystem.fsEventData;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.util.Map;

public class AMQPUtilities
{
	/**
	 * Generate an event for one message from the AMQP queue
	 * @param theEventSource
	 * @param theQueueName
	 * @param theChannel
	 * @param envelope
	 * @param properties - Properties must set: MessageId, Timestamp & Headers
	 * @param body
	 * @return
	 * @throws Exception
	 */
	public static fsEventData messageToEvent(String theEventSource, String theQueueName, Channel theChannel, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws Exception
	{
		// Delivery tags are unique only per channel, so NotificationId is meaningful only together
		// with theChannel.
		long deliveryTag = envelope.getDeliveryTag();
		
		// Creates the event to be sent to the subscriber service
		// Uses the Envelope.DeliveryTag for the NotificationId
		fsEventData theEvent = new fsEventData();				
		theEvent.setNotificationId(Long.toString(deliveryTag));
		theEvent.setEventSourceId(theEventSource);
		theEvent.setEventDate(properties.getTimestamp());
		// The channel is kept so the consumer can acknowledge on the same channel the message
		// arrived on.
		theEvent.setEventSourceChannel(theChannel);
		theEvent.setEventId(properties.getMessageId());							// Set MessageId in AMQP message properties as the EventId for the event
		
		// Set all message header properties as the EventParameters
		if (properties.getHeaders() != null)
		{
			for (Map.Entry<String, Object> prop :  properties.getHeaders().entrySet())
			{
				// Throws NullPointerException if any header value is null.
				theEvent.addEventParameter(prop.getKey(), prop.getValue().toString());		// Add each property as an EventParameter
			}
		}
		
		theEvent.setEventPayload(body);

		return theEvent;
	}		
}
