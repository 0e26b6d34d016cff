/*
 * Tracks how full the file systems holding configured directories are, and logs each reading at
 * info, warning or error level against per-path percentage thresholds. loadConfigFromProperties
 * builds the list of paths from properties. configure keeps only the paths that exist and installs
 * the list in the shared singleton. doFreeSpaceCheck is meant to be called repeatedly and reads
 * each path no more often than its interval allows. getStatus() returns a one-off snapshot of
 * every path. Both reading paths go through the private getStatus(fsm), and each entry's
 * LastChecked time lives in the shared configuration between calls.
 */
package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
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

public class FilesystemMonitor
{
	private static Logger logger = LoggerFactory.getLogger(FilesystemMonitor.class);
	private FilesystemMonitor()
	{
	}

	/**
	 * Class initialisation of this holder creates the single instance the first time getInstance
	 * runs, and the JVM runs it only once.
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
	 * Stays null until configure installs a list with at least one existing path; while it is
	 * null, getStatus() returns an empty list and doFreeSpaceCheck does nothing.
	 */
	private FilesystemMonitorConfig Config;

	/**
	 * Rewrites the passed config's Filesystem list to the entries whose path exists. If none
	 * remain, the previous Config, or null, is left in place. For example, if tmp exists and
	 * archive does not, one configuration is logged as loaded and archive gets a warning.
	 */
	public void configure(FilesystemMonitorConfig theConfig)
	{
		if (theConfig != null && theConfig.Filesystem != null)
		{
			List<FilesystemMonitorAlert> configs = new ArrayList<FilesystemMonitorAlert>();
			for (FilesystemMonitorAlert fsm : theConfig.Filesystem)
			{
				File dir = new File(fsm.Path);
				if (dir.exists())
				{
					configs.add(fsm);
				}
				else
				{
					Util_Logger.warning(logger, "Ignoring file system monitoring for invalid path " + fsm.Path);
				}
			}
			theConfig.Filesystem = configs;

			if (theConfig.Filesystem.size() > 0)
			{
				this.Config = theConfig;
				Util_Logger.info(logger, "Loaded " + this.Config.Filesystem.size() + " filesystem monitoring configurations");
			}
		}
	}
	
	/**
	 * Each non-blank id in the comma-separated list yields one entry, whatever its other keys
	 * hold. A threshold or interval is set only when Util.isInteger accepts its text; otherwise
	 * the entry keeps its default.
	 */
	public static FilesystemMonitorConfig loadConfigFromProperties(Properties p) throws ApplicationException
	{
		FilesystemMonitorConfig config = new FilesystemMonitorConfig();

		// Example: filesystem_monitor_configurations=tmp,archive
		// Example: filesystem_monitor_tmp_path=/home/$USER/tmp
		// Example: filesystem_monitor_tmp_check_interval_minutes=5
		// Example: filesystem_monitor_tmp_warning_pct=80
		// Example: filesystem_monitor_tmp_alert_pct=90
		// Example: filesystem_monitor_archive_path=/home/$USER/Projects/MDM/AEMO/MDM.Hub/Archive/Common/MDM.Hub.Samples/MDM/Ingest.Landing/12960
		// Example: filesystem_monitor_archive_check_interval_minutes=60
		// Example: filesystem_monitor_archive_warning_pct=75
		// Example: filesystem_monitor_archive_alert_pct=85

		String filesystem_monitor_configurations = ConfigurationManager.getProperty(p, "filesystem_monitor_configurations", null);
		if (!Util.isBlank(filesystem_monitor_configurations))
		{
			String[] ids = Util.getColumns(filesystem_monitor_configurations, ',');
			if (ids != null)
			{
				for (String id : ids)
				{
					if (!Util.isBlank(id))
					{
						FilesystemMonitorAlert fsm = new FilesystemMonitorAlert();
						fsm.Path = ConfigurationManager.getProperty(p, "filesystem_monitor_" + id + "_path", null);

						String warning_pct = ConfigurationManager.getProperty(p, "filesystem_monitor_" + id + "_warning_pct", null);
						if (Util.isInteger(warning_pct))
						{
							fsm.WarningPct = Integer.valueOf(warning_pct);
						}

						String alert_pct = ConfigurationManager.getProperty(p, "filesystem_monitor_" + id + "_alert_pct", null);
						if (Util.isInteger(alert_pct))
						{
							fsm.AlertPct = Integer.valueOf(alert_pct);
						}

						String check_interval_minutes = ConfigurationManager.getProperty(p, "filesystem_monitor_" + id + "_check_interval_minutes", null);
						if (Util.isInteger(check_interval_minutes))
						{
							fsm.CheckIntervalMinutes = Integer.valueOf(check_interval_minutes);
						}

						config.Filesystem.add(fsm);
					}
				}
			}
		}

		return config;
	}

	/**
	 * Returns null on any failure, after logging a warning, so both callers simply skip that path.
	 * The path is resolved against the root of the default file system, and an absolute path is
	 * used as given.
	 */
	private FilesystemStatus getStatus(FilesystemMonitorAlert fsm)
	{
		FilesystemStatus result = null;
		FileStore store = null;
		
		try
	    { 
			store = Files.getFileStore(Paths.get(new URI("file:///")).resolve(fsm.Path));
		    long totalSpace = store.getTotalSpace();
		    // Used bytes are total minus unallocated, so with 100 GB total and 30 GB unallocated
		    // this records 70 GB. The available figure is the usable space, which can be lower
		    // than the unallocated space.
		    long usableSpace = store.getTotalSpace() - store.getUnallocatedSpace();
		    long freeSpace = store.getUsableSpace(); 
		    
		    result = new FilesystemStatus(fsm.Path, store.name());
		    result.setTotalBytes(totalSpace);
		    result.setUsedBytes(usableSpace);
		    result.setAvailBytes(freeSpace);
			
		}
		catch (Exception e)
		{
			Util_Logger.warning(logger, e, "Unable to check filesystem at " + fsm.Path + ": " + e.getMessage());
		}
		
	    return result;
	}

	public List<FilesystemStatus> getStatus()
	{
		List<FilesystemStatus> status = new ArrayList<FilesystemStatus>();
		
		if (this.Config != null)
		{
			for (FilesystemMonitorAlert fsm : this.Config.Filesystem)
			{
				FilesystemStatus item = getStatus(fsm);
				if (item != null)
				{
					status.add(item);
				}
			}
		}

		return status;
	}

	public void doFreeSpaceCheck()
	{
		if (this.Config != null)
		{
			for (FilesystemMonitorAlert fsm : this.Config.Filesystem)
			{
				boolean checkValue = false;

				// For example, with a 5-minute interval and a last check at 10:00, a call at 10:04
				// is skipped and a call at 10:06 checks the path.
				if (fsm.LastChecked == null)
				{
					checkValue = true; // Check directly the first time
				}
				else
				{
					// Check periodically thereafter
					Date minutesAgo = Util.dateOffset(new Date(), -fsm.CheckIntervalMinutes, Calendar.MINUTE);
					if (fsm.LastChecked.before(minutesAgo))
					{
						checkValue = true;
					}
				}

				if (checkValue)
				{
					FilesystemStatus item = getStatus(fsm);
					if (item != null)
					{
						boolean warningOccured = false;
						// The percent-full value is scaled by 100 before it is compared with the
						// whole-number thresholds. With a warning of 80, an alert of 90 and 0.87
						// full, only the warning fires. At 0.92 the alert wins and is logged as an
						// error instead.
						if (fsm.WarningPct != null && item.getPercentFull() * 100 > fsm.WarningPct)
						{
							warningOccured = true;
						}

						boolean alertOccured = false;
						if (fsm.AlertPct != null && item.getPercentFull() * 100 > fsm.AlertPct)
						{
							alertOccured = true;
						}

						String displayName = item.getDisplayName();
						String used = Util.formatBytes(item.getUsedBytes());
						// Holds the total size, which is printed under the label Total.
						String avail = Util.formatBytes(item.getTotalBytes());
						String pct = String.format("%.1f%s", item.getPercentFull() * 100, "%");
						String warning = String.format("%d%s", fsm.WarningPct, "%");
						String alert = String.format("%d%s", fsm.AlertPct, "%");

						if (alertOccured)
						{
							Util_Logger.errorNoRaise(logger, "Filesystem [" + displayName + "] Used space above " + alert + " threshold: Used=" + used + ", Total=" + avail + ", UsedPct=" + pct);
						}
						else if (warningOccured)
						{
							Util_Logger.warning(logger, "Filesystem [" + displayName + "] Used space above " + warning + " threshold: Used=" + used + ", Total=" + avail + ", UsedPct=" + pct);
						}
						else
						{
							Util_Logger.info(logger, "Filesystem [" + displayName + "] Used=" + used + ", Total=" + avail + ", UsedPct=" + pct);
						}

						// Set only after a successful reading, so a path that failed is tried
						// again on the next call.
						fsm.LastChecked = new Date();
					}
				}
			}
		}
	}
}
