package au.com.dorrodor.Common.Jobs;

/**
 * A locking engine behind LockManager: grants exclusive locks on named entities, optionally for a
 * prioritised task.
 */
public interface LockEngineInt {

	/**
	 * theConfig carries the priority setting; the task passed to addTask is optional.
	 */
	public void initialise(LockManagerConfig theConfig);

	/** Returns true when the lock on the entity is granted to the calling thread. */
	public boolean addTask(String theLockEntity, JobTaskInt theTask);

	/**
	 * Releases one entity's lock; cleanQueue releases all of a thread's locks.
	 */
	public void deleteTask(String theLockEntity);

	/** Releases every lock held by the thread. */
	public void cleanQueue(Thread theThread);
}
