/*
 * Wraps the report type statuses so the report listing is returned as one object that holds the
 * list.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

@SuppressFBWarnings(value="URF_UNREAD_FIELD", justification="Fields are accessed by JSON serialisation")
class ReportSet {

	List<pdrReportTypeConfigStatus>		reports=new ArrayList<pdrReportTypeConfigStatus>();
}
