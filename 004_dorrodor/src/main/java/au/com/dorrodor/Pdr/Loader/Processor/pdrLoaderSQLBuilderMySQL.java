/*
 * MySQL variant of the standard builder that supplies an ON DUPLICATE KEY UPDATE clause for
 * inserts.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import java.util.List;

public class pdrLoaderSQLBuilderMySQL extends pdrLoaderSQLBuilderStandard
{
	public pdrLoaderSQLBuilderMySQL() {}

  @Override
	public String getID() 
	{ return pdrLoaderSQLBuilderFactory.BUILDER_MYSQL; }

  @Override
	public String getInsertOnDuplicatePostValues(List<String> theColumnList)
  { return "ON DUPLICATE KEY UPDATE " + theColumnList.get(0) + " = " + theColumnList.get(0); }

  @Override
	public boolean getInsertOnDuplicatePostValuesHasParams()
	{ return false; }

  @Override
  public boolean getInsertOnDuplicateUseJDBCRowCount()
  { return false; }

}
