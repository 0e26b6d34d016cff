/*
 * Describes one column transform: an upper-cased type key, a description, and a class that must
 * implement pdrFieldTxInt. Values come either from XStream under the ColumnTransform element or
 * from a database row via loadProperties, which resolves the class name at once so that a bad name
 * fails when the row is read.
 */
package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.sql.ResultSet;

@XStreamAlias ("ColumnTransform")
public class pdrReportColumnTransform
{
	@XStreamAlias ("ID")
	private volatile String						itsType;
	@XStreamAlias ("Description")
	private volatile String						itsDescription;
	@XStreamAlias ("Class")
	private volatile Class <?extends pdrFieldTxInt>	itsJavaClass;
	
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
	public Class <?extends pdrFieldTxInt> getJavaClass (
		)
	{
		return itsJavaClass;
	}
	/**
	 * @param theJavaClass the pdrJavaClass to set
	 */
	public void setJavaClass (
		Class <?extends pdrFieldTxInt> theJavaClass)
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
		// Upper-casing happens before trimming, so " upper " becomes "UPPER". A null
		// TRANSFORM_TYPE throws NullPointerException here.
		itsType = rset.getString ("TRANSFORM_TYPE").toUpperCase().trim();
		itsDescription = rset.getString ("DESCRIPTION");
		String theClassName = rset.getString ("JAVA_CLASS");
		Class <? extends Object> theClass = Class.forName (theClassName.trim());
		// Class.forName loads the named class. The assignability check rejects any class that does
		// not implement pdrFieldTxInt, so the unchecked cast below only ever receives a matching
		// class.
		if (pdrFieldTxInt.class.isAssignableFrom (theClass))
			{
				itsJavaClass = (Class <? extends pdrFieldTxInt>) theClass;
			}
			else
			{
				throw new Exception ("Invalid column transfrom class [" + theClassName + "]");
			}
	}
}
