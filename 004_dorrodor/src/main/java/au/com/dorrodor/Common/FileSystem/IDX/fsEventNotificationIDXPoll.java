/*
 * Polls an IDX API data source on a fixed delay and turns each newly listed message into a file
 * event. The constructor splits comma-separated business function and participant lists from the
 * event source config. start() then runs doPoll on one daemon scheduler thread. Each cycle lists
 * files for every non-blank business function crossed with every participant, using the "IDX"
 * connection factory and a participant-specific filter. It raises an event only for filenames not
 * already held in activeEvents. stop() shuts the scheduler down and clears isActive so that a
 * running cycle skips its remaining business functions.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationBase;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class fsEventNotificationIDXPoll extends fsEventNotificationBase
{
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationIDXPoll.class);

	private List<String> businessFunctionList;
	private List<String> participantList;
	private EventSourceIDXConfig esConfig;
	private DataSourceIDXConfig dsConfig;
	private WebClientAuthInt auth;
	private ScheduledExecutorService executorService;
	/**
	 * Volatile because stop() writes it on the caller's thread while doPoll reads it on the
	 * scheduler thread.
	 */
	private volatile boolean isActive;
	/**
	 * Keyed by filename, and holds every event raised until it reports completion. A message
	 * listed again while its event is still in progress is therefore not raised a second time.
	 */
	private Map<String, fsEventData> activeEvents = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param cb the EventSourceConfigBase
	 * @param dsConfig the DataSourceIDXConfig
	 * @param auth the WebClientAuthInt
	 * @throws Exception on error
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsEventNotificationIDXPoll(EventSourceConfigBase cb, DataSourceIDXConfig dsConfig, WebClientAuthInt auth)
		throws Exception
	{
		super(cb);
		// The config passed in must be an EventSourceIDXConfig, or this cast throws a
		// ClassCastException and construction fails.
		esConfig = (EventSourceIDXConfig) cb;
		this.dsConfig = dsConfig;
		// For example, "A,B" gives two business functions; each of them is polled once for every
		// participant in the list below.
		this.businessFunctionList = Util.getList(esConfig.BusinessFunctionList, ',');
		this.participantList = Util.getList(esConfig.ParticipantList, ',');
		this.auth = auth;
		this.isActive = true;
	}

	/**
	 * @see au.com.dorrodor.Common.FileSystem.fsEventNotificationBase#start()
	 */
	@Override
	public void start()
	{
		// A single thread means poll cycles never overlap, which matters because activeEvents is a
		// plain HashMap touched only from doPoll.
		executorService = Executors.newScheduledThreadPool(1, new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setName("IDX_API_POLL_MANAGER");
				t.setDaemon(true);
				return t;
			}
		});
		// The initial delay is 0, so the first poll runs at once. With fixed delay, a PollInterval
		// of 60 starts each later cycle 60 seconds after the previous one finishes.
		executorService.scheduleWithFixedDelay(new Runnable()
		{
			@Override
			public void run()
			{
				doPoll();
			}
		}, 0L, esConfig.PollInterval.intValue(), TimeUnit.SECONDS);

	}

	/**
	 * @see au.com.dorrodor.Common.FileSystem.fsEventNotificationBase#stop()
	 */
	@Override
	public void stop()
	{
		executorService.shutdown();
		isActive = false;
	}

	/**
	 * Builds the filter for one participant: it takes the data source filename mask and the
	 * configured API header values, with the ParticipantId token resolved to the given id.
	 */
	private fsConnectionFileFilter getFileFilter(final String theParticipantId) throws Exception
	{
		fsConnectionFileFilter theResult = new fsConnectionFileFilter();
		theResult.setOutputFilenameMask(this.dsConfig.FilenameMask);
		final Map confVars = new HashMap();
		confVars.put("ParticipantId", theParticipantId);
		theResult.setAPIHeaderValues(ConfigTokenResolver.process(this.esConfig.APIHeaderValues, confVars));
		return theResult;
	}

	/**
	 * This method performs one poll cycle on the IDX API source.
	 */
	public void doPoll()
	{
		Util_Logger.info(logger, "Now polling IDX source [%s] business functions [%s] for participant [%s] for new messages", //$NON-NLS-1$
			this.dsConfig.Name, String.join(",", this.businessFunctionList), String.join(",", this.participantList)); //$NON-NLS-1$

		final fsConnectionFactoryInt dsFactory = FilesystemManager.getInstance().getDataSourceFactoryForProtocol("IDX"); //$NON-NLS-1$
		for (final String rootDirectory : this.businessFunctionList)
		{
			if (Util.isBlank(rootDirectory))
			{
				continue;
			}
			// Checked only before each business function, so a stop() during a cycle still lets
			// the current business function finish all of its participants.
			if (!this.isActive)
			{
				continue;
			}
			for (final String participantId : this.participantList)
			{
				fsConnectionInt ds = null;
				try
				{
					Util_Logger.debug(logger, "Now polling IDX business function [%s] for participant [%s] for new messages", rootDirectory, participantId); //$NON-NLS-1$
					// A fresh connection is taken for every participant and is returned to the
					// factory in the finally block.
					ds = dsFactory.getConnection(this.esConfig.DataSourceId, this.esConfig.APIScope);
					((fsConnectionIDX) ds).setAuthProvider(this.auth);
					final Map<String, fsFileInfo> theNewFiles = ds.listFiles(rootDirectory,
						getFileFilter(participantId), null);
					if (theNewFiles != null)
					{
						for (final fsFileInfo f : theNewFiles.values())
						{
							// Skips messages already raised and not yet completed, which gives at
							// most one live event per filename.
							if (!activeEvents.containsKey(f.getFilename()))
							{
								final fsEventData e = new fsEventData();
								e.setEventId(f.getFilename());
								e.setEventDate(f.getModifiedDate());
								e.setEventSourceId(this.getEventSourceId());
								e.setNotificationId(f.getFilename());
								e.addEventParameters(f.getParameterList());
								addNewFileEvent(e);
								activeEvents.put(f.getFilename(), e);
							}
						}
					}
					// Purging completed entries lets the same filename raise a new event if it is
					// listed again in a later cycle.
					activeEvents.entrySet().removeIf(entry -> (entry.getValue().isCompleted()));
				}
				catch (final Exception e)
				{
					// Errors are logged without being rethrown, so one failing participant does
					// not stop the rest of the cycle.
					Util_Logger.errorNoRaise(logger, e,
						"Error polling for new messages in IDX business function [%s]: %s", rootDirectory, //$NON-NLS-1$
						e.getMessage());
				}
				finally
				{
					// ds is still null here if getConnection itself threw.
					dsFactory.freeConnection(ds);
				}
			}
		}
		Util_Logger.info(logger, "Completed IDX poll cycle on source [%s]", this.dsConfig.Name); //$NON-NLS-1$
	}

}
