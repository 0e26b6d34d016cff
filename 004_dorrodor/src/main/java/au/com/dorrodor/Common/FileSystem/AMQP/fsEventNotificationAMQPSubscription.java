package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AMQP subscription for one queue
 *
 */
public class fsEventNotificationAMQPSubscription
{
private static Logger logger = LoggerFactory.getLogger(fsEventNotificationAMQPSubscription.class);
private fsEventNotificationAMQP       itsEventHandler;
private fsConnectionAMQP              itsConnection;
private Channel           itsChannel;
private String            itsQueueName;
private String            itsEventSourceId;
/**
 * Tag returned by basicConsume; stop cancels the consumer with it.
 */
private String            itsConsumerTag;


/**
 * Constructor
 * @param theEventHandler
 * @param theConnection
 * @param theQueueName
 * @param theEventSourceId
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
public fsEventNotificationAMQPSubscription(fsEventNotificationAMQP theEventHandler, fsConnectionAMQP theConnection, String theQueueName, String theEventSourceId)
 {
 itsEventHandler = theEventHandler;
 itsConnection = theConnection;
 itsQueueName = theQueueName;
 itsEventSourceId = theEventSourceId;
 }

 
/**
 * Create the subscription on the connection
 * @param attemptNo
 * @throws ApplicationException
 */
protected void addSubscriptionToQueue(int attemptNo, ShutdownListener shutdownListener) throws ApplicationException
 {
 // Subscribes one consumer to one AMQP queue using a channel taken from the shared connection, and
 // later cancels that consumer. addSubscriptionToQueue must run before stop, because it stores the
 // channel and consumer tag that stop relies on. A failure while subscribing is logged, not
 // thrown. Each delivered message goes to an fsEventNotificationAMQPProcessor built from the event
 // handler, the channel and the queue name.
 Util_Logger.info(logger, "Starting AMQP event notification on queue [%s], attempt %d", itsQueueName, attemptNo);
 try    
   {
   // Built from the event source id, the queue name and a timestamp to the millisecond with zone
   // offset, so each attempt uses a distinct tag.
   String              tag;
   boolean             autoAck;
   
   //Subscribe a consumer to the queue with manual acknowledgment
   tag = itsEventSourceId+"-"+itsQueueName+"-"+Util.dateToStr(new Date(),"yyyyMMddHHmmssSSSXXX");
   autoAck = false;
   itsChannel = itsConnection.getChannel();
   // Registered before consuming starts, so the caller hears of a channel shutdown that happens
   // while the consumer is active.
   itsChannel.addShutdownListener(shutdownListener);
   itsConsumerTag = itsChannel.basicConsume(itsQueueName, autoAck, tag, new fsEventNotificationAMQPProcessor(itsEventHandler, itsChannel, itsQueueName));
   } 
 catch(Exception ex)
    {
    //Report the error
    Util_Logger.error(logger, ex,"Error subscribing consumer to AMQP queue ["+itsQueueName+"] : "+ex.getMessage());
    }
 }
 

public void stop()
 {
 try
  {
  // Cancels only when a subscription got a tag and its channel is still open.
  if (itsChannel != null && itsChannel.isOpen() && !Util.isBlank(itsConsumerTag))
    {
    Util_Logger.info(logger,"Stopping AMQP event notification on queue ["+itsQueueName+"]");
    // Ends delivery to this consumer only; the channel itself stays open.
    itsChannel.basicCancel(itsConsumerTag);
    }
   }
 catch(Exception ex) { } //Ignore exceptions on close
 }
 
}
