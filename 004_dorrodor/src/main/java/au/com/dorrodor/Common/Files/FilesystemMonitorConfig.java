package au.com.dorrodor.Common.Files;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The file systems that FilesystemMonitor checks, one Filesystem element each.
 */
@XStreamAlias("FilesystemMonitor")
public class FilesystemMonitorConfig
{
	/**
	 * Each Filesystem element sits directly under FilesystemMonitor with no wrapping list element.
	 */
	@XStreamImplicit(itemFieldName = "Filesystem")
	public List<FilesystemMonitorAlert> Filesystem = new ArrayList<FilesystemMonitorAlert>();
}
