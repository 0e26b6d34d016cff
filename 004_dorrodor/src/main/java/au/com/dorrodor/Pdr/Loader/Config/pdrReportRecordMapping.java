/*
 * Binds one source column to a destination column and a pdrFieldTxInt handler that processes its
 * value, with two optional handler parameters. setTransform copies the current source column and
 * both parameters onto the handler, so it must be called after loadProperties or setSourceColumn
 * for the handler to see them; the pdrFieldTxNone set in the constructor receives only the null
 * values present at that point. The CSV column number, database field, handler and validity flag
 * are transient and omitted from XML, so they are not carried through either form and must be set
 * again afterwards.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxNone;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias ("ColumnMapping")
@SuppressFBWarnings (
	value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class pdrReportRecordMapping implements Cloneable, Serializable
{
	private static final long serialVersionUID = 20240321175902L;
	private static Logger		logger = LoggerFactory.getLogger (pdrReportRecordMapping.class);
	@XStreamAlias ("SourceColumn")
	private String								itsSourceColumn;
	@XStreamAlias ("DestinationColumn")
	private String								itsDestinationColumn;
	// A negative value marks the column as absent from the CSV file, and getIsComputed treats such
	// a column as computed.
	@XStreamOmitField
	private transient int						itsCsvFileColumnNo;
	@XStreamAlias ("TransformType")
	private String								itsTransformType = "NONE";
	@XStreamOmitField
	private transient DbHandlerField						itsDbField;
	@XStreamAlias ("TransformParam1")
	private String								itsTransformParam1;
	@XStreamAlias ("TransformParam2")
	private String								itsTransformParam2;
	@XStreamOmitField
	private transient pdrFieldTxInt					itsTransform;
	// False whenever the handler is null; in that case getTransform only logs a warning and still
	// returns the null handler.
	@XStreamOmitField
	private transient boolean					itsTransformValid;

	public pdrReportRecordMapping ()
	{
		setTransform (new pdrFieldTxNone ());
	}

	@Override
	/**
	 * Shallow copy of this mapping
	 */
	public Object clone ()
	{
		// Shallow copy: the clone shares the same handler and database field objects as the
		// original. The catch cannot fire because the class implements Cloneable, but if it did
		// the method would return null.
		pdrReportRecordMapping theMapping = null;
		try
		{
			theMapping = (pdrReportRecordMapping)super.clone();
		}
		catch (CloneNotSupportedException cloneNotSupportedException) {}
		return theMapping;
	}

	public void loadProperties (ResultSet rset) throws SQLException
	{
		itsSourceColumn = rset.getString ("SOURCE_COLUMN");
		itsDestinationColumn = rset.getString ("DESTINATION_COLUMN");
		// Replaces only the type name; the handler already set is kept and is not rebuilt from
		// this value.
		itsTransformType = rset.getString ("TRANSFORM_TYPE");
		itsTransformParam1 = rset.getString ("TRANSFORM_PARAM1");
		itsTransformParam2 = rset.getString ("TRANSFORM_PARAM2");
	}

	/**
	 * @return the source column
	 */
	public String getSourceColumn ()
	{
		return itsSourceColumn;
	}

	/**
	 * @param theSourceColumn the source column to set
	 */
	public void setSourceColumn (String theSourceColumn)
	{
		itsSourceColumn = theSourceColumn;
	}

	public String getDestinationColumn ()
	{
		return itsDestinationColumn;
	}

	public void setDestinationColumn (String theDestColumn)
	{
		itsDestinationColumn = theDestColumn;
	}
	
	/**
	 * @return the csvFileColumnNo
	 */
	public int getCsvFileColumnNo ()
	{
		return itsCsvFileColumnNo;
	}

	/**
	 * @param theColumnNo the csvFileColumnNo to set
	 */
	public void setCsvFileColumnNo (int theColumnNo)
	{
		itsCsvFileColumnNo = theColumnNo;
	}

	/**
	 * @return the dbf
	 */
	public DbHandlerField getDbField ()
	{
		return itsDbField;
	}

	/**
	 * @param theField the dbf to set
	 */
	public void setDbField (DbHandlerField theField)
	{
		itsDbField = theField;
		// The destination column follows the field's name and overrides any value read earlier. A
		// null field throws NullPointerException.
		itsDestinationColumn = theField.getFieldName ();
	}

	/**
	 * @return the transform type
	 */
	public String getTransformType ()
	{
		return itsTransformType;
	}

	/**
	 * get the field transform handler - can give a warning if the handler is not valid
	 * @return the transform
	 * @throws ApplicationException 
	 */
	public pdrFieldTxInt getTransform () throws ApplicationException
	{
		if (!itsTransformValid)
			{
				Util_Logger.warning (logger, "Detected invalid transform handler " + itsTransformType);
			}
		return itsTransform;
	}

	/**
	 * @param theTransform the transform to set
	 */
	public void setTransform (pdrFieldTxInt theTransform)
	{
		itsTransform = theTransform;
		itsTransformValid = theTransform != null;
		if (itsTransform != null)
			{
				itsTransform.setSourceColumn (getSourceColumn ());
				itsTransform.setParam1 (getTransformParam1 ());
				itsTransform.setParam2 (getTransformParam2 ());
			}
	}

	/**
	 * Does this column need to be computed?
	 * @return does it?
	 */
	public boolean getIsComputed ()
	{
		// True if the handler reports itself computed, the CSV column number is negative, or the
		// source column is blank. For example, column -1 with source "AMOUNT" is computed whatever
		// the handler says, while column 3 with source "AMOUNT" depends on the handler alone.
		return itsTransform.isComputed () || itsCsvFileColumnNo < 0 || Util.isBlank (itsSourceColumn);
	}
	
	/**
	 * @return the transformParam1
	 */
	public String getTransformParam1 ()
	{
		return itsTransformParam1;
	}
	
	/**
	 * @return the transformParam2
	 */
	public String getTransformParam2 ()
	{
		return itsTransformParam2;
	}
}
