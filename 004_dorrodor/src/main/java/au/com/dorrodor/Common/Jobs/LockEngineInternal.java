package au.com.dorrodor.Common.Jobs;

import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockEngineInternal implements LockEngineInt {


    private static Logger logger = LoggerFactory.getLogger(LockEngineInternal.class);
    /**
     * Keyed by lock entity; only locks requested with a task appear here and take part in priority
     * checks.
     */
    private volatile Map<String, JobTaskInt> itsTaskObjects = new HashMap<>();
    /**
     * Keyed by lock entity; holds every granted lock, with or without a task, together with the
     * owning thread.
     */
    private volatile Map<String, Thread> itsLockEntities = new HashMap<>();
    private boolean PriorityBumpEnabled;

    @Override
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "this method only called at initialisation")
    public void initialise(LockManagerConfig lmc) {
        // Clearing both maps drops any locks granted before configuration.
        PriorityBumpEnabled = lmc.PriorityBumpEnabled;
        itsTaskObjects.clear();
        itsLockEntities.clear();
    }

    @Override
    @SuppressFBWarnings(value = "WMI_WRONG_MAP_ITERATOR", justification = "Performance gains of EntrySet iterator are not material")
    public synchronized boolean addTask (String theLockEntity, JobTaskInt theTask) {
        //Request a lock on the specified file, returns true if a lock can be granted
        Util_Logger.debug(logger, "Lock Manager request for exclusive lock on " +theLockEntity);
        boolean isLockable = false;

        synchronized (itsTaskObjects) {
            synchronized (itsLockEntities) {
                Thread foundEntity = itsLockEntities.get(theLockEntity); //check the locking map for this lock entity already being in use
                // An entity already present is refused outright, even when the current thread owns
                // it, so locks are not reentrant.
                if (foundEntity == null) {
                    //task can come in null in order to request an exclusive lock without an associated task
                    if (theTask == null) {
                        // A lock without a task skips the priority check and is never blocked by
                        // higher priority tasks.
                        itsLockEntities.put(theLockEntity, Thread.currentThread());
                        isLockable = true;
                    } else {
                        isLockable = true;
                        for (JobTaskInt jti : itsTaskObjects.values()) {
                            //ensure that lower priority tasks do not start while a higher priority task is active
                            if (jti.getPriority() < theTask.getPriority()) {
                                Util_Logger.debug(logger, "Lock Manager does not allow a priority " + theTask.getPriority() + " task (" + theTask.getFilename() + ") to start if a priority " + jti.getPriority() + " (" + jti.getFilename() + ") task is being processed");
                                isLockable = false;
                            }
                        }
                        if (isLockable) {
                            itsLockEntities.put(theLockEntity, Thread.currentThread());
                            itsTaskObjects.put(theLockEntity, theTask);

                            //here we check to request the other active low priority tasks to yield
                            if (PriorityBumpEnabled) {
                                // Checked after the new task is stored, so its own entry is
                                // skipped by key to avoid bumping itself.
                                for (String s : itsTaskObjects.keySet()) {
                                    if (!s.equalsIgnoreCase(theLockEntity)) {
                                        JobTaskInt jti = itsTaskObjects.get(s);
                                        if (jti.getPriority() > theTask.getPriority()) {
                                            Util_Logger.debug(logger, "Lock Manager sending bump signal to low priority task " + jti.getPath());
                                            jti.setIsPriorityBumping(true);
                                        }
                                    }
                                }
                            }
                            // Reset the per-run flags so state from an earlier allocation does not
                            // carry over.
                            theTask.setIsAllocated(true);
                            theTask.setIsPriorityBumped(false);
                            theTask.setIsPriorityBumping(false);
                            theTask.setPKViolationDetected(false);
                        }
                    }
                }
            }
        }

        if (isLockable) Util_Logger.debug(logger, "Lock Manager accepted request for exclusive lock on " +theLockEntity);

        Util_Logger.debug(logger, "Lock Manager contains " + itsLockEntities.size() +" entries");

        return isLockable;
    }

    @Override
    public synchronized void deleteTask(String theFilename){
        Util_Logger.debug(logger, "Lock Manager release exclusive lock on " +theFilename);

        synchronized (itsTaskObjects) {
            synchronized (itsLockEntities) {
                JobTaskInt jti = itsTaskObjects.get(theFilename);
                if (jti != null) {
                    jti.setIsAllocated(false);
                }
                // Both maps are keyed by lock entity, so the name passed here must be the entity
                // used in addTask.
                itsTaskObjects.remove(theFilename); // remove from itsTaskObjects and itsLockEntities
                itsLockEntities.remove(theFilename);

            }

        }

        Util_Logger.debug(logger, "Lock Manager contains " + itsLockEntities.size() +" entries");

    }

    @Override
    @SuppressFBWarnings(value = "WMI_WRONG_MAP_ITERATOR", justification = "Performance gains of EntrySet iterator are not material")
    public synchronized void cleanQueue(Thread theThread){
        //used to release any locks held by a specific thread. This is mainly to allow flushing threads that have died


        synchronized (itsTaskObjects) {
            synchronized (itsLockEntities) {
                // iterate over a copy as deleteTask removes entries from the map
                for (String s : new ArrayList<>(itsLockEntities.keySet())) {
                    Thread currentThread = itsLockEntities.get(s);
                    // Threads are matched by name, ignoring case, so locks held by any thread
                    // sharing that name are released too.
                    if (currentThread.getName().equalsIgnoreCase(theThread.getName())) {
                        // The nested re-entry into synchronized blocks works because Java monitors
                        // are reentrant for the thread already holding them.
                        deleteTask(s); // remove any locks from the dead thread
                        Util_Logger.warning(logger, "Removing file " + s +  " from lock manager due to dead thread "+ theThread.getName());
                    }
                }
            }
        }
    }

}
