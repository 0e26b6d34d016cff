/*
 * Grants exclusive locks on named entities across cluster members using Hazelcast CP fenced locks.
 * addTask refuses a completed task, and any task while a held lock's task has a smaller priority
 * number. Otherwise it tries the cluster lock without waiting and, when bumping is enabled, flags
 * held tasks with larger numbers to yield. deleteTask unlocks and, for completed tasks that ask
 * for it, publishes the task on a shared topic; onMessage takes other members' publications and
 * marks the matching local task complete. initialise must run first, since it creates that topic.
 */
package au.com.dorrodor.Common.Jobs;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;

import com.hazelcast.cp.lock.FencedLock;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;
import com.hazelcast.topic.MessageListener;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockEngineDistributed implements LockEngineInt, MessageListener<JobTaskInt> {

    //significant constants relating to locking
    public static final String MESSAGE_TOPIC_COMPLETION = "PDR_JOB_COMPLETION_NOTIFICATION";

    //other internal variables
    private static Logger logger = LoggerFactory.getLogger(LockEngineDistributed.class);
    /**
     * Locks held by this member, keyed by lock entity; only addTask inserts entries and only
     * deleteTask removes them.
     */
    private volatile Map<String, distributedLock> itsLocks = new ConcurrentHashMap<>();
    /**
     * Tasks known on this member, keyed by filename rather than lock entity; a task registered by
     * addTask stays here even when its lock is refused, so a remote completion message can still
     * mark it complete, and leaves only when deleteTask releases its lock.
     */
    private volatile Map<String, JobTaskInt> itsLocalTasks = new ConcurrentHashMap<>();
    /**
     * Topic shared by all members for completion notices; null until initialise runs.
     */
    private ITopic<JobTaskInt> itsCompletionMessage;
    private boolean PriorityBumpEnabled;

    @Override
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "this method only called at initialisation")
    public void initialise(LockManagerConfig lmc) {
        itsCompletionMessage = DistributedMessagingManager.getInstance().getAgent().getTopic(MESSAGE_TOPIC_COMPLETION);
        // Registering this engine as listener means every publication, including this member's
        // own, arrives at onMessage.
        itsCompletionMessage.addMessageListener(this); //listen for completion messages
        PriorityBumpEnabled = lmc.PriorityBumpEnabled;
    }

    /**
     * Called by Hazelcast for each completion message; tasks are matched by filename only, so a
     * remote completion for a given filename marks the local task with that filename complete
     * whatever its path.
     */
    public void onMessage(Message<JobTaskInt> theMessage){
        try {
            JobTaskInt messageObject = theMessage.getMessageObject();
            // Own publications are only logged, because deleteTask removed the task from
            // itsLocalTasks before publishing it.
            if (!theMessage.getPublishingMember().localMember()) {
                    Util_Logger.debug(logger, "detected remote process message for file " + messageObject.getFilename() + " status of " + messageObject.getIsComplete() + " from " + theMessage.getPublishingMember());

                    if  ( messageObject.getIsComplete()) {
                        JobTaskInt jti = itsLocalTasks.get(messageObject.getFilename());
                        if (jti != null) {
                            jti.setIsComplete(true);
                        }
                    }
            } else {
                Util_Logger.debug(logger, "detected local process message for file " + messageObject.getFilename() + " status of " + messageObject.getIsComplete() + " from " + theMessage.getPublishingMember());

            }
        } catch (Exception e) {
            // Failures are logged and swallowed so they do not propagate out of the listener.
            Util_Logger.warning(logger, e, "Unable to process job completion message: " + e.getMessage());
        }
    }

    @Override
    public synchronized boolean addTask (String theLockEntity, JobTaskInt theTask) {
        //Request a lock on the specified file, returns true if a lock can be granted
        Util_Logger.debug(logger, "Lock Manager request for exclusive lock on " +theLockEntity);
        boolean isLockable = false;

        //task can come in null in order to request an exclusive lock without an associated task
        if (theTask != null) itsLocalTasks.putIfAbsent(theTask.getFilename(), theTask) ;


        // Snapshot taken before the new lock is added, so the new lock's own task is never
        // compared with itself in either loop below.
        List<distributedLock> myAllocatedLocks = new ArrayList<>(itsLocks.values());

        if (theTask == null) {
            isLockable = true;
        } else {
            // A task already marked complete, for example by a remote member's message, is refused
            // here even if nothing else holds a lock.
            isLockable = !theTask.getIsComplete();
            for (distributedLock currentLock : myAllocatedLocks) {
                //ensure that lower priority tasks do not start while a higher priority task is active
                JobTaskInt itsTask = currentLock.itsTask;
                // Smaller number means higher priority: with a held priority 1 task, a priority 3
                // request is refused because 1 < 3, while an equal priority is allowed.
                if ((itsTask != null) && (itsTask.getPriority() < theTask.getPriority())) {
                    Util_Logger.debug(logger, "Lock Manager does not allow a priority " + theTask.getPriority() + " task (" + theTask.getFilename() + ") to start if a priority " + itsTask.getPriority() + " (" + itsTask.getFilename() + ") task is being processed");
                    isLockable = false;
                }
            }
        }

        //final check, try to acquire the distributed lock; if another process holds it the request is refused
        if (isLockable) {
            // Locks are looked up by entity name in the CP subsystem, so every member asking for
            // the same entity contends for one lock.
            FencedLock myLock = DistributedMessagingManager.getInstance().getAgent().getCPSubsystem().getLock(theLockEntity);
            // tryLock returns at once; if another member or thread holds the lock, the request is
            // refused instead of waiting.
            if (myLock.tryLock()) {
                distributedLock newLock = new distributedLock();
                newLock.itsLockEntity = theLockEntity;
                newLock.itsFencedLock = myLock;
                newLock.itsTask = theTask;
                newLock.itsThread = Thread.currentThread();
                itsLocks.put(theLockEntity, newLock);

                //here we check to request the other active low priority tasks to yield
                if (theTask != null) {
                    if (PriorityBumpEnabled) {
                        for (distributedLock currentLock : myAllocatedLocks) {
                            JobTaskInt itsTask = currentLock.itsTask;
                            // Example: a new priority 1 task flags held tasks of priority 3 to
                            // yield, while equal priorities are left alone; the flag only asks,
                            // and the lock stays with the bumped task.
                            if ((itsTask != null) && (itsTask.getPriority() > theTask.getPriority())) {
                                Util_Logger.debug(logger, "Lock Manager sending bump signal to low priority task " + itsTask.getPath());
                                itsTask.setIsPriorityBumping(true);
                            }
                        }
                    }
                    // Resets per-allocation flags so state from an earlier bump or key violation
                    // does not carry into this run.
                    theTask.setIsAllocated(true);
                    theTask.setIsPriorityBumped(false);
                    theTask.setIsPriorityBumping(false);
                    theTask.setPKViolationDetected(false);
                }
            }
            else
                isLockable = false;
        }

        if (isLockable) Util_Logger.debug(logger, "Lock Manager accepted request for exclusive lock on " +theLockEntity);

        Util_Logger.debug(logger, "Lock Manager contains " + itsLocks.size() +" entries");

        return isLockable;
    }

    /**
     * Unknown entities are ignored; removing the filename entry before publishing means this
     * member's own message finds nothing to update.
     */
    @Override
    public void deleteTask(String theLockEntityId){
        Util_Logger.debug(logger, "Lock Manager release exclusive lock on " +theLockEntityId);

        distributedLock existingLock = itsLocks.get(theLockEntityId);

        if (existingLock != null) {
            JobTaskInt itsTask = existingLock.itsTask;
            if (itsTask != null)  {
                itsTask.setIsAllocated(false);
                itsLocalTasks.remove(itsTask.getFilename());
                // Completion is published only when the task is complete and asks for it, and it
                // goes out while the cluster lock is still held.
                if ((itsTask.getIsComplete()) && (itsTask.sendCompletionMessage())) {
                    itsCompletionMessage.publish(itsTask);

                }
            }
            // The map entry is removed only after unlock returns.
            existingLock.itsFencedLock.unlock();
            itsLocks.remove(theLockEntityId);

            Util_Logger.debug(logger, "Lock Manager contains " +itsLocks.size() +" entries");

        }
    }

    /**
     * Holders are matched by thread name ignoring case, not by identity, so any lock whose thread
     * has that name is released; entries without a thread are skipped, and a snapshot is iterated
     * because deleteTask removes entries.
     */
    @Override
    public void cleanQueue(Thread theThread){
        //used to release any locks held by a specific thread. This is mainly to allow flushing threads that have died

        List<distributedLock> myAllocatedLocks = new ArrayList<>(itsLocks.values());

        for (distributedLock currentLock : myAllocatedLocks) {
            Thread currentThread = currentLock.itsThread;
            if ((currentThread != null) && (currentThread.getName().equalsIgnoreCase(theThread.getName()))) {
                deleteTask(currentLock.itsLockEntity); // remove any locks from the dead thread
                Util_Logger.warning(logger, "Removing lock " + currentLock.itsLockEntity + " from lock manager due to dead thread " + theThread.getName());
            }
        }
    }
}
