/*
 * Tracks one data source's send and receive activity and decides when its failover, check and
 * reset steps are due. The update methods stamp the current time and add to running totals. The
 * check methods compare those stamps, or the last check and reset times, against second-based
 * limits in a DataSourceConfigBase. The initiate methods report a timeout only while the matching
 * FailOverState flag is false, so the caller must set that flag. Likewise wasChecked and wasReset
 * must be called to restart their intervals.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Calendar;
import java.util.Date;

public class fsDataSourceStatus
{
	private String Name;
	private String Protocol;
	private Date LastSendActivity;
	private Date LastReceiveActivity;
	/**
	 * Counters and flags are volatile so the unsynchronized getters see the latest write; a reader
	 * may still get a file count and a byte total from different updates.
	 */
	private volatile long TotalFilesSent;
	private volatile long TotalFilesReceived;
	private volatile double TotalKiloBytesSent;
	private volatile double TotalKiloBytesReceived;
	private volatile boolean SendFailOverState;
	private volatile boolean ReceiveFailOverState;
	private Date LastReset;
	private Date LastCheck;

	public fsDataSourceStatus(String theName, String theProtocol)
	{
		Name = theName;
		Protocol = theProtocol;
		SendFailOverState = false;
		ReceiveFailOverState = false;
	}

	public String getName()
	{
		return Name;
	}

	public String getProtocol()
	{
		return Protocol;
	}
  
  public Date getLastSendActivity()
  {
    return LastSendActivity;
  }

	@SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Method is synchronized")
	public synchronized void updateSendActivity(int theNoFiles, double theFileSizeKB)
	{
		LastSendActivity = new Date();
		TotalFilesSent++;
		TotalKiloBytesSent += theFileSizeKB;
	}
  
  public Date getLastReceiveActivity()
  {
    return LastReceiveActivity;
  }

	@SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Method is synchronized")
	public synchronized void updateReceiveActivity(int theNoFiles, double theFileSizeKB)
	{
		LastReceiveActivity = new Date();
		TotalFilesReceived++;
		TotalKiloBytesReceived += theFileSizeKB;
	}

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

  public boolean getReceiveFailOverState()
  {
    return ReceiveFailOverState;
  }

  public void setReceiveFailOverState(boolean theReceiveFailOverState)
  {
    ReceiveFailOverState = theReceiveFailOverState;
  }
  
	public boolean getSendFailOverState()
	{
		return SendFailOverState;
	}

	public void setSendFailOverState(boolean theSendFailOverState)
	{
		SendFailOverState = theSendFailOverState;
	}

	/**
	 * True only when a send inactivity data source is named, a limit is set, and the last send is
	 * before now minus that many seconds. With a 300 second limit at 10:05:00 the cutoff is
	 * 10:00:00, so a last send at 09:59:59 times out. A source that has never sent never times
	 * out.
	 */
	public boolean checkSendFailoverTimeout(DataSourceConfigBase config)
	{
		boolean timedOut = false;
		if (!Util.isBlank(config.SendInactivityDataSource) && 
			config.SendInactivityFailoverSecs != null)
		{
			Date date = Util.dateOffset(new Date(), -config.SendInactivityFailoverSecs, Calendar.SECOND);
			if (LastSendActivity != null)
			{
				timedOut =  LastSendActivity.before(date);
			}
		}
		return timedOut;
	}
  
	/**
	 * Returns false while already failed over, so a caller that acts on true and then sets the
	 * send failover flag is told once per outage; unless the flag is set, every poll reports true
	 * again.
	 */
	public boolean initiateSendFailover(DataSourceConfigBase config)
	{
		boolean initiated = false;
		if (!getSendFailOverState())
		{
			initiated = checkSendFailoverTimeout(config);
		}
		return initiated;
	}
     
	/**
	 * Same rule as the send check, using the receive data source, receive limit and last receive
	 * time.
	 */
	public boolean checkReceiveFailoverTimeout(DataSourceConfigBase config)
	{
		boolean timedOut = false;
		if (!Util.isBlank(config.ReceiveInactivityDataSource) && 
			config.ReceiveInactivityFailoverSecs != null)
		{
			Date date = Util.dateOffset(new Date(), -config.ReceiveInactivityFailoverSecs, Calendar.SECOND);
			if (LastReceiveActivity != null)
			{
				timedOut =  LastReceiveActivity.before(date);
			}
		}
		return timedOut;
	}
  
	public boolean initiateReceiveFailover(DataSourceConfigBase config)
	{
		boolean initiated = false;
		if (!getReceiveFailOverState())
		{
			initiated = checkReceiveFailoverTimeout(config);
		}
		return initiated;
	}
  
  /**
   * Due when nothing has been checked yet or no frequency is set; otherwise only strictly after
   * LastCheck plus CheckFrequencySecs, so with 60 seconds and a check at 12:00:00, 12:01:00 is not
   * due and 12:01:01 is.
   */
  public boolean checkIsDue(DataSourceConfigBase config)
  {
		boolean dueTimeOut = false;
		if (LastCheck == null)
		{
			dueTimeOut = true;
		}
		else if (config.CheckFrequencySecs == null )
		{
			dueTimeOut = true;
		}
		else
		{
			Date date = Util.dateOffset(LastCheck, config.CheckFrequencySecs, Calendar.SECOND);
			dueTimeOut =  new Date().after(date);
		}
		return dueTimeOut;  
  }
  
  /**
   * Must follow each check, or checkIsDue keeps returning true.
   */
  public void wasChecked()
  {
    LastCheck = TimeManager.getCurrDate();
  }
  
  /**
   * Same rule as checkIsDue, measured from LastReset with ResetFrequencySecs; wasReset restarts
   * the interval.
   */
  public boolean resetIsDue(DataSourceConfigBase config)
  {
		boolean dueTimeOut = false;
		if (LastReset == null)
		{
			dueTimeOut = true;
		}
		else if (config.ResetFrequencySecs == null )
		{
			dueTimeOut = true;
		}
		else
		{
			Date date = Util.dateOffset(LastReset, config.ResetFrequencySecs, Calendar.SECOND);
			dueTimeOut =  new Date().after(date);
		}
		return dueTimeOut;    
  }
  
  public void wasReset()
  {
    LastReset = TimeManager.getCurrDate();     
  }  
}
