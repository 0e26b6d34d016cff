/*
 * Names a table and column and holds the greatest timestamp read from it; MaxDate is null if none
 * was read.
 */
package au.com.dorrodor.Pdr.Loader.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="Fields are accessed by JSON serialisation")
class LatestData {

	public String	DataModelTable;
	public String	ColumnName;
	public Date		MaxDate;
}
