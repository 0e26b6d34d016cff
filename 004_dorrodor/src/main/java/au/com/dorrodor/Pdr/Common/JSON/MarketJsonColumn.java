package au.com.dorrodor.Pdr.Common.JSON;

public class MarketJsonColumn
{
	private String Name;
	/**
	 * Stays null until setIsDate is called; the constructor does not set it.
	 */
	private Boolean isDate;
	
	/**
	 * Constructor
	 * 
	 * @param theName		The name of the column
	 * 
	 */
	public MarketJsonColumn(final String theName)
	{
		Name = theName;
	}

	/**
	 * Get function for Name
	 * 
	 * @return Name
	 * 
	 */
	public String getName()
	{
		return Name;
	}
	
	/**
	 * Get function for isDate
	 * 
	 * @return isDate
	 * 
	 */
	public Boolean getIsDate()
	{
		return isDate;
	}
	
	/**
	 * Set function for isDate
	 * 
	 * @param theIsDate		Boolean isDate to set class member
	 * 
	 */
	public void setIsDate(final Boolean theIsDate)
	{
		this.isDate = theIsDate;
	}
}
