package au.com.dorrodor.Common.Files;

/**
 * Space figures of the file store holding a monitored path.
 */
public class FilesystemStatus
{
	private String itsPath;
	private String itsStoreName;
	private long itsTotalBytes;
	private long itsUsedBytes;
	private long itsAvailBytes;

	public FilesystemStatus(String thePath, String theStoreName)
	{
		itsPath = thePath;
		itsStoreName = theStoreName;
	}

	/**
	 * The path, followed by the store name when the store has one, e.g. "/data (/dev/sda1)".
	 */
	public String getDisplayName()
	{
		// A null or empty store name gives the path alone.
		if (itsStoreName == null || itsStoreName.isEmpty())
		{
			return itsPath;
		}
		return itsPath + " (" + itsStoreName + ")";
	}

	/**
	 * Used bytes as a fraction of the total, 0.0 to 1.0 (0 for a store that reports no size).
	 */
	public double getPercentFull()
	{
		// Guards against 0/0 giving NaN or a negative total giving a negative fraction.
		if (itsTotalBytes <= 0)
		{
			return 0;
		}
		// E.g. 75 GB used of 100 GB gives 0.75; multiply by 100 for percent.
		return (double) itsUsedBytes / itsTotalBytes;
	}

	public long getTotalBytes()
	{
		return itsTotalBytes;
	}

	public void setTotalBytes(long theTotalBytes)
	{
		itsTotalBytes = theTotalBytes;
	}

	public long getUsedBytes()
	{
		return itsUsedBytes;
	}

	public void setUsedBytes(long theUsedBytes)
	{
		itsUsedBytes = theUsedBytes;
	}

	public void setAvailBytes(long theAvailBytes)
	{
		itsAvailBytes = theAvailBytes;
	}
}
