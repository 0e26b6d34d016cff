/*
 * Holds one performance measurement for a processed transaction or job; XStream serialises it
 * under the element name performance, and it extends pdrMonitorRec. Most fields are plain
 * properties, but several setters also recompute derived values. Setting the start date, end date,
 * content creation date, event received date or job size refreshes the duration, start delay,
 * prioritisation delay and transaction rate, all in seconds, so these setters can be called in any
 * order. Confidentiality is kept as PUBLIC, PRIVATE or null and comes from either the transaction
 * metadata or the filename prefix, whichever was set last. Group-by column values sit in a
 * transient list that is rebuilt on demand.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to store details of a performance record
 */

@XStreamAlias("performance")
@SuppressFBWarnings(
        value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"}
)
public class pdrPerformanceRec extends pdrMonitorRec {

    private static final long serialVersionUID = 20250323130336L;

    private String GatewayTransactionId;
    private int GatewayTransactionLeg;
    private String FileId;
    private String Confidentiality;
    private String MessageId;
    private String InitMessageId;
    private String ParticipantIdFrom;
    private String ParticipantIdTo;
    private String TransactionGroup;
    private String TransactionPriority;
    private String Market;
    private String DataSource;
    private String Filename;
    private String FileExtension;
    // Dates are stored and returned as the same objects, not copies, so changing one in place
    // later does not recompute the duration or delays that depend on it.
    private Date StartDate;
    private Date EndDate;
    // Seconds between StartDate and EndDate; it stays 0.0 until both are set, and it is negative
    // when the end comes before the start.
    private double Duration;
    // HourOfDay and DayOfWeek are filled only from a non-null start date and are never cleared
    // afterwards.
    private Integer HourOfDay;
    private String DayOfWeek;
    private String JobType;
    private long JobSize;
    private pdrPerformanceJobSizeUnits JobSizeUnits;
    private Integer NoJobs;
    private Date ContentCreationDate;
    private Date IntervalEndDate;
    // Job size per second of duration, boxed so it stays null until a positive size and a positive
    // duration have both been seen.
    private Double TransactionRate;
    // Seconds from content creation to start; StartDelay and PrioritisationDelay keep 0.0 until
    // their pair of dates exists.
    private double StartDelay;
    private double PrioritisationDelay;
    private Date EventReceivedDate;
    private String TransactionArchiveDir;
    private Date ThreadProcessStartDate;
    private Date ThreadProcessEndDate;
    private Integer FlowControlLowMark;
    private Integer FlowControlHighMark;
    private Integer FlowControlFileCount;
    private String HubDataSource;
    private Integer FlowControlSourceFileCount;
    // Transient, so it is skipped by Java serialisation and comes back null after deserialisation,
    // since the initialiser does not run then; the accessors below recreate it when needed.
    private transient List<String> GroupByColumnValue = new ArrayList<>();

    public pdrPerformanceRec() {}

    public String getGatewayTransactionId() {
        return GatewayTransactionId;
    }

    public void setGatewayTransactionId(String gatewayTransactionId) {
        this.GatewayTransactionId = gatewayTransactionId;
    }

    public int getGatewayTransactionLeg() {
        return GatewayTransactionLeg;
    }

    public void setGatewayTransactionLeg(int gatewayTransactionLeg) {
        this.GatewayTransactionLeg = gatewayTransactionLeg;
    }

    public String getFileId() {
        return FileId;
    }

    public void setFileId(String fileId) {
        this.FileId = fileId;
    }

    public String getConfidentiality() {
        return Confidentiality;
    }

    public void setConfidentiality(String confidentiality) {
        if (!Util.isBlank(confidentiality)) {
            // The comparison ignores case, so public, Public and PUBLIC all store PUBLIC, while
            // any other non-blank value, such as restricted, stores PRIVATE; blank input clears
            // the field to null.
            this.Confidentiality = confidentiality.equalsIgnoreCase("PUBLIC") ? "PUBLIC" : "PRIVATE";
        } else {
            this.Confidentiality = null;
        }
    }

    public String getMessageId() {
        return MessageId;
    }

    public void setMessageId(String messageId) {
        this.MessageId = messageId;
    }

    public String getInitMessageId() {
        return InitMessageId;
    }

    public void setInitMessageId(String initMessageId) {
        this.InitMessageId = initMessageId;
    }

    public String getParticipantIdFrom() {
        return ParticipantIdFrom;
    }

    public void setParticipantIdFrom(String participantIdFrom) {
        this.ParticipantIdFrom = participantIdFrom;
    }

    public String getParticipantIdTo() {
        return ParticipantIdTo;
    }

    public void setParticipantIdTo(String participantIdTo) {
        this.ParticipantIdTo = participantIdTo;
    }

    public String getTransactionGroup() {
        return TransactionGroup;
    }

    public void setTransactionGroup(String transactionGroup) {
        this.TransactionGroup = transactionGroup;
    }

    public void setTransactionMetaData(fsTransactionMetaData tmd) {
        // A null argument is ignored and every field keeps its value. Confidentiality goes through
        // its setter to be normalised and replaces any value set earlier by setFilename, and a
        // later setFilename call replaces it in turn.
        if (tmd != null) {
            setParticipantIdFrom(tmd.getParticipantIdFrom());
            setParticipantIdTo(tmd.getParticipantIdTo());

            this.MessageId = tmd.getMessageId();
            this.InitMessageId = tmd.getInitiatingMessageId();

            setFileId(tmd.getFileId());

            setConfidentiality(tmd.getConfidentiality());

            this.TransactionGroup = tmd.getTransactionGroup();
            this.TransactionPriority = tmd.getPriority();

            this.Market = tmd.getMarket();
        }
    }

    /**
     * @return Returns the filename
     */
    public String getFilename() {
        return Filename;
    }

    /**
     * @param Filename The filename to set
     */
    public void setFilename(String Filename) {
        this.Filename = Filename;

        // A null filename leaves confidentiality unchanged. Otherwise the prefix test ignores
        // case, so public_a.csv and PUBLICITY.csv both give PUBLIC and every other name gives
        // PRIVATE, overriding any value from metadata.
        if (Filename != null) {
            if (Filename.toUpperCase().startsWith("PUBLIC")) {
                setConfidentiality("PUBLIC");
            } else {
                setConfidentiality("PRIVATE");
            }
        }
    }

    /**
     * Calculates the duration between the start date and end date if both are available. Also update transaction rate
     */
    private void calculateDuration() {
        if (this.StartDate != null && this.EndDate != null) {
            // The millisecond difference is divided by 1000, so a start at 10:00:00.000 and an end
            // at 10:00:02.500 give 2.5. The rate is then refreshed so it follows each new
            // duration.
            this.Duration = ((double) this.EndDate.getTime() - this.StartDate.getTime()) / (double) 1000;
            calculateTransactionRate();
        }
    }

    /**
     * Calculates the duration between the start date and creation date
     */
    private void calculateStartDelay() {
        if (this.StartDate != null && this.ContentCreationDate != null) {
            // Positive when content was created before processing started: content created at
            // 10:00:00 and started at 10:00:30 gives 30.0.
            this.StartDelay = ((double) this.StartDate.getTime() - this.ContentCreationDate.getTime()) / (double) 1000;
        }
    }

    /**
     * Calculates the transaction rate
     */
    private void calculateTransactionRate() {
        // Both guards must hold, otherwise the previous rate, null at first, is kept. JobSize 500
        // over Duration 2.5 gives 200.0.
        if (this.JobSize > 0 && this.Duration > 0.0) {
            this.TransactionRate = this.JobSize / this.Duration;
        }
    }

    /**
     * Calculates the prioritisation delay between the start date and event received date if both are available.
     */
    private void calculatePrioritisationDelay() {
        if (this.StartDate != null && this.EventReceivedDate != null) {
            // Measured like the start delay, but from the time the event was received rather than
            // from content creation.
            this.PrioritisationDelay = ((double) this.StartDate.getTime() - this.EventReceivedDate.getTime()) / (double) 1000;
        }
    }

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(Date StartDate) {
        this.StartDate = StartDate;
        // All three derived values depend on the start date, so each is recomputed. Each one is
        // skipped while its partner date is missing, and a null start leaves earlier results in
        // place.
        calculateDuration();
        calculateStartDelay();
        calculatePrioritisationDelay();

        if (this.StartDate != null) {
            // Formats with the patterns HH and E, which in Java date-format syntax give a 0 to 23
            // hour and an abbreviated day name.
            this.HourOfDay = Integer.parseInt(Util.dateToStr(StartDate, "HH"));
            this.DayOfWeek = Util.dateToStr(StartDate, "E");
        }
    }

    public Date getEndDate() {
        return EndDate;
    }

    public void setEndDate(Date EndDate) {
        this.EndDate = EndDate;
        calculateDuration();
    }

    public double getDuration() {
        return Duration;
    }

    public double getStartDelay() {
        return StartDelay;
    }

    public long getJobSize() {
        return JobSize;
    }

    public void setJobSize(long JobSize) {
        this.JobSize = JobSize;
        // Refreshing here means a size set after both dates still produces a rate; a size of zero
        // or less leaves any earlier rate unchanged.
        calculateTransactionRate();
    }

    public pdrPerformanceJobSizeUnits getJobSizeUnits() {
        return JobSizeUnits;
    }

    public void setJobSizeUnits(pdrPerformanceJobSizeUnits JobSizeUnits) {
        this.JobSizeUnits = JobSizeUnits;
    }

    public String getDataSource() {
        return DataSource;
    }

    public void setDataSource(String DataSource) {
        this.DataSource = DataSource;
    }

    public String getFileExtension() {
        return FileExtension;
    }

    public void setFileExtension(String FileExtension) {
        this.FileExtension = FileExtension;
    }

    public String getJobType() {
        return JobType;
    }

    public void setJobType(String JobType) {
        this.JobType = JobType;
    }

    public int getNoJobs() {
        return NoJobs;
    }

    public void setNoJobs(int NoJobs) {
        this.NoJobs = NoJobs;
    }

    public Date getContentCreationDate() {
        return ContentCreationDate;
    }

    public void setContentCreationDate(Date ContentCreationDate) {
        this.ContentCreationDate = ContentCreationDate;
        // Recomputed here so it does not matter whether this setter or setStartDate runs first.
        calculateStartDelay();
    }

    public Date getIntervalEndDate() {
        return IntervalEndDate;
    }

    public void setIntervalEndDate(Date IntervalEndDate) {
        this.IntervalEndDate = IntervalEndDate;
    }

    public Double getTransactionRate() {
        return TransactionRate;
    }

    public Date getEventReceivedDate() {
        return EventReceivedDate;
    }

    public void setEventReceivedDate(Date EventReceivedDate) {
        this.EventReceivedDate = EventReceivedDate;
        // Recomputed here for the same reason, pairing with setStartDate in either order.
        calculatePrioritisationDelay();
    }

    public double getPrioritisationDelay() {
        return PrioritisationDelay;
    }

    public String getTransactionArchiveDir() {
        return TransactionArchiveDir;
    }

    public void setTransactionArchiveDir(String transactionArchiveDir) {
        this.TransactionArchiveDir = transactionArchiveDir;
    }

    public Date getThreadProcessStartDate() {
        return ThreadProcessStartDate;
    }

    public void setThreadProcessStartDate(Date threadProcessStartDate) {
        this.ThreadProcessStartDate = threadProcessStartDate;
    }

    public Date getThreadProcessEndDate() {
        return ThreadProcessEndDate;
    }

    public void setThreadProcessEndDate(Date threadProcessEndDate) {
        this.ThreadProcessEndDate = threadProcessEndDate;
    }

    public String getTransactionPriority() {
        return TransactionPriority;
    }

    public void setTransactionPriority(String transactionPriority) {
        this.TransactionPriority = transactionPriority;
    }

    public String getMarket() {
        return Market;
    }

    public void setMarket(String market) {
        this.Market = market;
    }

    public Integer getFlowControlLowMark() {
        return FlowControlLowMark;
    }

    public void setFlowControlLowMark(Integer flowControlLowMark) {
        this.FlowControlLowMark = flowControlLowMark;
    }

    public Integer getFlowControlHighMark() {
        return FlowControlHighMark;
    }

    public void setFlowControlHighMark(Integer flowControlHighMark) {
        this.FlowControlHighMark = flowControlHighMark;
    }

    public Integer getFlowControlFileCount() {
        return FlowControlFileCount;
    }

    public void setFlowControlFileCount(Integer flowControlFileCount) {
        this.FlowControlFileCount = flowControlFileCount;
    }

    public String getHubDataSource() {
        return HubDataSource;
    }

    public void setHubDataSource(String hubDataSource) {
        this.HubDataSource = hubDataSource;
    }

    public Integer getFlowControlSourceFileCount() {
        return FlowControlSourceFileCount;
    }

    public void setFlowControlSourceFileCount(Integer flowControlSourceFileCount) {
        this.FlowControlSourceFileCount = flowControlSourceFileCount;
    }

    public void addGroupByColumnValue(String theColValue) {
        // Goes through the getter so the list exists even after deserialisation has left the field
        // null.
        getGroupbyColumnValues().add(theColValue);
    }

    public List<String> getGroupbyColumnValues() {
        // Returns the live list rather than a copy, so a caller that adds to it changes this
        // record.
        if (GroupByColumnValue == null) {
            GroupByColumnValue = new ArrayList<>();
        }
        return GroupByColumnValue;

    }


}
