/*
 * Body of a configuration update request: report types and report records to save, each list
 * starting empty.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import java.util.ArrayList;
import java.util.List;

class UpdateSet {
	
	public List<pdrReportRecord>				Records		=new ArrayList<pdrReportRecord>();
	public List<pdrReportTypeConfig>		Reports		=new ArrayList<pdrReportTypeConfig>();
}
