package au.com.dorrodor.Common.Jobs;

/**
 * Interface to allow locks to interact with job process task objects
 */
public interface JobTaskInt {
    String getPath();
    String getFilename();
    boolean sendCompletionMessage();
    int getPriority();
    /**
     * Lock engines read this flag to refuse a new lock for a task already finished, locally or by
     * another cluster member.
     */
    boolean getIsComplete();
    void setIsComplete(boolean theIsComplete);
    void setIsAllocated(boolean theIsAllocated);
    void setIsPriorityBumping(boolean theIsPriorityBumping);
    void setIsPriorityBumped(boolean theIsPriorityBumped);
    void setPKViolationDetected(boolean theDetected);
}
