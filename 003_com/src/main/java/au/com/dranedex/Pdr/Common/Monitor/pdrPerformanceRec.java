package au.com.dranedex.Pdr.Common.Monitor;

import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

/**
 * Data object to hold a single row in the PDR
 * database performance table
 */
@XStreamAlias("performance")
@SuppressFBWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class pdrPerformanceRec extends pdrMonitorRec {

     private String DataSource;
     private String FileId;
     private String Confidentiality;
     private String Filename;
     private String FileExtension;
     private Date StartDate;
     private Date EndDate;
     // Duration, StartDelay, PrioritisationDelay, TransactionRate, HourOfDay and DayOfWeek have no
     // setters. They are recomputed by the setters of their inputs, and the delays and duration
     // are in seconds.
     private double Duration;
     private Integer HourOfDay;
     private String DayOfWeek;
     private String JobType;
     private long JobSize;
     private pdrPerformanceJobSizeUnits JobSizeUnits;
     private Integer NoJobs;
     private Date ContentCreationDate;
     private Date IntervalEndDate;
     // TransactionRate stays null until JobSize and Duration are both positive. Once set, it is
     // not cleared if an input later drops to zero.
     private Double TransactionRate;
     private String MessageId;
     private String InitMessageId;
     private String ParticipantIdFrom;
     private String ParticipantIdTo;

     private double StartDelay;
     private double PrioritisationDelay;
     private Date EventReceivedDate;
     
    /**
     * Get the value of Filename
     * @return the value of Filename
     */
    public String getFilename() {
        return Filename;
    }

    /**
     * Set the value of Filename
     * @param Filename new value of Filename
     */
    public void setFilename(String Filename) {
        this.Filename = Filename;
        // Also sets Confidentiality to PUBLIC when the name starts with PUBLIC in any case,
        // otherwise PRIVATE. A null name leaves Confidentiality unchanged, and a later
        // setConfidentiality overrides it.
        if (Filename != null) {
            if (Filename.toUpperCase().startsWith("PUBLIC")) {
                Confidentiality = "PUBLIC";
            } else {
                Confidentiality = "PRIVATE";
            }
        }
    }

    private void calculateDuration() {
        if (StartDate != null && EndDate != null) {
            // Seconds as a double, so 1500 ms apart gives 1.5. The value is negative if EndDate
            // precedes StartDate. The rate is recomputed because it depends on Duration.
            Duration = ((double)EndDate.getTime() - StartDate.getTime()) / 1000;
            calculateTransactionRate();
        }
    }
    
    private void calculateStartDelay() {
        if (StartDate != null && ContentCreationDate != null) {
            // For example, content created 2000 ms before the start gives 2.0.
            StartDelay = ((double)StartDate.getTime() - ContentCreationDate.getTime()) / 1000;
        }
    }

    private void calculateTransactionRate() {
        if (JobSize > 0 && Duration > 0) {
            // For example, 5000 rows in 2.5 s gives 2000.0.
            TransactionRate = (double)JobSize / Duration;
        }
    }
    
    private void calculatePrioritisationDelay() {
        if (StartDate != null && EventReceivedDate != null) {
            // Seconds from event receipt to start. For example, 500 ms gives 0.5.
            PrioritisationDelay = ((double)StartDate.getTime() - EventReceivedDate.getTime()) / 1000;
        }
    }

    /**
     * @return the StartDate
     */
    public Date getStartDate() {
        return StartDate;
    }

    /**
     * @param StartDate the StartDate to set
     */
    public void setStartDate(Date StartDate) {
        // The field is set before the derived values are computed from it. A null StartDate leaves
        // the earlier derived values as they were.
        this.StartDate = StartDate;
        calculateDuration();
        calculateStartDelay();
        calculatePrioritisationDelay();
        if(this.StartDate != null) {
            // HourOfDay is parsed from the "HH" output of Util.dateToStr, and DayOfWeek keeps the
            // "E" output as text.
            HourOfDay = Integer.parseInt(Util.dateToStr(StartDate, "HH"));
            DayOfWeek = Util.dateToStr(StartDate, "E");
        }
    }

    /**
     * @return the EndDate
     */
    public Date getEndDate() {
        return EndDate;
    }

    /**
     * @param EndDate the EndDate to set
     */
    public void setEndDate(Date EndDate) {
        // Only Duration, and through it TransactionRate, depend on EndDate.
        this.EndDate = EndDate;
        calculateDuration(); 
    }

    /**
     * @return the Duration
     */
    public double getDuration() {
        return Duration;
    }

    /**
     * @return the StartDelay
     */
    public double getStartDelay() {
        return StartDelay;
    }

    /**
     * @return the JobSize
     */
    public long getJobSize() {
        return JobSize;
    }

    /**
     * @param JobSize the JobSize to set
     */
    public void setJobSize(long JobSize) {
        // A JobSize of 0 or less leaves any previously computed rate in place.
        this.JobSize = JobSize;
        calculateTransactionRate();
    }

    /**
     * @return the JobSizeUnits
     */
    public pdrPerformanceJobSizeUnits getJobSizeUnits() {
        return JobSizeUnits;
    }

    /**
     * @param JobSizeUnits the JobSizeUnits to set
     */
    public void setJobSizeUnits(pdrPerformanceJobSizeUnits JobSizeUnits) {
        this.JobSizeUnits = JobSizeUnits;
    }

    /**
     * @return the DataSource
     */
    public String getDataSource() {
        return DataSource;
    }

    /**
     * @param DataSource the DataSource to set
     */
    public void setDataSource(String DataSource) {
        this.DataSource = DataSource;
    }

    /**
     * @return the FileExtension
     */
    public String getFileExtension() {
        return FileExtension;
    }

    /**
     * @param FileExtension the FileExtension to set
     */
    public void setFileExtension(String FileExtension) {
        this.FileExtension = FileExtension;
    }

    /**
     * @return the JobType
     */
    public String getJobType() {
        return JobType;
    }

    /**
     * @param JobType the JobType to set
     */
    public void setJobType(String JobType) {
        this.JobType = JobType;
    }

    /**
     * @return the FileId
     */
    public String getFileId() {
        return FileId;
    }

    /**
     * @param FileId the FileId to set
     */
    public void setFileId(String FileId) {
        this.FileId = FileId;
    }

    /**
     * @return the NoJobs
     */
    public int getNoJobs() {
        return NoJobs == null ? 0 : NoJobs;
    }

    /**
     * @param NoJobs the NoJobs to set
     */
    public void setNoJobs(int NoJobs) {
        this.NoJobs = NoJobs;
    }

    /**
     * @return the ContentCreationDate
     */
    public Date getContentCreationDate() {
        return ContentCreationDate;
    }

    /**
     * @param ContentCreationDate the ContentCreationDate to set
     */
    public void setContentCreationDate(Date ContentCreationDate) {
        this.ContentCreationDate = ContentCreationDate;
        calculateStartDelay();
    }

    /**
     * @return the IntervalEndDate
     */
    public Date getIntervalEndDate() {
        return IntervalEndDate;
    }

    /**
     * @param IntervalEndDate the IntervalEndDate to set
     */
    public void setIntervalEndDate(Date IntervalEndDate) {
        this.IntervalEndDate = IntervalEndDate;
    }

    /**
     * @return the Confidentiality
     */
    public String getConfidentiality() {
        return Confidentiality;
    }

    /**
     * @param Confidentiality the Confidentiality to set
     */
    public void setConfidentiality(String Confidentiality) {
        this.Confidentiality = Confidentiality;
    }

    /**
     * @return the TransactionRate
     */
    public Double getTransactionRate() {
        return TransactionRate;
    }

    /**
     * @return the MessageId
     */
    public String getMessageId() {
        return MessageId;
    }

    /**
     * @return the InitMessageId
     */
    public String getInitiatingMessageId() {
        return InitMessageId;
    }

    /**
     * @return the ParticipantIdFrom
     */
    public String getParticipantIdFrom() {
        return ParticipantIdFrom;
    }

    /**
     * @return the ParticipantIdTo
     */
    public String getParticipantIdTo() {
        return ParticipantIdTo;
    }
    
    // This is the only writer of the participant and message id fields. Null metadata leaves them
    // unchanged, and FileId is overwritten too.
    public void setTransactionMetaData(fsTransactionMetaData tmd) {
        if (tmd != null) {
            ParticipantIdFrom = tmd.getParticipantIdFrom();
            ParticipantIdTo = tmd.getParticipantIdTo();
            MessageId = tmd.getMessageId();
            InitMessageId = tmd.getInitiatingMessageId();
            FileId = tmd.getFileId();
        }

    }

    /**
     * @return the EventReceivedDate
     */
    public Date getEventReceivedDate() {
        return EventReceivedDate;
    }

    /**
     * @param EventReceivedDate the EventReceivedDate to set
     */
    public void setEventReceivedDate(Date EventReceivedDate) {
        this.EventReceivedDate = EventReceivedDate;
        calculatePrioritisationDelay();
    }

    /**
     * @return the PrioritisationDelay
     */
    public double getPrioritisationDelay() {
        return PrioritisationDelay;
    }
    
}
