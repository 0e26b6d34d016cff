/*
 * Holds the per-report-type loading settings read from one database row: transaction type
 * override, active, new, paused and sequential flags, optional process and archive priorities, a
 * subscription request code and a market. Flags are stored as the integers loadProperties copies
 * in and are converted to booleans through Util on each read. Priorities stay null when their
 * column is SQL NULL, so callers can tell an unset priority from zero.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

@XStreamAlias ("File")
public class pdrReportTypeConfig implements Serializable
{
	private static final long serialVersionUID = 20240321175903L;
	// Codes compared against SubscriptionRequested. Any other value, including 0, means neither
	// subscribe nor unsubscribe has been requested.
	public static final int STATUS_SUBSCRIBE = 1;
	public static final int STATUS_UNSUBSCRIBE = 2;
	public static final int DEFAULT_PRIORITY = 1;
	@XStreamAlias ("FileID")
	private volatile String				ReportType;
	private volatile String				TransactionTypeOverride;
	private volatile int				IsActive;
	private volatile int				IsNew;
	private volatile int				SequentialProcess;
	private volatile Integer			ProcessPriority;
	private volatile Integer			ArchivePriority;
	@XStreamOmitField
	private volatile int				IsPaused;
	// Transient, so a deserialised copy reads 0 here and reports no subscription request.
	private transient volatile int		SubscriptionRequested;
	private volatile String Market;
	
	/**
	 * @return the ReportType
	 */
	public String getReportType ()
	{
		return ReportType;
	}

	/**
	 * @param theReportType the ReportType to set
	 */
	public void setReportType (String theReportType)
	{
		ReportType = theReportType;
	}

	/**
	 * @return the TransactionTypeOverride
	 */
	public String getTransactionTypeOverride ()
	{
		return TransactionTypeOverride;
	}
	/**
	 * @return the IsActive
	 */
	public boolean getIsActive ()
	{
		return Util.intToBoolean (IsActive);
	}

	/**
	 * @param theIsActive the IsActive to set
	 */
	public void setIsActive (boolean theIsActive)
	{
		IsActive = Util.booleanToInt (theIsActive);
	}

	/**
	 * @return the SequentialProcess
	 */
	public boolean getSequentialProcess ()
	{
		return Util.intToBoolean (SequentialProcess);
	}

	/**
	 * @param theSequentialProcess the SequentialProcess to set
	 */
	public void setSequentialProcess (boolean theSequentialProcess)
	{
		SequentialProcess = Util.booleanToInt (theSequentialProcess);
	}

	public Integer getProcessPriority ()
	{
		return ProcessPriority;
	}

	public Integer getArchivePriority ()
	{
		return ArchivePriority;
	}

	public boolean getSubscribe ()
	{
		return SubscriptionRequested == STATUS_SUBSCRIBE;
	}

	public boolean getUnsubscribe ()
	{
		return SubscriptionRequested == STATUS_UNSUBSCRIBE;
	}

	// Returns the same value as getIsPaused.
	public boolean getLoadingPaused ()
	{
		return getIsPaused ();
	}

	/**
	 * @return the Market
	 */
	public String getMarket ()
	{
		return Market;
	}

	/**
	 * @param rset
	 * @throws SQLException 
	 */
	public void loadProperties (ResultSet rset) throws SQLException
	{
		ReportType = rset.getString ("REPORT_TYPE");
		TransactionTypeOverride = rset.getString ("TRANSACTION_TYPE_OVERRIDE");
		IsActive = rset.getInt ("IS_ACTIVE");
		SequentialProcess = rset.getInt ("SEQUENTIAL_PROCESS");
		// getInt returns 0 for SQL NULL, so wasNull must be checked straight after it to tell a
		// NULL priority from a stored 0. For example, NULL gives null and 0 gives Integer 0.
		int TempInt = rset.getInt ("PROCESS_PRIORITY");
		if (rset.wasNull ())
			{
				ProcessPriority = null;
			}
			else
			{
				ProcessPriority = Integer.valueOf (TempInt);
			}
		// TempInt is reused here; wasNull now refers only to this latest getInt call.
		TempInt = rset.getInt ("ARCHIVE_PRIORITY");
		if (rset.wasNull ())
			{
				ArchivePriority = null;
			}
			else
			{
				ArchivePriority = Integer.valueOf (TempInt);
			}
		// The paused state is loaded from the database but is not mapped to XML.
		IsPaused = rset.getInt ("IS_PAUSED");
		SubscriptionRequested = rset.getInt ("SUBSCRIPTION_REQUESTED");
		Market = rset.getString ("MARKET");
		IsNew = rset.getInt ("IS_NEW");
	}

	/**
	 * @return the isPaused
	 */
	public boolean getIsPaused ()
	{
		return Util.intToBoolean (IsPaused);
	}

	/**
	 * @param isPaused the isPaused to set
	 */
	public void setIsPaused (boolean isPaused)
	{
		IsPaused = Util.booleanToInt (isPaused);
	}

	/**
	 * @return the isNew
	 */
	public boolean getIsNew ()
	{
		return Util.intToBoolean (IsNew);
	}

	/**
	 * @param isNew the isNew to set
	 */
	public void setIsNew (boolean isNew)
	{
		IsNew = Util.booleanToInt (isNew);
	}
}
