/*
 * Wraps the report record statuses returned by the record listing.
 */
package au.com.dorrodor.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class RecordSet {
	
	List<pdrReportRecordStatus>			records=new ArrayList<pdrReportRecordStatus>();
	
}
