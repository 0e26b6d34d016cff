package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.sql.ResultSet;

/**
 * Defines a RowFilter by its logical type and its java class
 */
@XStreamAlias ("RowFilter")
public class pdrReportRowFilter
{
	@XStreamAlias ("ID")
	private volatile String						itsType;
	@XStreamAlias ("Description")
	private volatile String						itsDescription;
	@XStreamAlias ("Class")
	private volatile Class <?extends pdrRowFilterInt>	itsJavaClass;
	
	/**
	 * @return the type
	 */
	public String getType ()
	{
		return itsType;
	}
	/**
	 * @param theType the type to set
	 */
	public void setType (String theType)
	{
		itsType = theType;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription ()
	{
		return itsDescription;
	}
	/**
	 * @param theDescription the description to set
	 */
	public void setDescription (String theDescription)
	{
		itsDescription = theDescription;
	}
	
	/**
	 * @return the pdrJavaClass
	 */
	public Class <?extends pdrRowFilterInt> getJavaClass (
		)
	{
		return itsJavaClass;
	}
	/**
	 * @param theJavaClass the pdrJavaClass to set
	 */
	public void setJavaClass (
		Class <?extends pdrRowFilterInt> theJavaClass)
	{
		itsJavaClass = theJavaClass;
	}
	/**
	 * @param rset
	 * @throws Exception 
	 */
	@SuppressWarnings ("unchecked")
	public void loadProperties (ResultSet rset) throws Exception
	{
		// A null ROW_FILTER_TYPE throws a NullPointerException here.
		itsType = rset.getString ("ROW_FILTER_TYPE").toUpperCase().trim();
		itsDescription = rset.getString ("DESCRIPTION");
		String theClassName = rset.getString ("JAVA_CLASS");
		// Fails with ClassNotFoundException if the class is not on the classpath; a null
		// JAVA_CLASS throws first.
		Class <? extends Object> theClass = Class.forName (theClassName.trim());
		// Checked before the unchecked cast so a class that does not implement pdrRowFilterInt is
		// rejected at load time.
		if (pdrRowFilterInt.class.isAssignableFrom (theClass))
			{
				itsJavaClass = (Class <? extends pdrRowFilterInt>) theClass;
			}
			else
			{
				throw new Exception ("Invalid row filter class [" + theClassName + "]");
			}
	}
}
