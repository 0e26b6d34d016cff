package au.com.dorrodor.Pdr.Common.JSON;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * Class marketJsonReportRecord is used to manage market json reports. An instance
 * of this class identifies a single "report" object in the file.
 * 
 */
@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="properties are exposed via listener interface")
public class marketJsonReportRecord
{
    /** report Id */
	public String Id;

    /** report Version */
	public String Version;
	
    /** list of columns */
	public List<MarketJsonColumn> Columns = new ArrayList<MarketJsonColumn>();
}
