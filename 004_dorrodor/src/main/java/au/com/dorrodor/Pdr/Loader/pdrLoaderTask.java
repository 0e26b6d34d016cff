/*
 * Holds the mutable state of one attempt to process a single file: the remote and local file
 * references, identifiers taken from the event queue, priority and completion flags, and the
 * processor that handles the file. The constructor fixes the path, the filename and the default
 * lock entity from the local file. setProcessor then passes this task to the processor's
 * deriveTaskParametersFromFile, and sendCompletionMessage depends on that processor having been
 * set. Most fields are volatile, so a value written by one thread through a setter is visible to
 * other threads through the plain getters.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Jobs.JobTaskInt;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderFileInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains information relating to a single instance of processing a single PDR file.
 */
@SuppressFBWarnings(value = "SE_BAD_FIELD", justification = "Some fields not serialisable. TODO - confirm this interface can be removed")
public class pdrLoaderTask implements JobTaskInt, Serializable
{
    private static final long serialVersionUID = 20240321175904L; //NOSONAR

    private static Logger logger = LoggerFactory.getLogger(pdrLoaderTask.class); //NOSONAR slf4j


    /**
     * These two are set once in the constructor from the local file, are not volatile, and have no
     * setters.
     */
    private String itsPath;
    private String itsFilename;

    private volatile String itsReportType;
    private volatile String itsDataSource;
    private volatile boolean itsIsAllocated;
    private volatile boolean itsSequentialProcess;
    private volatile String itsTransactionTypeOverride;
    private volatile boolean itsIsActive;
    private volatile boolean itsIsComplete;
    private volatile int itsPriority;
    private volatile boolean itsIsPriorityBumping;
    private volatile boolean itsIsPriorityBumped;
    private volatile int itsStartLineNumber;
    private volatile String itsLockEntity;
    private volatile long itsEventQueueId;
    private volatile long itsPdrReportId;
    private volatile String itsFileId;
    private volatile String itsConfidentiality;
    /**
     * This is fixed at construction; pdrLoaderWorkQueue.addTask puts trickle tasks into its low
     * priority worklist before it looks at the processor.
     */
    private boolean itsIsTrickle;
    private volatile long itsEventGroupId;
    /**
     * The field is transient, so it is not serialised and is null after deserialisation until
     * setProcessor runs again; sendCompletionMessage treats null as no processor assigned.
     */
    private transient volatile pdrLoaderFileInt itsProcessor;
    private volatile boolean itsSaveToArchive;
    private volatile fsFileInfo itsLocalFile;
    private volatile fsFileInfo itsRemoteFile; // Keeps reference to original file
    private volatile Date itsEventReceivedDate;

    /**
     * Starts at 0 and is changed only by incrementProcessAttempt.
     */
    private volatile int ProcessAttempt;

    private volatile boolean PKViolationDetected;

    private volatile Map<String, String> itsTransformData;

    /**
     * Both file references are stored as given. theLocalFile must be non-null because its path and
     * filename are read at once, while theRemoteFile is never dereferenced here.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    public pdrLoaderTask(final fsFileInfo theRemoteFile,
                         final fsFileInfo theLocalFile,
                         final boolean isTrickle,
                         final boolean saveToArchive) throws ApplicationException
    {
        itsRemoteFile = theRemoteFile;
        itsLocalFile = theLocalFile;
        // The path and filename come from the local copy, not the remote file.
        itsPath = theLocalFile.getPath();
        itsFilename = theLocalFile.getFilename();
        itsIsAllocated = false;
        // This placeholder stays until setReportType is called.
        itsReportType = "UNKNOWN";
        itsIsComplete = false;
        itsPriority = 0;
        itsIsPriorityBumping = false;
        itsIsPriorityBumped = false;
        itsStartLineNumber = 0;
        // The lock entity defaults to the filename; for example, a local file named a.csv starts
        // with lock entity a.csv until setLockEntity replaces it.
        itsLockEntity = itsFilename;
        // A value of -1 marks that no event queue id has been assigned yet. The event group id and
        // report id have no such marker and stay 0 until they are set.
        itsEventQueueId = -1;
        itsIsTrickle = isTrickle;
        itsSaveToArchive = saveToArchive;
        // The receipt time is taken once here and no setter replaces it.
        itsEventReceivedDate = TimeManager.getCurrDate();
        ProcessAttempt = 0;
        // The map starts empty, so getTransformMetaData returns null for any name until that name
        // is set.
        itsTransformData = new HashMap<>();

    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
    public fsFileInfo getRemoteFile()
    {
        return itsRemoteFile;
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
    public fsFileInfo getLocalFile()
    {
        return itsLocalFile;
    }
    @Override
    public String getPath()
    {
        return itsPath;
    }
    @Override
    public String getFilename()
    {
        return itsFilename;
    }

    public String getReportType()
    {
        return itsReportType;
    }

    public void setReportType(final String theReportType)
    {
        itsReportType = theReportType;
    }

    public String getDataSource()
    {
        return itsDataSource;
    }

    public void setDataSource(final String theDataSource)
    {
        itsDataSource = theDataSource;
    }

    public String getTransactionTypeOverride()
    {
        return itsTransactionTypeOverride;
    }

    public void setTransactionTypeOverride(final String theTransactionTypeOverride)
    {
        itsTransactionTypeOverride = theTransactionTypeOverride;
    }

    public boolean getIsActive()
    {
        return itsIsActive;
    }
    public void setIsActive(final boolean isActive)
    {
        itsIsActive = isActive;
    }

    public boolean getSequentialProcess()
    {
        return itsSequentialProcess;
    }

    public void setSequentialProcess(final boolean theSequentialProcess)
    {
        itsSequentialProcess = theSequentialProcess;
    }

    public String getLockEntity()
    {
        return itsLockEntity;
    }

    public void setLockEntity(final String theLockEntity)
    {
        itsLockEntity = theLockEntity;
        // The path is logged alongside the lock entity, so each change can be traced to its file.
        Util_Logger.debug(logger, "Lock entity set to " + itsLockEntity +  " for file " + itsPath);

    }

    public long getEventQueueId()
    {
        return itsEventQueueId;
    }

    public void setEventQueueId(final long theEventQueueId)
    {
        itsEventQueueId = theEventQueueId;
    }

    public long getEventGroupId() {
        return itsEventGroupId;
    }

    public void setEventGroupId(final long theEventGroupId) {
        itsEventGroupId = theEventGroupId;
    }

    public boolean getIsAllocated()
    {
        return itsIsAllocated;
    }
    @Override
    public void setIsAllocated(final boolean isAllocated)
    {
        itsIsAllocated = isAllocated;
    }

    @Override
    public boolean getIsComplete()
    {
        return itsIsComplete;
    }
    @Override
    public void setIsComplete(final boolean isComplete)
    {
        itsIsComplete = isComplete;
    }

    @Override
    public int getPriority()
    {
        return itsPriority;
    }

    /**
     * This setter takes a boxed value and maps null to 1, unlike the constructor default of 0. For
     * example, setPriority(null) gives 1 and setPriority(5) gives 5.
     */
    public void setPriority(final Integer thePriority)
    {
        if (thePriority==null)
        {
            itsPriority = 1;
        }
        else
        {
            itsPriority = thePriority;
        }
    }

    public boolean getIsPriorityBumping()
    {
        return itsIsPriorityBumping;
    }
    @Override
    public void setIsPriorityBumping(final boolean isPriorityBumping)
    {
        itsIsPriorityBumping = isPriorityBumping;
    }

    public boolean getIsPriorityBumped()
    {
        return itsIsPriorityBumped;
    }

    @Override
    public void setIsPriorityBumped(final boolean isPriorityBumped)
    {
        itsIsPriorityBumped = isPriorityBumped;
    }

    public int getStartLineNumber()
    {
        return itsStartLineNumber;
    }

    public void setStartLineNumber(final int theStartLineNumber)
    {
        itsStartLineNumber = theStartLineNumber;
    }

    public String getFileId()
    {
        return itsFileId;
    }

    public void setFileId(final String theFileId)
    {
        itsFileId = theFileId;
    }

    public String getConfidentiality()
    {
        return itsConfidentiality;
    }

    public void setConfidentiality(final String theConfidentiality)
    {
        itsConfidentiality = theConfidentiality;
    }

    public boolean getIsTrickle()
    {
        return itsIsTrickle;
    }


    public pdrLoaderFileInt getProcessor()
    {
        return itsProcessor;
    }

    public void setProcessor(final pdrLoaderFileInt theProcessor) throws ApplicationException
    {
        // The processor is stored before deriveTaskParametersFromFile runs, so getProcessor
        // already returns it during that call. If the call throws ApplicationException, the
        // processor stays assigned.
        itsProcessor = theProcessor;
        itsProcessor.deriveTaskParametersFromFile(this);
    }

    @Override
    public boolean sendCompletionMessage()
    {
        // Only send completion message for tasks which load data into a database table

        if (itsProcessor==null)
        {
            // Task not yet assigned a processor
            return false;
        }
        // A completion message is sent only when the processor's loadsData returns true.
        // pdrLoaderWorkQueue.addTask uses the same test to choose its high priority data worklist.
        return itsProcessor.loadsData();
    }

    public long getPdrReportId()
    {
        return itsPdrReportId;
    }

    public void setPdrReportId(final long thePdrReportId)
    {
        itsPdrReportId = thePdrReportId;
    }

    /**
     * Returns true if the processor flagged a primary key violation during processing
     *
     * @return PK violation detected yes/no
     */
    public boolean isPKViolationDetected()
    {
        return PKViolationDetected;
    }

    /**
     * Sets flag that the processor detected a primary key violation during processing
     * @param pKViolationDetected PK violation detected yes/no
     */
    @Override
    public void setPKViolationDetected(final boolean pKViolationDetected)
    {
        PKViolationDetected = pKViolationDetected;
    }

    public boolean getSaveToArchive()
    {
        return itsSaveToArchive;
    }

    /**
     * Gets the date the file download event was received, for use with calculating event processing durations
     *
     * @return The date the file download event was received
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
    public Date getEventReceivedDate()
    {
        return itsEventReceivedDate;
    }

    public int getProcessAttempt()
    {
        return ProcessAttempt;
    }

    /**
     * The increment is a separate read and write of the volatile field; the annotation records
     * that only one thread increments it.
     */
    @SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Only one thread will ever increment process attempt due to thread locking mechanisms")
    public void incrementProcessAttempt()
    {
        ProcessAttempt++;
    }

    public String getTransformMetaData(final String theVarName)
    {
        // HashMap.get returns null for a name that was never set.
        return itsTransformData.get(theVarName);
    }

    public void setTransformMetaData(final String theVarName, final String theVarValue)
    {
        // Setting a name again overwrites the earlier value.
        itsTransformData.put(theVarName, theVarValue);
    }

    public void clearRemoteFile() {
        // After this call getRemoteFile returns null. The local file, and the path and filename
        // taken from it, are not affected.
        itsRemoteFile = null;
    }
}
