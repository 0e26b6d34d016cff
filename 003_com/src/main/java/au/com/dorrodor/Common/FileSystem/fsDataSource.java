package au.com.dorrodor.Common.FileSystem;

import java.util.Date;

/**
 * Per-source activity record. It holds the last send and receive times and running totals for the
 * inactivity notifications.
 */
public class fsDataSource
{
	//Basic info about the event source
	private String Name;
	private String Protocol;

	//Last activity times (used for notifications)
	private Date LastSendActivity;
	/**
	 * Null means no timeout has been set. These values are stored only; nothing here checks them.
	 */
	private Integer SendInactivityTimeoutSecs;
	private Date LastReceiveActivity;
	private Integer ReceiveInactivityTimeoutSecs;

	//Cumulative counts for files and data
	private volatile long TotalFilesSent;
	/**
	 * The totals are volatile, so the getters can read them without locking. The updates are
	 * synchronized so that concurrent increments are not lost.
	 */
	private volatile long TotalFilesReceived;
	private volatile double TotalKiloBytesSent;
	private volatile double TotalKiloBytesReceived;

	//Standard constructor
	public fsDataSource(String theName, String theProtocol)
	{
		Name = theName;
		Protocol = theProtocol;
	}

	//Getter / setter methods for attributes
	public String getName()
	{
		return Name;
	}

	public String getProtocol()
	{
		return Protocol;
	}

	public Integer getSendInactivityTimeoutSecs()
	{
		return SendInactivityTimeoutSecs;
	}

	public void setSendInactivityTimeoutSecs(Integer sendInactivityTimeoutSecs)
	{
		SendInactivityTimeoutSecs = sendInactivityTimeoutSecs;
	}

	public Integer getReceiveInactivityTimeoutSecs()
	{
		return ReceiveInactivityTimeoutSecs;
	}

	public void setReceiveInactivityTimeoutSecs(Integer receiveInactivityTimeoutSecs)
	{
		ReceiveInactivityTimeoutSecs = receiveInactivityTimeoutSecs;
	}

	//Getter for last activity time
	public Date getLastSendActivity()
	{
		return LastSendActivity;
	}

	//Update send activity information. Note this is synchronized to keep just the total counters in sync 
	public synchronized void updateSendActivity(int theNoFiles, double theFileSizeKB)
	{
		//Update details
		LastSendActivity = new Date();
		// Adds exactly one for each call and ignores theNoFiles. A call reporting 3 files still
		// adds 1.
		TotalFilesSent = TotalFilesSent + 1;
		TotalKiloBytesSent = TotalKiloBytesSent + theFileSizeKB; 
	}

	//Getter for last receive activity time
	public Date getLastReceiveActivity()
	{
		return LastReceiveActivity;
	}

	//Update receive activity information. Note this is synchronized to keep just the total counters in sync 
	public synchronized void updateReceiveActivity(int theNoFiles, double theFileSizeKB)
	{
		//Update details
		LastReceiveActivity = new Date();
		// Same rule as for sends: the count goes up by one per call and theNoFiles is not used.
		TotalFilesReceived = TotalFilesReceived + 1;
		TotalKiloBytesReceived = TotalKiloBytesReceived + theFileSizeKB; 
	}

	//Getters for totals
	public long getTotalFilesSent()
	{
		return TotalFilesSent;
	}

	public long getTotalFilesReceived()
	{
		return TotalFilesReceived;
	}

	public double getTotalKiloBytesSent()
	{
		return TotalKiloBytesSent;
	}

	public double getTotalKiloBytesReceived()
	{
		return TotalKiloBytesReceived;
	}
}
