/*
 * Declares what a SQL builder supplies to the loader. It covers an ID and an optional parameter, a
 * merge implementation, and two batch pipelines, insert and update, each made of create-statement,
 * apply-parameters and execute-batch methods. It also gives the database-specific clause for
 * duplicate inserts and hooks for periodic cleanup. Because it extends AutoCloseable, builders can
 * be used in try-with-resources.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/* 
 * Builders select the merge implementation and build the prepared statements
 * used to insert and update records in the destination tables
 */
public interface pdrLoaderSQLBuilderInt extends AutoCloseable
{
  /**
   * pdrLoaderSQLBuilderFactory stores builders under this value upper-cased, and the sql_builder
   * setting is matched against it.
   */
  public String getID();
  
  /**
   * The factory calls this after construction with the sql_builder_param1 setting.
   */
  public void setParam1(String theParam1);

  public pdrLoaderSQLStagingMergeInt getMergeImplementation() throws Exception;

  /* Batch insert operations */
  public void createPreparedStatementInsert(Connection theConn, DbHandler theDbHandler,  pdrLoaderTask theTask, pdrReportRecord theReportRecord, pdrRowFilterInt[] theFilters, List<pdrReportRecordMapping> theColumnMapping) throws Exception;
  /**
   * Takes the values of one source row; theCols gives how they map to destination columns.
   */
  public void applyInsertParameters(Connection theConn, DbHandler theDbHandler, pdrLoaderTask theTask, pdrReportRecord theRecord, List<pdrReportRecordMapping> theCols, String[] theValues) throws ApplicationException, SQLException;
  public int[] executeInsertBatch(Connection theConn) throws ApplicationException, SQLException;
	
	public void createPreparedStatementUpdate(Connection theConn, DbHandler theDbHandler,  pdrLoaderTask theTask, pdrReportRecord theReportRecord, pdrRowFilterInt[] theFilters, List<pdrReportRecordMapping> theSubstitutionCols) throws Exception;
	public void applyUpdateParameters(Connection theConn, DbHandler theDbHandler, pdrLoaderTask theTask, pdrReportRecord theRecord, pdrRowFilterInt[] theFilters, List<pdrReportRecordMapping> theSubstitutionCols, String[] theVariableData) throws ApplicationException, SQLException;
	public int[] executeUpdateBatch(Connection theConn) throws ApplicationException, SQLException;

  /**
   * The standard builder's behaviour here is not part of this interface.
   */
  public void initBatch();

  /* Database specific SQL appended to an insert to handle duplicate keys */
	public String getInsertOnDuplicatePostValues(List<String> thePkColumns);
  /**
   * The MySQL builder returns false.
   */
  public boolean getInsertOnDuplicateUseJDBCRowCount();

	/**
	 * The MySQL builder returns false, since its clause carries no bind placeholders.
	 */
	public boolean getInsertOnDuplicatePostValuesHasParams();
	
  /* Periodic cleanup hooks */
	public boolean doPeriodicCleanup();
  /**
   * Age limit in minutes, paired with the setter below.
   */
  public int getPeriodicCleanupMaxAgeMins();
	public void setPeriodicCleanupMaxAgeMins(int theMaxAgeMins);
  /**
   * Invoked when doPeriodicCleanup returns true; each builder defines what it removes.
   */
  public void runPeriodicCleanup();

}
