package au.com.dorrodor.Common.Database;

/**
 * Space used by one tablespace (or database, where the server has no tablespaces), as reported
 * by DbHandler.getSpaceUsage.
 */
public class DbSpaceStats
{
	/**
	 * Fixed at construction; both byte counts stay 0 until set.
	 */
	private String TablespaceName;
	private long UsedBytes;
	private long TotalBytes;

	public DbSpaceStats(String theTablespaceName)
	{
		TablespaceName = theTablespaceName;
	}

	public String getTablespaceName()
	{
		return TablespaceName;
	}

	public long getUsedBytes()
	{
		return UsedBytes;
	}

	public void setUsedBytes(long theUsedBytes)
	{
		UsedBytes = theUsedBytes;
	}

	public void setTotalBytes(long theTotalBytes)
	{
		TotalBytes = theTotalBytes;
	}
}
