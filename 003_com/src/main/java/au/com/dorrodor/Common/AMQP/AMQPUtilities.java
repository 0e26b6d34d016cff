/*
 * Turns one RabbitMQ delivery into an fsEventData for the given data source. The delivery tag
 * becomes the notification id and the message properties supply the event date and event id.
 * Headers become event parameters, and the body becomes the event data as text.
 */
package au.com.dorrodor.Common.AMQP;

import au.com.dorrodor.Common.FileSystem.fsEventData;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.util.Map;

public class AMQPUtilities {

    public static fsEventData messageToEvent(String theDataSource, String theQueueName, Channel theChannel, Envelope theEnvelope, AMQP.BasicProperties theProperties, byte[] theBody) {
        long delTag = theEnvelope.getDeliveryTag();
        // The no-charset String constructor decodes the body with the JVM's default charset.
        String eventData = new String(theBody);

        fsEventData event = new fsEventData();
        // The delivery tag is a long, so tag 42 is stored as "42".
        event.setNotificationId(Long.toString(delTag));
        event.setDataSourceId(theDataSource);
        event.setEventDate(theProperties.getTimestamp());
        event.setEventSourceChannel(theChannel);
        event.setEventId(theProperties.getMessageId());

        // Messages with no headers return null here, so the null check skips parameters rather
        // than failing. Each key is cast to String and each value is stored through toString.
        if (theProperties.getHeaders() != null) {
            for (Map.Entry entry : theProperties.getHeaders().entrySet()) {
                event.addEventParameter((String) entry.getKey(), entry.getValue().toString());
            }
        }

        event.setEventData(eventData);

        return event;
    }

}
