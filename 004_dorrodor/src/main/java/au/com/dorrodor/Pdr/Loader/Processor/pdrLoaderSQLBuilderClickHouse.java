/*
 * Standard builder variant whose insert primary-key check is turned on per destination table. The
 * tables are picked by comma-separated wildcard patterns from
 * clickhouse_insert_pk_check_for_tables, which defaults to PDR_*.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;

import java.util.List;

public class pdrLoaderSQLBuilderClickHouse extends pdrLoaderSQLBuilderStandard
{
  private List<String> insertPKExistsTables; 

  public pdrLoaderSQLBuilderClickHouse() {
		// The patterns are read once, when the builder is constructed.
		insertPKExistsTables = Util.getList(ConfigurationManager.getInstance().getProperty("clickhouse_insert_pk_check_for_tables", "PDR_*"), ',');
  }

  @Override
	public String getID() 
	{ return pdrLoaderSQLBuilderFactory.BUILDER_CLICKHOUSE; }

  @Override
	public boolean getInsertPkExistsCheck(String theDestinationTable) 
  { 
    boolean aPKExistsCheck = false;

    // True if any pattern matches; once one matches, the || skips calling wildCardMatch for the
    // remaining patterns.
    for(String aPattern : insertPKExistsTables) 
      aPKExistsCheck = aPKExistsCheck || Util.wildCardMatch(aPattern, theDestinationTable);

    return aPKExistsCheck;
  }
}
