package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationBase;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribes to each configured queue and rebuilds the subscriptions whenever the channel shuts
 * down for a reason the application did not start.
 */
public class fsEventNotificationAMQP extends fsEventNotificationBase
{
	private static final int WAIT_DELAY_AFTER_ERROR = 10000;
	
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationAMQP.class);
	
	private fsConnectionAMQP itsConnection;						// Connection to be used to gather messages
	private List<String> itsQueueList;							// List of queues to be notified
	private List<fsEventNotificationAMQPSubscription> itsSubscriptions;	// List of subscriptions
	private volatile boolean itsIsRunning;						// Flag cleared when the reporter is stopped
	private volatile boolean itsIsRecovering;					// Flag set true when failed sequence recovery is in progress
	
	public fsEventNotificationAMQP(EventSourceConfigBase theEventSourceConfig)
	{
		super(theEventSourceConfig);
		
		// Prepare the details to create the file source
		EventSourceAMQPConfig amqpConfig = (EventSourceAMQPConfig)theEventSourceConfig;
		itsQueueList = amqpConfig.QueueName;
		itsSubscriptions = new ArrayList<fsEventNotificationAMQPSubscription>();
		itsIsRunning = true;
		itsIsRecovering = false;
	}
	
	/*******************************************************
	 * Start the reporter to notify on system events of specified type
	 *******************************************************/
	@Override
	public void start()
	{
		boolean completed = false;
		
		do
		{
			// This counter is reset on every pass of the loop, so addSubscriptions always receives
			// 1.
			int recoveryAttempts = 0;
			try
			{
				recoveryAttempts++;
				addSubscriptions(recoveryAttempts);
				completed = true;
				itsIsRecovering = false;
			}
			catch (Exception ex)
			{
				Util_Logger.errorNoRaise(logger, ex, "Unable to connect to AMQP channel: %s", ex.getMessage());
				cancelSubscriptions();
				
				try
				{
					Thread.sleep(WAIT_DELAY_AFTER_ERROR);
				}
				catch (Exception ex2) { /* Ignore */ }
			}
		} while (!completed && itsIsRunning);
	}
	
	/********************************************************
	 * Add all event subscriptions
	 * @param theAttempt Recovery attempt count
	 *******************************************************/
	private void addSubscriptions(int theAttempt) throws ApplicationException
	{
		// Get the AMQP connection factory
		fsConnectionFactoryInt connFactory = FilesystemManager.getInstance().getDataSourceFactoryForProtocol("AMQP");
		
		// A connection whose channel or underlying connection is closed is released and replaced
		// by the loop below.
		if (!channelOK())
		{
			if (itsConnection != null)
			{
				// Free the connection
				connFactory.freeConnection(itsConnection);
			}
			
			itsConnection = null;
		}
		
		boolean connected = false;
		
		// Loop here until we have a connection validated or thread stopped
		while (!connected && itsIsRunning)
		{
			// Get a connection
			try
			{
				if (itsConnection == null)
				{
					itsConnection = (fsConnectionAMQP)connFactory.getConnection(getEventSourceId());
				}
				
				Channel itsChannel = itsConnection.getChannel();
				
				// A null channel means the pool is not ready yet, so the loop waits and retries.
				if (itsChannel == null)
				{
					Util_Logger.info(logger, "Waiting for AMQP connection pool to initialise");
					try { Thread.sleep(WAIT_DELAY_AFTER_ERROR); } catch (Exception ex) { /* Ignore */ }
				}
				else
				{
					if (itsChannel.isOpen())
					{
						connected = true;
						
						// Register for closure
						itsChannel.addShutdownListener(new ShutdownListener()
						{
							public void shutdownCompleted(ShutdownSignalException theCause)
							{
								channelShutdownHandler(theCause);
							}
						});
					}
					else
					{
						// Closed channel, release the connection and obtain a new one after a delay
						connFactory.freeConnection(itsConnection);
						itsConnection = null;
						try { Thread.sleep(WAIT_DELAY_AFTER_ERROR); } catch (Exception ex) { /* Ignore */ }
					}
				}
			}
			catch (Exception ex)
			{
				Util_Logger.errorNoRaise(logger, ex, "Error establising connection to AMQP queue with configuration [" + getEventSourceId() + "] : " + ex.getMessage());
				try { Thread.sleep(WAIT_DELAY_AFTER_ERROR); } catch (Exception ex2) { /* Ignore */ }
			}
		}
		
		if (itsIsRunning)
		{
			// Old subscriptions are cancelled before the new ones are created, so each queue has
			// only the latest subscriber.
			cancelSubscriptions();
			
			for (String queue : itsQueueList)
			{
				fsEventNotificationAMQPSubscription subscriber = new fsEventNotificationAMQPSubscription(this, itsConnection, queue, getEventSourceId());
				subscriber.addSubscriptionToQueue(theAttempt, new ShutdownListener()
				{
					public void shutdownCompleted(ShutdownSignalException theCause)
					{
						channelShutdownHandler(theCause);
					}
				});
				
				itsSubscriptions.add(subscriber);
			}
			
			Util_Logger.info(logger, "Completed event subscriptions for %d AMQP queues", itsQueueList.size());
		}
	}
	
	/********************************************************
	 * Handle sequence recovery
	 ********************************************************/
	private synchronized void sequenceRecovery()
	{
		// This is synchronized with a flag, so several shutdown signals arriving close together
		// start only one recovery thread. The flag is cleared only when start() completes.
		if (!itsIsRecovering)
		{
			itsIsRecovering = true;
			
			new Thread(() -> {
				start();
			}).start();
		}
	}
	
	/********************************************************
	 * Shutdown listener for the underlying channel
	 * @param theCause cause of signal exception
	 ********************************************************/
	public void channelShutdownHandler(ShutdownSignalException theCause)
	{
		// Shutdowns the application started itself, such as stop() closing the channel, do not
		// trigger recovery.
		if (itsIsRunning &&
		    !theCause.isInitiatedByApplication())
		{
			Util_Logger.warning(logger, "Detected shutdown on AMQP channel for event notifications: %s", theCause.getReason());
			sequenceRecovery();
		}
	}
	
	/********************************************************
	 * Cancel the handlers to cleanup any current subscriptions
	 * and return the subscriber list to its default state
	 ********************************************************/
	private void cancelSubscriptions()
	{
		if (itsSubscriptions != null)
		{
			for (fsEventNotificationAMQPSubscription sub : itsSubscriptions)
			{
				// Cancel current subscriptions in background threads
				new Thread(() -> {
					sub.stop();
				}).start();
			}
			
			itsSubscriptions.clear();
		}
	}
	
	/********************************************************
	 * Validate status of current channel
	 * @return <code>true</code> if channel valid, <code>false</code> otherwise
	 ********************************************************/
	private boolean channelOK()
	{
		boolean rsp = false;
		
		if (itsConnection != null)
		{
			Channel itsChannel = itsConnection.getChannel();
			if (itsChannel != null &&
				itsChannel.isOpen())
			{
				// Validate connection is open
				rsp = itsChannel.getConnection().isOpen();
			}
		}
		
		return rsp;
	}
	
	/********************************************************
	 * Stop the reporter
	 *******************************************************/
	@Override
	public void stop()
	{
		// The flag is cleared first so the retry loops exit and shutdown listeners ignore the
		// close below.
		itsIsRunning = false;
		
		cancelSubscriptions();
		
		if (itsConnection != null)
		{
			try { itsConnection.getChannel().close(); } catch (Exception ex) { /* Ignore */ }
			itsConnection = null;
		}
	}
}
