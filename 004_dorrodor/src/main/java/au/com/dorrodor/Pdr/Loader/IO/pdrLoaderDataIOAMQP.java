/*
 * Collects filesystem events pushed in through newEvent and uses them to drive polling of a cloud
 * directory. notifyNewEvent and stop wake a thread blocked in waitForEvent. pollForNewReportsDir
 * then lists files using the events that are still pending. It sorts the files with the configured
 * comparator, queues each one and marks its event completed. The next getEvents call drops
 * completed events. The event list is guarded by its own monitor, and a separate lock object
 * carries the wait/notify handoff.
 */
package au.com.dorrodor.Pdr.Loader.IO;

import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorInt;
import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsEventListenerInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderDataIOAMQP extends pdrLoaderDataIOCloudBase implements fsEventListenerInt  {
    // set up logging
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderDataIOAMQP.class);
	
	/**
	 * Monitor used only for the wait/notify handoff between notifyNewEvent (and stop) and
	 * waitForEvent.
	 */
	private Object							itsWaitLock		= new Object();
	/**
	 * Events received through newEvent; every access synchronizes on this list itself.
	 */
	private List<fsEventData>		EventList						= new ArrayList<fsEventData>();
	
	public pdrLoaderDataIOAMQP(){
		super("AMQP", false); 
	}

	@Override
	public String getDataSourceId() {
		return "internal";
	}

	@Override
	public String getEventDataSource() {
		// The event source and consumer ids are set only when FilesystemManager reports an
		// internal event source, and are null otherwise.
		return FilesystemManager.getInstance().hasInternalEventSource() 
						? "internal" : null;
	}
	
	@Override
	public String getEventConsumerId() {
		return FilesystemManager.getInstance().hasInternalEventSource() 
						? "loader" : null;
	}

	@Override
	public String getEventDataSourceBinding() {
		return null;
	}

	@Override
	public void newEvent(fsEventData newEvent) {
		synchronized(EventList){
			EventList.add(newEvent);
		}
	}

	// returns the events not yet completed and drops the completed ones
	private List<fsEventData> getEvents(){
		List<fsEventData> rval = new ArrayList<fsEventData>();
		List<fsEventData> completed = new ArrayList<fsEventData>();
		ArrayList<fsEventData> tempEventList = null;
		//copy the list with a synchronised
		synchronized(EventList){
			// Copying under the lock lets the isCompleted checks run while newEvent keeps adding
			// to the live list.
			tempEventList = new ArrayList<fsEventData>(EventList);
		}
		for (fsEventData each : tempEventList) {
			if (!each.isCompleted()){
				rval.add(each);
			}else{
				completed.add(each);
			}
		}
		synchronized(EventList){
			// Events added between the two locked sections are not in the completed list, so they
			// survive this removal.
			EventList.removeAll(completed);
		}
		return rval;
	}
	
	@Override
	public void notifyNewEvent() {
		synchronized(itsWaitLock) { 
			itsWaitLock.notify();
		}		
	}

	@Override
	public boolean getDataSourceIsEventBased() {
		return FilesystemManager.getInstance().hasInternalEventSource(); 		
	}

	@Override
	public void waitForEvent(int theDelay) {
		try {

			synchronized(itsWaitLock) { 
				// Returns on notify or after theDelay milliseconds; with Object.wait a delay of 0
				// waits until notified, and an interrupt is swallowed by the catch.
				itsWaitLock.wait(theDelay);
			}
			
		} catch(Exception ignoreErrors) {
		}
		
	}

	@Override
	public void pollForNewReportsDir(String thePollingDir, boolean isTrickle) {
		fsConnectionInt fci = null;
		try {
			fci=this.getConnection();
			// The pending events are handed to listFiles along with the directory and filter.
			Map<String, fsFileInfo> txtFiles=fci.listFiles(thePollingDir, this.getFileFilter(),getEvents());

			if (!txtFiles.isEmpty()) {
				List<fsFileInfo> listOfTxtFiles = new ArrayList<fsFileInfo>(txtFiles.values());

				// sort the list of file info using appropriate sort order
				fsFileComparatorInt comparator = fsFileComparatorManager.getInstance().getComparator(this.getProcessOrder());
				if (comparator.requiresTimestamp()) {
					// If the comparator needs timestamps and the connection cannot supply them,
					// the list stays in listing order and only a warning is logged.
					if (fci.supportsFileTimestamps()) {
						// sort the list of file info using appropriate sort order
						Collections.sort(listOfTxtFiles,comparator);
					} else {
						Util_Logger.warning(logger,"Sort order of "+this.getProcessOrder()+" not supported in source "+fci.getDataSourceId());
					}
				} else {
					// sort the list of file info using appropriate sort order
					Collections.sort(listOfTxtFiles,comparator);
				}
				
				// process files in order
				for (fsFileInfo txtf : listOfTxtFiles) {
					// process file
					String txtfilename = txtf.getFilename();
					
					try {	
						// queue event
						queueRemoteEvent(fci,txtf,isTrickle,true);
						// The event is marked completed only after queueing succeeds, so a failed
						// file keeps its event pending for the next poll.
						if(txtf.getEventData() != null){
							txtf.getEventData().setCompleted();
						}
					} catch (Exception intval) {
						// error during processing

						// remove from list of new files
						txtFiles.remove(txtfilename);									
					}
					

				}
			}

		} catch (Exception ex) {
			Util_Logger.errorNoRaise(logger, ex,"Error polling for new content from "+thePollingDir+": "+ex.getMessage());
		} finally {
			// The connection is released even when listing or queueing throws.
			freeConnection(fci);
		}		

	}

	@Override
	public void stop(){
		// Wakes any thread blocked in waitForEvent so it can observe the stop.
		this.notifyNewEvent();
	}
	
}
