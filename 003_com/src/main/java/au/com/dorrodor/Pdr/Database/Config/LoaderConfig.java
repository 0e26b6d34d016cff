/*
 * Collects loader configuration rows in four public lists, one per kind of row. It offers lookups
 * that say whether a row with the same key is already present. Each lookup walks its list,
 * compares the text keys without regard to case, and stops at the first match. The lookup for
 * report records also copies the active flag from the highest version it finds when no exact
 * version matches.
 */
package au.com.dorrodor.Pdr.Database.Config;

import java.util.ArrayList;
import java.util.List;

public class LoaderConfig
{
	public List<LoaderConfigReportTypeConfig>     itsReportTypes = new ArrayList<LoaderConfigReportTypeConfig>();
	public List<LoaderConfigReportRecords>        itsReportRecords = new ArrayList<LoaderConfigReportRecords>();
	public List<LoaderConfigReportRecordMapping>  itsReportRecordMapping = new ArrayList<LoaderConfigReportRecordMapping>();
	public List<LoaderConfigReportAuditSummary>   itsReportAuditSummary = new ArrayList<LoaderConfigReportAuditSummary>();
	
	/**
	 * Returns true as soon as any report record targets the given destination table, whatever its
	 * case.
	 */
	public boolean containsTable(String theTable)
	{
		boolean result = false;
		
		for (LoaderConfigReportRecords rr : itsReportRecords)
		{
			if (rr.DestinationTable.equalsIgnoreCase(theTable))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Report types are matched on the ReportType name alone.
	 */
	public boolean containsConfig(LoaderConfigReportTypeConfig theRT)
	{
		boolean result = false;
		
		for (LoaderConfigReportTypeConfig c : itsReportTypes)
		{
			if (c.ReportType.equalsIgnoreCase(theRT.ReportType))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Matches on name, subtype and destination table. Returns true only for an exact Version
	 * match. Otherwise it sets the given row's IsActive from the highest-version match: with
	 * stored versions 1 and 3 and a query for version 2, it returns false and takes IsActive from
	 * version 3.
	 */
	public boolean containsConfig(LoaderConfigReportRecords theReportRecords)
	{
		boolean result = false;
		
		LoaderConfigReportRecords maxVerRecord = null;
		
		for (LoaderConfigReportRecords c : itsReportRecords)
		{
			if (c.ReportName.equalsIgnoreCase(theReportRecords.ReportName) &&
				c.ReportSubType.equalsIgnoreCase(theReportRecords.ReportSubType) &&
				c.DestinationTable.equalsIgnoreCase(theReportRecords.DestinationTable))
			{
				if (c.Version == theReportRecords.Version)
				{
					result = true;
					break;
				}

				if (maxVerRecord == null)
				{
					maxVerRecord = c;
				}
				else if (maxVerRecord.Version < c.Version)
				{
					maxVerRecord = c;
				}
				
			}
		}
		
				
		// When nothing shares the key, the given row's IsActive is left unchanged.
		if (!result && maxVerRecord != null)
		{
			theReportRecords.IsActive = maxVerRecord.IsActive;
		}
		
		return result;
	}
	
	/**
	 * A mapping counts as present only when name, subtype, version, destination table and
	 * destination column all match.
	 */
	public boolean containsConfig(LoaderConfigReportRecordMapping theRRM)
	{
		boolean result = false;
		
		for (LoaderConfigReportRecordMapping c : itsReportRecordMapping)
		{
			if (c.ReportName.equalsIgnoreCase(theRRM.ReportName) &&
					c.ReportSubType.equalsIgnoreCase(theRRM.ReportSubType) &&
					c.Version == theRRM.Version &&
					c.DestinationTable.equalsIgnoreCase(theRRM.DestinationTable) &&
					c.DestinationColumn.equalsIgnoreCase(theRRM.DestinationColumn))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * An audit summary counts as present only when report type, name, subtype, version and
	 * destination table all match.
	 */
	public boolean containsConfig(LoaderConfigReportAuditSummary theRAS)
	{
		boolean result = false;
		
		for (LoaderConfigReportAuditSummary c : itsReportAuditSummary)
		{
			if (c.ReportType.equalsIgnoreCase(theRAS.ReportType) &&
					c.ReportName.equalsIgnoreCase(theRAS.ReportName) &&
					c.ReportSubType.equalsIgnoreCase(theRAS.ReportSubType) &&
					c.Version == theRAS.Version &&
					c.DestinationTable.equalsIgnoreCase(theRAS.DestinationTable))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	

}
