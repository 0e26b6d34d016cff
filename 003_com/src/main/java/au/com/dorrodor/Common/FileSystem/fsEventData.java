package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

//Data class used to transport data provided by an event producer from instance 
//of event notification
@SuppressFBWarnings(value="EI_EXPOSE_REP",justification="Event data is consumed by trusted code")
public class fsEventData 
{
	//General information on event itself
	private String NotificationId;
	private String DataSourceId;
	private String EventId;
	private Map<String, String> EventParameters;
	private Object EventData;
	private Object EventSourceChannel;
	/**
	 * Defaults to the moment the object was built, unless setEventDate replaces it.
	 */
	private Date EventDate = new Date(); 

	//Extra information, e.g. from AMQP
	private Map<String, String> APIHeaderValues;
	private List<Integer> APIBusinessResponseCodes;

	//Flag to indicate whether this event has been completed
	private volatile boolean Completed;

	//Standard constructor
	public fsEventData()
	{
		//Generate unique id to track this notification within the system
		NotificationId = String.valueOf(UUID.randomUUID());

		//Default to not completed
		Completed = false;
	}

	//Getter / setter for completed
	public boolean isCompleted()
	{
		return Completed;
	}
	
	public void setCompleted()
	{
		Completed = true;
	}

	//Getter / setter for NotificationId
	public String getNotificationId() 
	{
		return NotificationId;
	}

	public void setNotificationId(String NotificationId) 
	{
		this.NotificationId = NotificationId;
	}

	//Getter / setter for event source name
	public String getDataSourceId() 
	{
		return DataSourceId;
	}

	public void setDataSourceId(String theEventSourceName) 
	{
		DataSourceId = theEventSourceName;
	}
	
	//Getter / setter for channel object on which
	//event was received
	public Object getEventSourceChannel() 
	{
		return EventSourceChannel;
	}

	public void setEventSourceChannel(Object EventSourceChannel) 
	{
		this.EventSourceChannel = EventSourceChannel;
	}

	//Getter / setter for EventId
	public String getEventId() 
	{
		return EventId;
	}

	public void setEventId(String EventId) 
	{
		this.EventId = EventId;
	}

	//Getter / setter for EventParameters
	public Map<String, String> getEventParameters() 
	{
		return EventParameters;
	}

	public void addEventParameter(String theName, String theValue) 
	{
		//Check if initialized
		if (EventParameters == null)
			EventParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		//Add value
		EventParameters.put(theName, theValue);
	}

	//Getter / setter for EventData
	public Object getEventData() 
	{
		return EventData;
	}

	public void setEventData(Object EventData) 
	{
		this.EventData = EventData;
	}
	
	//Getter / setter for EventDate
	public Date getEventDate() 
	{
		return EventDate;
	}

	public void setEventDate(Date EventDate) 
	{
		this.EventDate = EventDate;
	}

	//Getter / setter for API header values
	public Map<String, String> getAPIHeaderValues() 
	{
		return APIHeaderValues;
	}

	public void addAPIHeaderValues(String theName, String theValue) 
	{
		//Check if initialized
		if (APIHeaderValues == null)
			APIHeaderValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		//Add value
		APIHeaderValues.put(theName, theValue);
	}

	//Method to check if a given response code has been defined as a business response
	public boolean isBusinessResponseCode(int theResponseCode)
	{
		//Default to false
		boolean result = false;
		
		//Check if define business codes present
		if (APIBusinessResponseCodes != null)
		{
			// Returns false when no list has been set.
			result = APIBusinessResponseCodes.contains(theResponseCode);
		}
		
		//Return
		return result;
	}

	//Setter for business response code list
	public void setAPIBusinessResponseCodes(List<Integer> theCodes)
	{
		//Set
		APIBusinessResponseCodes = theCodes;
	}

	
}
