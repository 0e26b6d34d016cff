/*
 * Carries one event from a data source to its consumers: identifiers, a raw payload, name-value
 * parameters used by listener bindings, header maps for the request and its acknowledgement, and
 * business response codes. Each instance gets a random UUID notification id and a timestamp when
 * constructed. The three maps are ConcurrentSkipListMaps ordered case-insensitively, so they
 * reject null keys and values.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Event data is consumed by trusted code")
public class fsEventData implements Serializable 
{
	private static final long serialVersionUID = -355337222131829383L;
	private String NotificationId;
	private String EventSourceId;
	private String EventId;
	private Map<String, String> EventParameters;
	private byte[] EventPayload;
	/**
	 * Transient, so this field and MessageObject are null after Java deserialization of the event.
	 */
	private transient Object EventSourceChannel; // live handles are not copied when the event is cloned
	/**
	 * Holds the construction time until setEventDate replaces it.
	 */
	private java.util.Date EventDate = new java.util.Date();
	private Map<String, String> APIHeaderValues; 
	private List<Integer> APIBusinessResponseCodes; 
	private Map<String, String> AckAPIHeaderValues; 
	/**
	 * One-way flag: setCompleted sets it and nothing here clears it; volatile so another thread
	 * polling isCompleted sees the change.
	 */
	private volatile boolean Completed;
	private transient Object MessageObject; // The message object as received from the data source
    
  public fsEventData()
  {
    NotificationId = String.valueOf(UUID.randomUUID());
    EventParameters = new ConcurrentSkipListMap<String, String>(String.CASE_INSENSITIVE_ORDER); //Used to ensure event params are case insensitive 
		APIHeaderValues = new ConcurrentSkipListMap<String, String>(String.CASE_INSENSITIVE_ORDER); //Used to ensure API headers are case insensitive
		AckAPIHeaderValues = new ConcurrentSkipListMap<String, String>(String.CASE_INSENSITIVE_ORDER); //Used to ensure API headers are case insensitive  
    Completed = false;
  }
	
	public boolean isCompleted()
	{
		return Completed;
	}
	
	public void setCompleted()
	{
		Completed = true;
	}  
  
  public String getNotificationId()
  {
    return NotificationId;
  }  

  public void setNotificationId(String NotificationId)
  {
    this.NotificationId = NotificationId;
  }
    
	public String getEventSourceId()
	{
		return EventSourceId;
	}

	public void setEventSourceId(String theEventSourceName)
	{
		this.EventSourceId = theEventSourceName;
	}
    
  public Object getEventSourceChannel()
  {
    return EventSourceChannel;
  } 
  
  public void setEventSourceChannel(Object EventSourceChannel)
  {
    this.EventSourceChannel = EventSourceChannel;
  }  
	
	public String getEventId()
	{
		return EventId;
	}

	public void setEventId(String EventId)
	{
		this.EventId = EventId;
	}
    
    
	/**
	 * Returns the live map, so changes made through it show up in the event and in any later
	 * binding evaluation.
	 */
	public Map<String, String> getEventParameters()
	{
		return EventParameters;
	}
    
	/**
	 * Values that Util.isBlank rejects are dropped, so they never overwrite an earlier value; a
	 * name differing only in case replaces the existing entry.
	 */
	public void addEventParameter(String theName, String theValue)
  {
    if (Util.isBlank(theValue)) return;
		EventParameters.put(theName, theValue);
	}
 
	/**
	 * A null map is ignored, but a map holding a null key or value makes putAll throw
	 * NullPointerException.
	 */
	public void addEventParameters(Map<String, String> theParams)
  {
    if (theParams != null)
    {
      EventParameters.putAll(theParams);
    }
	}       

	/**
	 * Lookup ignores case, so "Region" and "region" find the same value; a null name throws
	 * NullPointerException from the skip-list map.
	 */
	public String getEventParameter(String theParamName)
	{
		String value = null;
		if (EventParameters != null)
		{
			value = EventParameters.get(theParamName);
		}
		return value;
	}
    
  public byte[] getEventPayload()
  {
    return EventPayload;
  }   

  public void setEventPayload(byte[] EventData)
  {
    this.EventPayload = EventData;
  }       
	
	public java.util.Date getEventDate()
	{
		return EventDate;
	}

	public void setEventDate(java.util.Date EventDate)
	{
		this.EventDate = EventDate;
	}  
	
	public Map<String, String> getAPIHeaderValues()
	{
		return APIHeaderValues;
	}
    
	/**
	 * Name and value must not be null or the map throws NullPointerException; the same holds for
	 * addAckAPIHeaderValues.
	 */
	public void addAPIHeaderValues(String theName, String theValue)
  {
		APIHeaderValues.put(theName, theValue);
	}
  
  public Map<String, String> getAckAPIHeaderValues()
  {
		return AckAPIHeaderValues;
  }
  
  public void addAckAPIHeaderValues(String theName, String theValue)
  {
		AckAPIHeaderValues.put(theName, theValue);
	}   
  
	/**
	 * False until codes are set; the int is boxed and matched with List.contains.
	 */
	public boolean isBusinessResponseCode(int theResponseCode)
	{
		boolean isBusiness = false;
		if (APIBusinessResponseCodes != null)
		{
			isBusiness = APIBusinessResponseCodes.contains(theResponseCode);
		}
		return isBusiness;
	}
  
  public void setAPIBusinessResponseCodes(List<Integer> theCodes)
  {
    APIBusinessResponseCodes = theCodes;
  }

	public Object getMessageObject()
	{
		return MessageObject;
	}

	public void setMessageObject(Object kafkaMessage)
	{
		this.MessageObject = kafkaMessage;
	}     
}
