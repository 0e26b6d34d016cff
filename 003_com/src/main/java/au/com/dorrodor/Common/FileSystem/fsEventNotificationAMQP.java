package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event source that subscribes one consumer to an AMQP queue and turns each delivery into an
 * event.
 */
public class fsEventNotificationAMQP extends fsEventNotificationBase
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationAMQP.class);

	//Private attribute to store the location being watched
	private String itsQueueName;
	private String itsConsumerTag; 
	
	//Shared channel used to add consumer
	private fsConnectionAMQP itsConnection;
	
	//Standard constructor
	public fsEventNotificationAMQP(String theEventSourceId, String theQueueName)
	{
		//Call base constructor
		super(theEventSourceId);

		//Set attributes
		itsQueueName = theQueueName;
		// The creation time down to the millisecond is added to the tag, so that two consumers on
		// the same source and queue get different tags.
		itsConsumerTag = getDataSourceId() + "-" + itsQueueName + "-" + Util.dateToStr(new Date(), "yyyyMMddHHmmssSSSXXX");
	}

	//Getter for channel
	protected Channel getChannel()
	{
		// Throws NullPointerException if called before start has obtained a connection.
		return itsConnection.getChannel();
	}
	
	//Getter for queue name
	protected String getQueueName()
	{
		return itsQueueName;
	}
	
	//Overriden method that provides an opportunity for notification sources to do any startup
	//work, e.g. connect to notification endpoint
	public void start()
	{
		//Log
		Util_Logger.info(logger, "Starting AMQP event notification on queue [" + itsQueueName + "]");
		
		//Attempt to subscribe
		boolean connected = false;
		// Retries forever, once every 20 seconds, so start does not return until the subscription
		// works.
		while (connected == false)
		{
			try
			{
				//Connect to server
				itsConnection = (fsConnectionAMQP) FilesystemManager.getInstance().getDataSourceFactory("AMQP").getConnection(getDataSourceId());

				//Subscribe consumer
				itsConnection.getChannel().basicConsume(itsQueueName, false,itsConsumerTag,new fsEventNotificationAMQPProcessor (this));
				
				//Set flag
				connected = true;
			}
			catch (Exception e)
			{
				Util_Logger.errorNoRaise(logger, "Error subscribing consumer to AMQP queue [" + itsQueueName + "] : " + e.getMessage(), e);
			
				//Sleep before retry
				try{Thread.sleep(20000);}catch (Exception e2){}
			}
		}
	}

	//Overriden method that provides an opportunity for notification sources to do any teardown
	public void stop()
	{
		//Check if connection defined
		if (itsConnection != null)
		{
			try
			{
				//Disconnect AMQP connection
				FilesystemManager.getInstance().getDataSourceFactory("AMQP").freeConnection(itsConnection);
			}
			catch (Exception e)
			{
				Util_Logger.errorNoRaise(logger, "Error stopping AMQP event notifications for data source [" + getDataSourceId() + "]: " + e.getMessage(), e);
			}
		}
	}

}
