package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One report rule: which report and sub-type it applies to, where rows go, which row filters apply
 * and how each column is mapped.
 */
@XStreamAlias ("Report")
@SuppressFBWarnings (
	value = {"EI_EXPOSE_REP"},
	justification = "Configuration is consumed by trusted code")
public class pdrReportRecord implements Cloneable, Serializable
{
	private static final long serialVersionUID = 20250324082547L;
	//Strings that signify flow control
	public static final String NULL_REPORT_SUB_TYPE = "NULL";
	public static final String NEW_TABLE = "<NEW>";
	@XStreamAlias ("ReportType")
	private String			ReportName;
	private String			ReportSubType;
	@XStreamAlias ("ReportVersion")
	private int				Version;
	private String			DestinationSchema;
	private String			DestinationTable;
	private String			TransactionType;
	private int				IsActive;
	//RowFilters - can be multiple specified as separated columns in the database
	private String					RowFilterType;
	private String					RowFilterType2;
	// Transient, so Java deserialisation leaves it null; readResolve puts back an empty list.
	private transient List <pdrReportRecordMapping>	ColumnMappings = new ArrayList <pdrReportRecordMapping> ();
	@XStreamOmitField
	private int				IsNew;
	@XStreamAlias ("Param1")
	private String			RowFilterParam1;
	@XStreamAlias ("Param2")
	private String			RowFilterParam2;
	
	/**
	 * Get the name of the report - the REPORT_TYPE column
	 * @return the ReportName
	 */
	public String getReportName ()
	{
		return ReportName;
	}

	/**
	 * Set the name of the report - the REPORT_TYPE column
	 * @param theReportName the ReportName to set
	 */
	public void setReportName (String theReportName)
	{
		ReportName = theReportName;
	}

	/**
	 * the REPORT_SUB_TYPE row filter.  The string NULL_REPORT_SUB_TYPE
	 * signifies null (see isBlank (String, String))
	 * @return the ReportSubType
	 */
	public String getReportSubType ()
	{
		return ReportSubType;
	}

	/**
	 * the REPORT_SUB_TYPE row filter.  The string NULL_REPORT_SUB_TYPE
	 * signifies null (see isBlank (String, String))
	 * @param theReportSubType the ReportSubType to set
	 */
	public void setReportSubType (String theReportSubType)
	{
		ReportSubType = theReportSubType;
	}

	/**
	 * the version number
	 * @return the Version
	 */
	public int getVersion ()
	{
		return Version;
	}

	/**
	 * the version number
	 * @param theVersion the Version to set
	 */
	public void setVersion (int theVersion)
	{
		Version = theVersion;
	}

	/**
	 * the destination schema of the resulting oracle table
	 * @return the DestinationSchema
	 */
	public String getDestinationSchema ()
	{
		return DestinationSchema;
	}

	/**
	 * the destination schema of the resulting oracle table
	 * @param theDestinationSchema the DestinationSchema to set
	 */
	public void setDestinationSchema (String theDestinationSchema)
	{
		DestinationSchema = theDestinationSchema;
	}

	/**
	 * the destination table of the resulting oracle table
	 * @return the DestinationTable
	 */
	public String getDestinationTable ()
	{
		return DestinationTable;
	}

	/**
	 * the destination table of the resulting oracle table
	 * @param theDestinationTable the DestinationTable to set
	 */
	public void setDestinationTable (String theDestinationTable)
	{
		DestinationTable = theDestinationTable;
	}

	/**
	 * the RowFilter types that are set (blank ones are skipped)
	 * @return the RowFilterClass
	 */
	public List <String> getRowFilterClass ()
	{
		// Returns a new list each call, holding only the filter types that are not blank, in order
		// first then second; it may be empty.
		List <String> theList = new ArrayList<String>();
		if (!Util.isBlank(RowFilterType)) theList.add(RowFilterType);
		if (!Util.isBlank(RowFilterType2)) theList.add(RowFilterType2);
		return theList;
	}

	/**
	 * @param theRowFilterType the RowFilterClassName to set
	 */
	public void setRowFilterType (String theRowFilterType)
	{
		RowFilterType = theRowFilterType;
	}

	/**
	 * @param theRowFilterType the RowFilterClassName to set
	 */
	public void setRowFilterType2 (String theRowFilterType)
	{
		RowFilterType2 = theRowFilterType;
	}
	
	/**
	 * the TransactionType, which then must match with the data file being processed in order
	 * to it to be processed by this rule
	 * @return the TransactionType
	 */
	public String getTransactionType ()
	{
		return TransactionType;
	}

	/**
	 * the TransactionType, which then must match with the data file being processed in order
	 * to it to be processed by this rule
	 * @param theTransactionType the TransactionType to set
	 */
	public void setTransactionType (String theTransactionType)
	{
		TransactionType = theTransactionType;
	}

	/**
	 * the IsActive flag - is the rule active
	 * @return the IsActive
	 */
	public boolean getIsActive ()
	{
		// Stored as an int so the value maps directly to the IS_ACTIVE number column.
		return Util.intToBoolean (IsActive);
	}

	/**
	 * the IsActive flag - is the rule active
	 * @param theIsActive the IsActive to set
	 */
	public void setIsActive (boolean theIsActive)
	{
		IsActive = Util.booleanToInt (theIsActive);
	}
	
	public boolean getIsNew ()
	{
		return Util.intToBoolean (IsNew);
	}

	public void setIsNew (boolean theIsNew)
	{
		IsNew = Util.booleanToInt (theIsNew);
	}
	
	/**
	 * the value of the parameter that will be used in the row filter
	 * @return the RowFilterParameter
	 */
	public String getRowFilterParameter1 ()
	{
		return RowFilterParam1;
	}

	/**
	 * the value of the parameter that will be used in the row filter
	 * @param theParameter the RowFilterParameter to set
	 */
	public void setRowFilterParameter1 (String theParameter)
	{
		RowFilterParam1 = theParameter;
	}
	
	/**
	 * the value of the parameter that will be used in the row filter
	 * @return the RowFilterParameter
	 */
	public String getRowFilterParameter2 ()
	{
		return RowFilterParam2;
	}

	/**
	 * the value of the parameter that will be used in the row filter
	 * @param theParameter the RowFilterParameter to set
	 */
	public void setRowFilterParameter2 (String theParameter)
	{
		RowFilterParam2 = theParameter;
	}

	/**
	 * @return the number of column mappings for this input type
	 */
	public int getNoColumns ()
	{
		// Counts only mappings added or set after loading; loadProperties does not fill this list.
		return ColumnMappings.size ();
	}
	
	/**
	 * @param map the column mapping to add
	 */
	public void addColumn (pdrReportRecordMapping map)
	{
		ColumnMappings.add (map);
	}

	/**
	 * retrieve the pdrReportRecordMapping handler that can be used to treat the *column*
	 * data for the given input line
	 * @param theColumnNo the column number (0 based)
	 * @return the column mapping for this column
	 */
	public pdrReportRecordMapping getColumn (int theColumnNo)
	{
		// Column numbers are 0 based; an index outside the list throws IndexOutOfBoundsException.
		return ColumnMappings.get (theColumnNo);
	}

	/**
	 * @return the ColumnMappings
	 */
	public List <pdrReportRecordMapping> getColumnMapping ()
	{
		// Returns the live list, so changes made by the caller change this record.
		return ColumnMappings;
	}

	/**
	 * @param theColumnMappings the ColumnMappings to set
	 */
	public void setColumnMapping (List <pdrReportRecordMapping> theColumnMappings)
	{
		// Replaces the list as given; passing null makes getNoColumns and addColumn throw.
		ColumnMappings = theColumnMappings;
	}

	/**
	 * @param rset
	 * @throws SQLException 
	 */
	public void loadProperties (ResultSet rset) throws SQLException
	{
		DestinationSchema = rset.getString ("DESTINATION_SCHEMA");
		DestinationTable = rset.getString ("DESTINATION_TABLE");
		TransactionType = rset.getString ("TRANSACTION_TYPE");
		// getInt returns 0 for a SQL NULL, so a null IS_ACTIVE reads as inactive.
		IsActive = rset.getInt ("IS_ACTIVE");
		RowFilterType = rset.getString ("ROW_FILTER_TYPE");
		RowFilterType2 = rset.getString ("ROW_FILTER_TYPE_2");
		ReportName = rset.getString ("REPORT_NAME");
		// A blank or null sub-type becomes NULL_REPORT_SUB_TYPE so later matching can compare
		// strings without null checks.
		ReportSubType = Util.isBlank (rset.getString ("REPORT_SUB_TYPE"), NULL_REPORT_SUB_TYPE);
		Version = rset.getInt ("VERSION");
		IsNew = rset.getInt ("IS_NEW");
		// The ROW_FILTER_PARAM1 and ROW_FILTER_PARAM2 columns may be absent,
		// so they are only read when present in the result set metadata
		ResultSetMetaData metaData = rset.getMetaData ();
		// JDBC column indexes start at 1, hence the loop bounds 1..columns inclusive.
		int columns = metaData.getColumnCount ();
		for (int i=1; i<=columns; i++)
		{
			// Compared ignoring case because drivers may report column names in a different case
			// from the query.
			if (metaData.getColumnName (i).equalsIgnoreCase ("ROW_FILTER_PARAM1"))
			{
				RowFilterParam1 = rset.getString (i);
			}
			else if (metaData.getColumnName (i).equalsIgnoreCase ("ROW_FILTER_PARAM2"))
			{
				RowFilterParam2 = rset.getString (i);
			}
		}
	}
	
	/**
	 * Restores the transient column mapping list after deserialisation
	 */
	private Object readResolve () throws ObjectStreamException
	{
			// Also covers XStream, which builds objects without running field initialisers.
			if (ColumnMappings == null)
			{
				ColumnMappings = new ArrayList <pdrReportRecordMapping> ();
			}
			return this;
	}
}
