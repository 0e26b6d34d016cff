package au.com.dorrodor.Common.Database;

import java.lang.reflect.Field;

/**
 * One column of a DbTableMapper: the column name, its database definition and the object field
 * it is read from and written to.
 */
public class DbTableMapperColumn
{
	/** Column name (upper case, as the handler's column list keys it) */
	public String ColumnName;

	/** Column definition */
	public DbHandlerField Definition;

	/** Field of the mapped class */
	public Field objectProperty;
}
