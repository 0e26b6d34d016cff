package au.com.dorrodor.Pdr.Monitor.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This manages all of the known lookups to perform various operations
 * like saving and loading from the database
 */
public class pdrMonitorLookupManager {
    /**
     * Shared by all calls on the singleton; lookups are cached in memory and synchronised with
     * PDR_MONITOR_LOOKUPS on a timed cycle.
     */
    private static Logger logger = LoggerFactory.getLogger(pdrMonitorLookupManager.class);	

	public static final String LOOKUP_FILE_ID = "FILE_ID";
	public static final String LOOKUP_PID_FROM = "PID_FROM";
	public static final String LOOKUP_PID_TO = "PID_TO";
	public static final String LOOKUP_TRANSACTION_GROUP = "TRANSACTION_GROUP";
	public static final String LOOKUP_TRANSACTION_PRIORITY = "TRANSACTION_PRIORITY";
	public static final String LOOKUP_MARKET = "MARKET";

	/**
	 * Both the reload and the save cycles use this interval, so each runs at most about every two
	 * minutes unless forced.
	 */
	public static final int DATABASE_REFRESH_MINS = 2;


	/**
	 * Lookups keyed by monitor id, then by data source, then by lookup id
	 */
	private Map<Integer, MonitorLookupMonitorSource> Lookups;

	/**
	 * Set whenever a new value is added; saveToDatabase compares it with lastSaveTime to decide
	 * whether anything changed.
	 */
	private volatile Date lastUpdateTime;  // Last time the Lookups list was last updated
	private volatile Date lastSaveTime;    // Last time the updates were persisted to the database
	private volatile Date nextLoadTime;    // Next time that the Lookups should be reloaded from the database
	private volatile Date nextSaveTime;      // Next time that the updates should be persisted to the database
		
	/**
	 * Singleton pattern implementation
	 */
	private pdrMonitorLookupManager() {
		// Runs when SingletonHolder is first touched, so the class loader makes creation thread
		// safe without locking.
		init();
	}
	private static class SingletonHolder { 
		private static pdrMonitorLookupManager instance = new pdrMonitorLookupManager();
	}
	
	/**
	 * Return the singleton instance of this class
	 */
	public static pdrMonitorLookupManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Initialise various structures
	 */
	public void init() {
		Lookups = new ConcurrentHashMap<>();
		// The first timed save is only due one interval after start, so an early unforced save
		// does nothing.
		nextSaveTime = Util.dateOffset(TimeManager.getCurrDate(), DATABASE_REFRESH_MINS, Calendar.MINUTE);	
	}

	/**
	 * Splits a comma separated value and records each non blank part once. The lookup entry is
	 * only created when at least one part is non blank, so empty input leaves no empty entry.
	 */
	private void addLookup(MonitorLookupDataSource ds, String theLookupId, String theLookupValue) {
		if (!Util.isBlank(theLookupValue)) {		
			// For example "A,,B" adds "A" and "B" and skips the empty part.
			List<String> list = Util.getList(theLookupValue, ',');
			for (String s : list) {
				if (!Util.isBlank(s)) {
					MonitorLookup lookup = ds.Lookups.get(theLookupId);
					if (lookup == null) {
						lookup = new MonitorLookup();
						lookup.LookupId = theLookupId;
						ds.Lookups.put(lookup.LookupId, lookup);			
					}
				
					// Only a genuinely new value bumps lastUpdateTime, so repeated records do not
					// trigger saves.
					if (!lookup.LookupValues.contains(s)) {
						lookup.LookupValues.add(s);
						lastUpdateTime = TimeManager.getCurrDate();   // Record that there is an update
					}

				}	
			}
		}		
	}

	/**
	 * Add details of the lookups from a performance record - this will check for
	 * any new values that was not already stored and also record the valid value for
	 * the future
	 */
	public void addLookups(int thePdrMonitorId, pdrPerformanceRec pr) {		
		// The get then put is not atomic; two threads adding the same new monitor id at once can
		// each create a source and one replaces the other.
		MonitorLookupMonitorSource source = Lookups.get(thePdrMonitorId);
		if (source == null) {
			source = new MonitorLookupMonitorSource();			
			source.pdr_monitor_id = thePdrMonitorId;
			Lookups.put(source.pdr_monitor_id, source);			
		}

		MonitorLookupDataSource dataSource = source.Lookups.get(pr.getDataSource());
		if (dataSource == null) {
			dataSource = new MonitorLookupDataSource();
			dataSource.DataSource = pr.getDataSource();
			source.Lookups.put(dataSource.DataSource, dataSource);			
		}
		
		addLookup(dataSource, LOOKUP_FILE_ID, pr.getFileId());
		addLookup(dataSource, LOOKUP_PID_FROM, pr.getParticipantIdFrom());
		addLookup(dataSource, LOOKUP_PID_TO, pr.getParticipantIdTo());
		addLookup(dataSource, LOOKUP_TRANSACTION_GROUP, pr.getTransactionGroup());
		addLookup(dataSource, LOOKUP_TRANSACTION_PRIORITY, pr.getTransactionPriority());				
		addLookup(dataSource, LOOKUP_MARKET, pr.getMarket());		
	}

	/**
	 * Return the set of lookup values associated to a list of monitor ids, optionally
	 * filtered by data source and lookup id
	 *
	 * @param theMonitorIdList - list of monitor ids to include
	 * @param theDataSource  - data source to include, blank for all
	 * @param theLookupId - lookup id to include
	 * @return sorted list of distinct lookup values
	 */
	public List<String> getLookup(List<Integer> theMonitorIdList, String theDataSource, String theLookupId) {
		// Values are merged across monitors and data sources with duplicates dropped, then sorted;
		// unknown ids or sources just contribute nothing, giving an empty list.
		List<String> result = new ArrayList<String>();
		
		for (int monitorId : theMonitorIdList) {
			MonitorLookupMonitorSource source = Lookups.get(monitorId);
			if (source != null) {				
				
				List<MonitorLookupDataSource> dataSources = new ArrayList<>();
				// A blank data source means all data sources of the monitor are searched.
				if (!Util.isBlank(theDataSource)) {
					MonitorLookupDataSource dataSource = source.Lookups.get(theDataSource);
					if (dataSource != null) {
						dataSources.add(dataSource);
					}
				} else {
					for (MonitorLookupDataSource dataSource : source.Lookups.values()) {
						dataSources.add(dataSource);
					}
				}
				
				for (MonitorLookupDataSource dataSource : dataSources) {
					MonitorLookup lookup = dataSource.Lookups.get(theLookupId);
					if (lookup != null) {
						if (result.isEmpty()) {
							result.addAll(lookup.LookupValues);
						} else {
							for (String s : lookup.LookupValues) {
								if (!result.contains(s)) {
									result.add(s);
								}
							}
						}
					}	
				}				
			}							
		}
		
		Collections.sort(result);
		return result;
	}

	/**
	 * Perform a recycled load of all of the lookups from the database
	 * @param forceLoad - true to force a database reload
	 * @throws ApplicationException
	 */
	public synchronized void loadFromDatabase(boolean forceLoad) throws ApplicationException {
		// Loads when forced, on the first call, or once the reload interval has passed.
		boolean doLoad = forceLoad;
		
		if (nextLoadTime == null) {
			doLoad = true;
		} else if (nextLoadTime.before(TimeManager.getCurrDate())) {
			doLoad = true;
		}

		if (doLoad) {
			Connection connection = null;
			try {
				connection = DbManager.getDbConnection();
				List<pdrMonitorLookupRec> recs = DbManager.selectObjects(connection, pdrMonitorLookupRec.class, null, "PDR_MONITOR_LOOKUPS", "Select * from PDR_MONITOR_LOOKUPS where IS_ACTIVE = 1");
					
				// Built into a fresh map and swapped in whole, so readers see either the old or
				// the new set and never a half loaded one. Values added in memory since the last
				// save are lost by the swap.
				Map<Integer, MonitorLookupMonitorSource> sources = new ConcurrentHashMap<>();
				
				for (pdrMonitorLookupRec rec : recs) {
					MonitorLookupMonitorSource source = sources.get(rec.PDR_MONITOR_ID);
					if (source == null) {
						source = new MonitorLookupMonitorSource();			
						source.pdr_monitor_id = rec.PDR_MONITOR_ID;
						sources.put(source.pdr_monitor_id, source);			
					}
					
					MonitorLookupDataSource dataSource = source.Lookups.get(rec.DATA_SOURCE);
					if (dataSource == null) {
						dataSource = new MonitorLookupDataSource();
						dataSource.DataSource = rec.DATA_SOURCE;
						source.Lookups.put(dataSource.DataSource, dataSource);
					}				 
					
					MonitorLookup lookup = dataSource.Lookups.get(rec.LOOKUP_ID);
					if (lookup == null) {
						lookup = new MonitorLookup();
						lookup.LookupId = rec.LOOKUP_ID;
						
						dataSource.Lookups.put(lookup.LookupId, lookup);
					}
					
					lookup.LookupValues.add(rec.LOOKUP_VALUE);
				}
									
				Lookups = sources;
				// Only set after a successful load, so a failed load is retried on the next call
				// rather than waiting a full interval.
				nextLoadTime = Util.dateOffset(TimeManager.getCurrDate(), DATABASE_REFRESH_MINS, Calendar.MINUTE);
				Util_Logger.info(logger, "Successfully loaded [%d] lookup records", recs.size());				
			} catch (Exception e) {				
			    Util_Logger.error(logger, e, "Failed to load lookups: " + e.getMessage());
				// On failure the existing in memory lookups are kept unchanged.
				return;
			} finally {
				DbManager.freeDbConnection(connection);
			}		
		}
	}

	/**
	 * Perform a recycled save process of all of the lookups back to the database
	 * @param forceSave - true to force the database save even if it is not due
	 */
	public synchronized void saveToDatabase(boolean forceSave) {
		try {
			boolean doSave = forceSave;
			
			// Captured before building the records, so an update arriving during the save is newer
			// than lastSaveTime and gets saved next cycle.
			Date lastUpdate = lastUpdateTime;
			
			// An unforced save happens only after the interval, and then only if there was never a
			// save or something changed since the last one.
			if (nextSaveTime.before(TimeManager.getCurrDate())) {
				if (lastSaveTime == null) {
					doSave = true;
				} else if (lastUpdate.after(lastSaveTime)) {
					doSave = true;
				}
			}
			
			if (doSave) {
			    Util_Logger.info(logger, "Saving updated lookups to database"); 
	
			    List<pdrMonitorLookupRec> recs = new ArrayList<>();
	
			    // Read once so a concurrent reload cannot swap the map mid iteration.
			    Map<Integer, MonitorLookupMonitorSource> sources = Lookups;
			    if (sources != null) {
			    	for (MonitorLookupMonitorSource source : sources.values()) {
			    		for (MonitorLookupDataSource dataSource: source.Lookups.values()) {
			    			for (MonitorLookup lookup : dataSource.Lookups.values()) {
			    				for (String s : lookup.LookupValues) {
			    					pdrMonitorLookupRec rec = new pdrMonitorLookupRec();

			    		            rec.PDR_MONITOR_ID = source.pdr_monitor_id;
			    		            rec.DATA_SOURCE = dataSource.DataSource;
			    		            rec.LOOKUP_ID = lookup.LookupId;
			    		            rec.LOOKUP_VALUE = s;
			    		            // Every value held in memory is written as active; rows are
			    		            // upserted, never deleted, by this method.
			    		            rec.IS_ACTIVE = 1;

			    		            recs.add(rec);
			    				}
			    			}
			    		}
			    	}
				}
			    
			    Connection connection = null;
			    try {
			        connection = DbManager.getDbConnection();
	
			        DbManager.upsertObjects(connection, pdrMonitorLookupRec.class, null,
			            "PDR_MONITOR_LOOKUPS", recs);
	
			        connection.commit();
			        // Moved forward only after commit, so a failed save is retried on the next due
			        // cycle.
			        lastSaveTime = lastUpdate;
			        nextSaveTime = Util.dateOffset(TimeManager.getCurrDate(), DATABASE_REFRESH_MINS, Calendar.MINUTE);
			        Util_Logger.info(logger, 
			            "Successfully saved [%d] lookup records",
			            recs.size());
			    } catch (Exception e) {
			        Util_Logger.error(logger, e,
			            "Failed to save lookups to database: " + e.getMessage());
			    } finally {
			        DbManager.freeDbConnection(connection);
			    }				
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Failed to save lookups: " + e.getMessage());
		}
		
	}

}
