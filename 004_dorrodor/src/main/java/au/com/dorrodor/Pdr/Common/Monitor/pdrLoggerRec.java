/*
 * Holds one captured log event, serialised to XML under the element name logger, with the level,
 * message and marker mapped to database columns. The acknowledged flag is not stored as a boolean;
 * it is derived from whether an acknowledgement time is set.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Database.DbColumnMapping;
import au.com.dorrodor.Common.Java.TimeManager;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@XStreamAlias("logger")
@SuppressFBWarnings(value = { "EI_EXPOSE_REP", "EI_EXPOSE_REP2" })
public class pdrLoggerRec extends pdrMonitorRec
{
    private static final long serialVersionUID = 20250323130314L;

    // EventDate, UUID and AcknowledgedDate have no column mapping. UUID is the key that
    // pdrMonitorManager.acknowledgeLogMessages matches acknowledgements against.
    private Date EventDate;
    @DbColumnMapping(value = "LOG_LEVEL")
    private String Level;
    @DbColumnMapping(value = "LOG_MESSAGE")
    private String Message;
    private String UUID;
    private Date AcknowledgedDate;
    @DbColumnMapping(value = "LOG_MARKER")
    private String Marker;

    public String getLevel()
    {
        return Level;
    }

    public void setLevel(String Level)
    {
        this.Level = Level;
    }

    public String getMessage()
    {
        return Message;
    }

    public void setMessage(String Message)
    {
        this.Message = Message;
    }

    public Date getEventDate()
    {
        return EventDate;
    }

    public void setEventDate(Date EventDate)
    {
        this.EventDate = EventDate;
    }

    public String getUUID()
    {
        return UUID;
    }

    public void setUUID(String UUID)
    {
        this.UUID = UUID;
    }
    
    public boolean isAcknowledged()
    {
        return AcknowledgedDate != null;
    }
    
    // Setting true records the current time only when no time is set yet, so repeated
    // acknowledgements keep the first time. Setting false clears the time, which makes
    // isAcknowledged return false again.
    public void setAcknowledged(boolean Acknowledged)
    {
        if (Acknowledged)
        {
            if (this.AcknowledgedDate == null)
                this.AcknowledgedDate = TimeManager.getCurrDate();
        }
        else
            this.AcknowledgedDate = null;
    }

    public String getMarker()
    {
        return Marker;
    }

    public void setMarker(String marker)
    {
        this.Marker = marker;
    }
}
