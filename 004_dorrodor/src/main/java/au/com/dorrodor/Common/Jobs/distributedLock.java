/*
 * Pairs a held cluster lock with its entity, task and acquiring thread.
 */
package au.com.dorrodor.Common.Jobs;

import com.hazelcast.cp.lock.FencedLock;

class distributedLock {
    public String itsLockEntity;
    public FencedLock itsFencedLock;
    public JobTaskInt itsTask;
    public Thread itsThread;
}
