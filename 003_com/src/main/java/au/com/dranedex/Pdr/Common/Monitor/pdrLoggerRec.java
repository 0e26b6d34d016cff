package au.com.dranedex.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Database.DbColumnMapping;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

/**
 * Serialised as the "logger" element; LOG_LEVEL and LOG_MESSAGE are the mapped columns for Level
 * and Message.
 */
@XStreamAlias("logger")
@SuppressFBWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class pdrLoggerRec extends pdrMonitorRec {

     private java.util.Date EventDate;
     
     @DbColumnMapping("LOG_LEVEL")
     private String Level;
     
     @DbColumnMapping("LOG_MESSAGE")
     private String Message;

     private String UUID;
     // Acknowledgement is held only as this timestamp. A null value means the record is not
     // acknowledged.
     private Date AcknowledgedDate;
     
    /**
     * Get the value of Level
     * @return the value of Level
     */
    public String getLevel() {
        return Level;
    }

    /**
     * Set the value of Level
     * @param Level new value of Level
     */
    public void setLevel(String Level) {
        this.Level = Level;
    }
    /**
     * Get the value of Message
     * @return the value of Message
     */
    public String getMessage() {
        return Message;
    }

    /**
     * Set the value of Message
     * @param Message new value of Message
     */
    public void setMessage(String Message) {
        this.Message = Message;
    }

    /**
     * @return the EventDate
     */
    public java.util.Date getEventDate() {
        return EventDate;
    }

    /**
     * @param EventDate the EventDate to set
     */
    public void setEventDate(java.util.Date EventDate) {
        this.EventDate = EventDate;
    }

    /**
     * @return the UUID
     */
    public String getUUID() {
        return UUID;
    }

    /**
     * @param UUID the UUID to set
     */
    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    /**
     * @return the Acknowledged
     */
    public boolean isAcknowledged() {
        return AcknowledgedDate != null;
    }

    /**
     * @param Acknowledged the Acknowledged to set
     */
    public void setAcknowledged(boolean Acknowledged) {
        // Acknowledging again keeps the first timestamp. Passing false clears it back to null.
        if (Acknowledged) {
            if (AcknowledgedDate == null) {
                AcknowledgedDate = new Date();
            }
        } else {
            AcknowledgedDate = null;
        }

    }

     
}
