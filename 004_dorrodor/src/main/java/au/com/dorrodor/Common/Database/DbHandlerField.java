package au.com.dorrodor.Common.Database;

import java.io.Serializable;

/**
 * One column of a database table as read by a DbHandler's getColumnList: name, database type,
 * JDBC type id, length, scale, 0-based position and whether it is part of the primary key.
 */
public class DbHandlerField implements Serializable
{
	/**
	 * Changing this makes instances serialized with the earlier value unreadable.
	 */
	private static final long serialVersionUID = 20250323131900L;

	private String itsFieldName;
	private String itsFieldType;
	/**
	 * A java.sql.Types constant, e.g. 12 for VARCHAR.
	 */
	private int itsFieldTypeId;
	private int itsDataLength;
	private int itsDataScale;
	/**
	 * 0-based, unlike the 1-based JDBC column index.
	 */
	private int itsColumnNumber;
	/**
	 * False unless setIsPrimaryKey is called after construction; the constructor never sets it.
	 */
	private boolean itsIsPrimaryKey = false;

	public DbHandlerField(String theFieldName, String theFieldType, int theFieldTypeId, int theDataLength, int theDataScale, int theColumnNumber)
	{
		itsFieldName = theFieldName;
		itsFieldType = theFieldType;
		itsFieldTypeId = theFieldTypeId;
		itsDataLength = theDataLength;
		itsDataScale = theDataScale;
		itsColumnNumber = theColumnNumber;
	}

	public String getFieldName()
	{
		return itsFieldName;
	}

	public String getFieldType()
	{
		return itsFieldType;
	}

	public int getFieldTypeId()
	{
		return itsFieldTypeId;
	}

	public int getDataLength()
	{
		return itsDataLength;
	}

	public int getDataScale()
	{
		return itsDataScale;
	}

	public int getColumnNumber()
	{
		return itsColumnNumber;
	}

	public boolean getIsPrimaryKey()
	{
		return itsIsPrimaryKey;
	}

	public void setIsPrimaryKey(boolean theIsPrimaryKey)
	{
		itsIsPrimaryKey = theIsPrimaryKey;
	}
}
