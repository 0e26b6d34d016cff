package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.net.URI;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Explicitly check filesystems for free space and events if limits are exceeded
 *
 */
public class FilesystemMonitor 
{
	private static Logger logger = LoggerFactory.getLogger(FilesystemMonitor.class);
	
	private FilesystemMonitor() {};
	/**
	 * Holder idiom: the instance is created lazily and thread-safely on the first getInstance
	 * call.
	 */
	private static class SingletonHolder 
	{ 
		private static FilesystemMonitor instance = new FilesystemMonitor();
	}
	
	public static FilesystemMonitor getInstance() 
	{
		return SingletonHolder.instance;
	}
	
	/**
	 * The configuration defining the filesystems to monitor and their thresholds
	 */
	private FilesystemMonitorConfig Config;

	/**
	 * Apply configuration
	 * @param theConfig the filesystems to monitor; entries with non-existent paths are dropped
	 */
	public void configure(FilesystemMonitorConfig theConfig)
	{
		if (theConfig != null && theConfig.Filesystem != null)
		{
			List<FilesystemMonitorAlert> valid = new ArrayList<FilesystemMonitorAlert>();
			for (FilesystemMonitorAlert fs : theConfig.Filesystem)
			{
				// Ensure path is valid
				File path = new File(fs.Path);
				if (path.exists()) 
				{
					valid.add(fs);
				}
				else 
				{
					Util_Logger.warning(logger, "Ignoring file system monitoring for invalid path " + fs.Path);
				}
			}
			// Replaces the caller's list with the filtered list, mutating the passed config.
			theConfig.Filesystem = valid;
			
			// If no entries remain valid, any previous Config is kept unchanged rather than
			// cleared.
			if (theConfig.Filesystem.size() > 0)
			{
				Config = theConfig;
				Util_Logger.info(logger,"Loaded " + Config.Filesystem.size() + " filesystem monitoring configurations");
			}
			
		}
	}
	
	/**
	 * Load filesystem monitoring configuration from the application property store
	 * @param appProperties the application properties
	 * @throws ApplicationException 
	 */
	public static FilesystemMonitorConfig loadConfigFromProperties(Properties appProperties) throws ApplicationException 
	{
		FilesystemMonitorConfig result = new FilesystemMonitorConfig();
		
		String filesystemConfigs = Util.getProperty(appProperties,"filesystem_monitor_configurations",null);
		if (!Util.isBlank(filesystemConfigs))
		{
			// Each listed name is used as the key infix in filesystem_monitor_<name>_path,
			// _warning_pct, _alert_pct and _check_interval_minutes. Values that are not integers
			// leave the alert's defaults in place.
			String[] configs = Util.getColumns(filesystemConfigs,',');
			if (configs != null)
			{
				for (String config : configs)
				{
					if (!Util.isBlank(config))
					{
						FilesystemMonitorAlert alert = new FilesystemMonitorAlert();
						alert.Path = Util.getProperty(appProperties,"filesystem_monitor_" + config + "_path",null);
	
						String sw = Util.getProperty(appProperties,"filesystem_monitor_" + config + "_warning_pct",null);
						if (Util.isInteger(sw)) alert.WarningPct = Integer.valueOf(sw);
						
						String sa = Util.getProperty(appProperties,"filesystem_monitor_" + config + "_alert_pct",null);
						if (Util.isInteger(sa)) alert.AlertPct =  Integer.valueOf(sa);
						
						String sc = Util.getProperty(appProperties,"filesystem_monitor_" + config + "_check_interval_minutes",null);
						if (Util.isInteger(sc)) alert.CheckIntervalMinutes =  Integer.valueOf(sc);
	
						result.Filesystem.add(alert);
					}
				}
			}
		}
				
		return result;
	}

	/**
	 * Get the used/free status of a filesystem
	 * @param fsm the monitored filesystem
	 * @return the status, or null if it could not be determined
	 */
	private FilesystemStatus getStatus(FilesystemMonitorAlert fsm)
	{
		FilesystemStatus result = null;
		
		try
		{
			FileStore fs = Files.getFileStore(Paths.get(new URI("file:///")).resolve(fsm.Path));
			
			// Get filesystem properties in bytes
			long total = fs.getTotalSpace();
			// Used space is total minus unallocated space, not total minus usable space; avail may
			// be smaller than total minus used.
			long used = fs.getTotalSpace() - fs.getUnallocatedSpace();
			long avail = fs.getUsableSpace();
			
			result = new FilesystemStatus(fsm.Path,fs.name());
			result.setTotalBytes(total);
			result.setUsedBytes(used);
			result.setAvailBytes(avail);

		}
		catch (Exception e)
		{
			Util_Logger.warning(logger,"Unable to check filesystem at " + fsm.Path + ": " + e.getMessage(),e);
		}
		
		return result;
	}

	/**
	 * Get the monitored filesystems statuses
	 * @return the statuses of the filesystems that could be checked
	 */
	public List<FilesystemStatus> getStatus()
	{
		List<FilesystemStatus> result = new ArrayList<FilesystemStatus>();
		
		if (Config != null)
		{
			for (FilesystemMonitorAlert fsm : Config.Filesystem)
			{
				FilesystemStatus status = getStatus(fsm);
				if (status != null) result.add(status);
			}
		}
		
		return result;
	}
	
	/**
	 * Check configured filesystems and alert on high usage
	 */
	public void doCheck()
	{
		if (Config != null)
		{
			for (FilesystemMonitorAlert fsm : Config.Filesystem)
			{
				// Check if enough time has passed to activate this filesystem
				boolean doCheck = false;
				if (fsm.LastChecked == null)
				{
					doCheck = true;
				}
				else
				{
					// The entry is checked again only once its last check is more than
					// CheckIntervalMinutes ago.
					Date lastCheckAllowed = Util.dateOffset(new Date(),-fsm.CheckIntervalMinutes,Calendar.MINUTE);
					if (fsm.LastChecked.before(lastCheckAllowed))
					{
						doCheck = true;
					}
				}
				
				if (doCheck)
				{
					// Ensure we can get percentage of disk free
					FilesystemStatus fss = getStatus(fsm);
					if (fss != null)
					{
						// Check alert level
						boolean isAlert = false;
						// getPercentFull is a fraction, so it is scaled to match whole-number
						// thresholds. Example: 0.853 becomes 85.3, which exceeds an AlertPct of
						// 85.
						if (fsm.AlertPct != null && fss.getPercentFull()*100 > fsm.AlertPct)
						{
							isAlert = true;
						}

						// Check warning level
						boolean isWarning = false;
						if (fsm.WarningPct != null && fss.getPercentFull()*100 > fsm.WarningPct)
						{
							isWarning = true;
						}
						
						// Format message
						String name = fss.getDisplayName();
						String used = Util.formatBytes(fss.getUsedBytes());
						String total = Util.formatBytes(fss.getTotalBytes());
						String pctUsed = String.format("%.1f%s",fss.getPercentFull()*100,"%");
						// A null threshold formats as "null%". It is only printed for the level
						// that triggered, which requires a non-null value.
						String pctWarn = String.format("%d%s",fsm.WarningPct,"%");
						String pctAlert = String.format("%d%s",fsm.AlertPct,"%");
						
						if (isAlert)
						{
							Util_Logger.errorNoRaise(logger,"Filesystem [" + name + "] Used space above " + pctAlert + " threshold: Used=" + used + ", Total=" + total + ", UsedPct=" + pctUsed);
						}
						else if (isWarning)
						{
							Util_Logger.warning(logger,"Filesystem [" + name + "] Used space above " + pctWarn + " threshold: Used=" + used + ", Total=" + total + ", UsedPct=" + pctUsed);
						}
						else
						{
							Util_Logger.info(logger,"Filesystem [" + name + "] Used=" + used + ", Total=" + total + ", UsedPct=" + pctUsed);
						}

						// Update filesystem check time
						fsm.LastChecked = new Date();
					}
				}
			}
		}
	}
}
