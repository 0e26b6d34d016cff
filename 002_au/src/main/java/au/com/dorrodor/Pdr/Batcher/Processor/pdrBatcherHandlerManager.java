/*
 * Process-wide registry of batcher handlers keyed by their id, plus named worker groups that list
 * thread ids. registerHandler stores a handler, replacing any earlier one with the same id.
 * getHandler throws for an unknown id instead of returning null. getWorkerGroup creates a group's
 * list on first use and adds the caller's thread id once. It returns the shared live list, so
 * every thread in a group sees the others' ids.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerManager {
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerManager.class);
	
	private Map<Integer, pdrBatcherHandlerInt> itsSources;
	private Map<String, List<Integer>> itsWorkerGroups;

	private static class SingletonHolder {
		private static pdrBatcherHandlerManager instance = new pdrBatcherHandlerManager();
	}

	private pdrBatcherHandlerManager() {
		// Handlers sit in a plain HashMap, while worker groups use a ConcurrentHashMap.
		itsSources = new HashMap<Integer, pdrBatcherHandlerInt>();
		itsWorkerGroups = new ConcurrentHashMap<String, List<Integer>>();
	}

	public static pdrBatcherHandlerManager getInstance() {
		return SingletonHolder.instance;
	}

	public void registerHandler(pdrBatcherHandlerInt theHandler) {
		itsSources.put(theHandler.getId(), theHandler);
	}
	
	public boolean handlerExists(int theId) {
		return itsSources.containsKey(theId);
	}
	
	public pdrBatcherHandlerInt getHandler(int theId) throws Exception {
		pdrBatcherHandlerInt s = itsSources.get(theId);
		if (s == null) {
			throw new Exception("Invalid pdrBatcher handler ID " + theId);
		}

		return s;
	}

	public Collection<pdrBatcherHandlerInt> getHandlers() {
		// This returns the map's live values view, not a snapshot.
		return itsSources.values();
	}
	
	public List<Integer> getWorkerGroup(String theId, int theThreadId) {

		// computeIfAbsent is atomic on ConcurrentHashMap. The CopyOnWriteArrayList lets callers
		// iterate a group while other threads add to it.
		itsWorkerGroups.computeIfAbsent(theId, k -> new CopyOnWriteArrayList<>());
		List<Integer> ids = itsWorkerGroups.get(theId);
		// Example: ("A",3) then ("A",5) returns [3, 5]. Calling ("A",3) again returns that same
		// list unchanged.
		if (!ids.contains(theThreadId)) {
			ids.add(theThreadId);
			Util_Logger.debug(logger, "Adding thread [%d] to worker pool [%s]", theThreadId, theId);
		}
		return ids;
	}
}
