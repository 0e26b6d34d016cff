package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Helper class to aggregate related config elements for a report
 * 
 *
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by JSON serialisation")
class reportConfig
{
	public pdrReportTypeConfigStatus Report;
	public List<pdrReportRecordStatus> Records;
	/**
	 * Records starts as an empty list, so it serialises as an empty array rather than null.
	 */
	public reportConfig()
	{
		// Report stays null until a caller sets it.
		Records = new ArrayList<>();
	}
	
}
