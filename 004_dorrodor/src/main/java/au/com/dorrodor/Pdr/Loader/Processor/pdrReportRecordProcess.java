package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterConfigUpdate;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterDatainterchangeAckProcess;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterManifestProcess;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterResponseProcess;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterSubscription;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxComputedReportId;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manages processing of records for a report - any report, including tables
 **/
public final class pdrReportRecordProcess implements AutoCloseable
{
  /** logger */
  private static Logger logger                                    =
                                                         LoggerFactory
                                                             .getLogger(pdrReportRecordProcess.class);

  /** our PDR_REPORT_ID */
  private static final String     PDR_REPORT_ID                   = "PDR_REPORT_ID";

  /** guards inserts into the audit summary table */
  private static final Object     LOCK                            = new Object();

  /** transaction type */
  private String                  itsTransactionType;

  /** column mapping */
  private List<pdrReportRecordMapping> itsRecordMappings;
  /** Filters */
  private pdrRowFilterInt[]       itsRowFilter;
  
  /** report */
  private pdrReportRecord         itsReportRecord;

  /** sql builder */
  private pdrLoaderSQLBuilderInt  itsSQLBuilder;
  
  /** start processing time */
  private Date                    itsReportProcessStartTime;
  /** end processing time */
  private Date                    itsReportProcessEndTime;
  /** loaded records */ 
  private int                     itsLoadedRecords;
  /** has deleted all records? */ 
  private boolean                 itsHasProcessedDelete;

  /**
   * Constructor
   * 
   * @param theReportRecord
   *          the report meta data
   * @param theTransactionTypeOverride
   *          override for transaction type
   * @throws ApplicationException
   *           if exception occurs
   */
  @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
  public pdrReportRecordProcess(final pdrReportRecord theReportRecord,
                                final String theTransactionTypeOverride) throws ApplicationException
  {
    try
    {
      itsReportRecord = theReportRecord;
      itsRecordMappings = new ArrayList<pdrReportRecordMapping>();
      itsReportProcessStartTime = TimeManager.getCurrDate();
      

      // Row filters are chosen here. The PDR_REPORT and RESPONSE report names use hard-coded
      // filters and ignore the filter classes in the metadata. All other reports take their
      // filters from the metadata. For some sub-types, such as a PDR_REPORT other than MANIFEST or
      // TABLE, itsRowFilter is left null.
      final List rowFilterClass = theReportRecord.getRowFilterClass();
      // Hard-coded initialisation of filter for certain report types
      if (itsReportRecord.getReportName().equalsIgnoreCase("PDR_REPORT"))
      {
        if ( itsReportRecord.getReportSubType().equalsIgnoreCase("MANIFEST"))
        {
          itsRowFilter = new pdrRowFilterInt[1];
          itsRowFilter[0] = new pdrRowFilterManifestProcess();
        }
        else
        if ( itsReportRecord.getReportSubType().equalsIgnoreCase("TABLE"))
        {
          itsRowFilter = new pdrRowFilterInt[1];
          itsRowFilter[0] = new pdrRowFilterConfigUpdate();
        }
      }
      else
      if (itsReportRecord.getReportName().equalsIgnoreCase("RESPONSE"))
      {
        if ( itsReportRecord.getReportSubType().equalsIgnoreCase("DATA_INTERCHANGE_ACK"))
        {
          itsRowFilter = new pdrRowFilterInt[1];
          itsRowFilter[0] = new pdrRowFilterDatainterchangeAckProcess();
        }
        else
        if ( itsReportRecord.getReportSubType().equalsIgnoreCase("SUBSCRIPTION"))
        {
          itsRowFilter = new pdrRowFilterInt[2];
          itsRowFilter[0] = new pdrRowFilterResponseProcess();
          itsRowFilter[1] = new pdrRowFilterSubscription();
        }
        else
        {
          itsRowFilter = new pdrRowFilterInt[1];
          itsRowFilter[0] = new pdrRowFilterResponseProcess();
        }
      }
      else
      {
        // standard initialisation of filter as per meta-data
        if (rowFilterClass.size() > 0)
        {
          final pdrConfigManager instance = pdrConfigManager.getInstance();
          itsRowFilter = new pdrRowFilterInt[rowFilterClass.size()];
          for (int i = 0; i < rowFilterClass.size(); i++)
          {
            final String s = (String) rowFilterClass.get(i);
            itsRowFilter[i] = instance.getRowFilter(s);
            // Filter parameters from the report metadata are passed only to the first filter;
            // later filters get none.
            if (i == 0)
            {
              itsRowFilter[i].setParam1(theReportRecord.getRowFilterParameter1());
              itsRowFilter[i].setParam2(theReportRecord.getRowFilterParameter2());
            }            
          }
        }
      }

      // A blank override falls back to the report's own transaction type, and noNull then turns a
      // missing value into "". With "", processData does nothing and setupForProcessing prepares
      // no statements.
      itsTransactionType = Util.noNull(Util.isBlank(theTransactionTypeOverride,
                                                    theReportRecord.getTransactionType()));

      itsSQLBuilder = pdrLoaderSQLBuilderFactory.getInstance().getHandler();
    }
    catch (final Exception e)
    {
      Util_Logger.error(logger, e, "Error in report record process constructor: " + e.getMessage());
    }
  }

  /**
   * Check metadata vs files and connect to database to prepare for processing
   * 
   * @param theConnection
   *          the database connection
   * @param theDbHandler
   *          the database handler
   * @param theCsvFileColumns
   *          the file columns names
   * @param theFileGenerateTime
   *          time file was generated
   * @param theTask
   *          the task allocated to process the file
   *          
   * @return true if at least one column remains mapped for processing
   * @throws Exception
   *           if preparation fails
   */
  public boolean setupForProcessing(final Connection theConnection,
                                    final DbHandler theDbHandler,
                                    final String[] theCsvFileColumns,
                                    final Date theFileGenerateTime,
                                    final pdrLoaderTask theTask)
                                                                throws Exception
  {
    Util_Logger.debug(logger, "Setting up processing to load data to table [" + itsReportRecord.getDestinationTable() +"]");

    boolean          valid = false;

    // Reset counter for number of inserted records
    itsLoadedRecords = 0;
    // Reset flag to ensure we detect whether inserts needs to be preceded by delete
    itsHasProcessedDelete = false;
    
    // transfer column mapping from report to process
    for (int i = 0; i < itsReportRecord.getNoColumns(); i++)
    {
      // The mapping is cloned so the transform and CSV column number set below stay with this
      // process and do not change the shared report metadata.
      final pdrReportRecordMapping theMapping = (pdrReportRecordMapping) itsReportRecord.getColumn(i).clone();

      // for efficiency, register transform of the column
      theMapping.setTransform(pdrConfigManager.getInstance().getColumnTransform(theMapping.getTransformType()));
      
      // resolve column number to list numbers stored
      theMapping.setCsvFileColumnNo(-1);
      // Matching ignores case, and no break is taken, so if a header name appears twice the last
      // matching position wins.
      for (int fileIdx = 0; fileIdx < theCsvFileColumns.length; fileIdx++)
      {
        if (theMapping.getSourceColumn() != null &&
            theMapping.getSourceColumn().equalsIgnoreCase(theCsvFileColumns[fileIdx]))
        {
          theMapping.setCsvFileColumnNo(fileIdx);
        }
      }

      // extra columns
      if (theMapping.getTransform().isComputed())
      {
        itsRecordMappings.add(theMapping);
        Util_Logger.debug(logger, "Adding computed destination column "+theMapping.getDestinationColumn());
      }
      else
      if (Util.isBlank(theMapping.getSourceColumn()) || theMapping.getCsvFileColumnNo() >= 0)
      {
        itsRecordMappings.add(theMapping);

        if (Util.isBlank(theMapping.getSourceColumn()))
        {
          Util_Logger.debug(logger, "Adding computed destination column "+theMapping.getDestinationColumn());        
        }
        else
        {
          Util_Logger.debug(logger, "Adding column "+theMapping.getSourceColumn() + " aliased to " + theMapping.getDestinationColumn());        
        }
      }
      else
      {
        Util_Logger.warning(logger, "Additional column mapping found for source column " + theMapping.getSourceColumn() + " in report " + itsReportRecord.getReportName() + ", sub-type " + itsReportRecord.getReportSubType() + " version " + itsReportRecord.getVersion());
      }
    }
    
    // add implicit column mapping and a computed PDR_REPORT_ID if the file has none
    boolean noReportID = true;
    for (int fileIdx = 0; fileIdx < theCsvFileColumns.length; fileIdx++)
    {
      boolean isSourceMapped = false;
      for (int mappingIdx=0; mappingIdx < getNoColumns(); mappingIdx++)
      {
        // A file column that no destination column already uses gets an identity mapping, so
        // unlisted columns are loaded under their own names. The check is against destination
        // names, not source names.
        if (getColumn(mappingIdx).getDestinationColumn().equalsIgnoreCase(theCsvFileColumns[fileIdx]))
        {
          isSourceMapped = true;
        }
      }

      if (!isSourceMapped)
      {
        pdrReportRecordMapping theMapping = new pdrReportRecordMapping();
        theMapping.setSourceColumn(theCsvFileColumns[fileIdx]);        
        theMapping.setDestinationColumn(theCsvFileColumns[fileIdx]);
        theMapping.setCsvFileColumnNo(fileIdx);
        itsRecordMappings.add(theMapping);
        Util_Logger.debug(logger, "Adding implicit mapping column "+theMapping.getSourceColumn() + " aliased to " + theMapping.getDestinationColumn());
      }
      
      if (theCsvFileColumns[fileIdx].equalsIgnoreCase(PDR_REPORT_ID))
      {
        noReportID = false;
      }
    }
    // When the file has no PDR_REPORT_ID header, a computed column supplies one. If the table
    // lacks that column it is pruned later without a discarded-column report.
    if (noReportID)
    {
      pdrReportRecordMapping reportRecColumn = new pdrReportRecordMapping();
      reportRecColumn.setDestinationColumn(PDR_REPORT_ID);
      reportRecColumn.setTransform(new pdrFieldTxComputedReportId());
      itsRecordMappings.add(reportRecColumn);
    }


    if (processToDatabase())
    {
      // add database column links for deliver to database and prune list of non-existant columns
      final Map columnList = DbHandlerMetadataManager.getInstance().getMetadata(theConnection,theDbHandler,itsReportRecord.getDestinationSchema(),itsReportRecord.getDestinationTable()).getColumnList();

      if (columnList.size() > 0)
      {
        // list will be trimmed, this is a copy of the actual table column list
        Map<String,DbHandlerField> tableColumns = new HashMap<String,DbHandlerField>();
        tableColumns.putAll(columnList);
  
        // iterate (backwards) to remove any non-existant columns
        for (int colIdx=getNoColumns()-1; colIdx >= 0 ; colIdx--)
        {
          final pdrReportRecordMapping mapping = getColumn(colIdx);
        
          // register the destination columns, and database type (for inserts)
          final DbHandlerField column = (DbHandlerField) columnList.get(mapping.getDestinationColumn().toUpperCase());
          if (column != null)
          {
            mapping.setDbField(column);
            Util_Logger.debug(logger, "Found database column for " + mapping.getDestinationColumn() );
            tableColumns.remove(column.getFieldName().toUpperCase());  
          }
          else
          {
            // remove column from report as it does not exist in the table
            removeColumn(colIdx);
            if (mapping.getDestinationColumn() != null &&
                !mapping.getDestinationColumn().equalsIgnoreCase(PDR_REPORT_ID))
            {
              Util_Logger.debug(logger, "Ignoring superfluous column data for " + mapping.getDestinationColumn());
              pdrLoaderThreadManager.getInstance().reportSourceDiscardedColumn(theTask.getFilename(), itsReportRecord, mapping.getDestinationColumn());
            }
          }
        }
  
        if (getNoColumns() > 0)
        {
          // valid if we have at least some columns
          valid = true;
        }
        
        // Report any columns missing from the source file 
        for (final String columnName: tableColumns.keySet())
        {
          pdrLoaderThreadManager.getInstance().reportSourceMissingColumn(theTask.getFilename(), itsReportRecord, columnName);
        }
      }
      else
      {
        Util_Logger.error(logger, "Can not insert to non-existant table: "+itsReportRecord.getDestinationSchema()+"."+itsReportRecord.getDestinationTable());
      }
    }
    else
    {
      if (getNoColumns() > 0)
      {
        // valid if we have at least some columns
        valid = true;
      }
    }

    // register the file columns names with filters, if in use
    if (valid)
    {
      if (itsRowFilter != null)
      {
        // This passes null rather than an empty array when every mapping is computed.
        String[] theDatabaseColumns = null;

        if (getNoColumns() > 0)
        {
          // convert column list to string array
          final List list = new ArrayList();
          for (int c = 0; c < getNoColumns(); c++)
          {
            final pdrReportRecordMapping theMapping = getColumn(c);
            // Computed columns have no source data, so they are left out of the column names
            // handed to filters and out of the dump rows below.
            if (!theMapping.getIsComputed())
            {
              list.add(theMapping.getSourceColumn());
            }
          }
          if (list.size() > 0)
          {
            theDatabaseColumns = (String[]) list.toArray(new String[list.size()]);
          }
        }
        
        for (int i=0; i < itsRowFilter.length; i++)
        {
          itsRowFilter[i].registerReportRecord(theConnection, itsReportRecord);
          itsRowFilter[i].registerColumns(theConnection, theCsvFileColumns, theDatabaseColumns);
        }
      }

      // register columns being processed with transforms, if metadata is valid
      for (int c = 0; c < getNoColumns(); c++)
      {
        final pdrReportRecordMapping theMapping = getColumn(c);
        theMapping.getTransform().registerColumns(theConnection, itsRecordMappings, theCsvFileColumns, theTask);
      }
      
      // used SQL builder to prepare statements if requested
      if (itsTransactionType.indexOf("INSERT") >= 0)
      {
        itsSQLBuilder.createPreparedStatementInsert(theConnection, theDbHandler,theTask, itsReportRecord, itsRowFilter, itsRecordMappings);
      }
      if (itsTransactionType.indexOf("UPDATE") >= 0)
      {
        itsSQLBuilder.createPreparedStatementUpdate(theConnection,theDbHandler,theTask, itsReportRecord, itsRowFilter, itsRecordMappings);
      }
    }
    
    return valid;
  }

  /**
   * @return - true if the report is to be processed to the database
   */
  protected boolean processToDatabase()
  {
    // A destination table written as the literal "NULL" in any case means parse-only: rows pass
    // through filters but nothing is written to the database.
    return !itsReportRecord.getDestinationTable().equalsIgnoreCase("NULL");
  }
  
  /**
   * Return a list of the date fields and expected pattern
   * @return map of column numbers and format strings of date columns in report
   */
  protected Map<Integer,String> getDateFields()
  {
    Map<Integer,String> theFields=new HashMap<Integer,String>();

    if (itsRecordMappings != null)
    {
      DbHandler itsDbHandler = DbManager.getDbHandler();
      for (pdrReportRecordMapping record: itsRecordMappings)
      {
        String format = itsDbHandler.getDateFieldFormat(record.getDbField());
        if (!Util.isBlank(format))
        {
          // Entries are keyed by CSV column number. Computed mappings carry -1 and can share that
          // key, so with several of them only the last format is kept.
          theFields.put(record.getCsvFileColumnNo(), format);
        }
      }
    }

    return theFields;
  }

  /**
   * Dumps records containing a failed batch to an error log for inspection
   */
  private String dumpBatchData(Connection theConnection,
                                DbHandler theDbHandler,
                                String[][] thePdrData,
                                int theNoRows,
                                pdrLoaderTask theTask)
  {
    String         errorLog = "";
    FileWriter     writer = null;
    
    try
    {
      // create error dump file
      final String dateFormat = "yyyyMMdd_HHmmssSSS";
      final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
      final Date date = Calendar.getInstance().getTime();
      final String formattedDate = simpleDateFormat.format(date);
      
      final String dir = pdrLoaderDataIOManager.getInstance().getProvider().getTempDir();

      // The timestamp goes down to milliseconds, so each failed batch normally gets its own dump
      // file. The file is opened in append mode in any case.
      final File errorLogCsv = new File(dir, "data_error_" + formattedDate+ "_"+getDestinationTable().toLowerCase()+".csv");
      if (!errorLogCsv.exists())
      {
        if (errorLogCsv.createNewFile())
        {
          // file created OK
          Util_Logger.debug(logger,  "Created data dump file " + errorLogCsv.getName());
        }
      }
      errorLog = errorLogCsv.getName();
      
      // append data rows to dump file, showing mapped field and database info
      writer = new FileWriter(errorLogCsv.getAbsolutePath(), true);
      writer.write("DESTINATION_COLUMN");
      for (int col=0; col < getNoColumns(); col++)
      {
        final pdrReportRecordMapping mapping = getColumn(col);
        if (!mapping.getIsComputed())
        {
          writer.write(",");
          writer.write(mapping.getDestinationColumn());
        }
      }
      writer.write("\r\n");


      writer.write("DATABASE_FIELD_TYPE");
      for (int col=0; col < getNoColumns(); col++)
      {
        final pdrReportRecordMapping mapping = getColumn(col);
        if (!mapping.getIsComputed())
        {
          writer.write(",");
          // This assumes every mapping that is not computed has a database field attached, which
          // setupForProcessing ensures only when writing to a database.
          writer.write(mapping.getDbField().getFieldType());
        }
      }
      writer.write("\r\n");
      
      writer.write("DATABASE_FIELD_LENGTH");
      for (int col=0; col < getNoColumns(); col++)
      {
        final pdrReportRecordMapping mapping = getColumn(col);
        if (!mapping.getIsComputed())
        {
          writer.write(",");
          writer.write(""+mapping.getDbField().getDataLength());
        }
      }
      writer.write("\r\n");

      for (int rowNo = 0; rowNo < theNoRows; rowNo++)
      {
        writer.write("DATA");
        for (int col=0; col < getNoColumns(); col++)
        {
          final pdrReportRecordMapping mapping = getColumn(col);
          if (!mapping.getIsComputed())
          {
            writer.write(",");
            final String colData = Util.noNull(getColumnData(mapping, thePdrData[rowNo], theConnection, theDbHandler, theTask));
            writer.write(colData);
          }
        }
        writer.write("\r\n");
      }
      
      writer.flush();
      writer.close();

      // The dump is delivered only after the writer is closed, so the provider receives the
      // complete file.
      pdrLoaderDataIOManager.getInstance().getProvider().deliverBatchDataDump(errorLogCsv, errorLog);
    }
    catch (final Exception e1)
    {
      try
      {
        Util_Logger.error(logger, e1, "Error dumping data for failed batch to file: "+e1.getMessage());
      }
      catch (Exception ee)
      {
      }
      // These cleanup calls run after a failure, and writer may still be null at this point. The
      // empty catches absorb that, and the file name is still returned for the error log.
      try
      {
        writer.flush();
      }
      catch (Exception ee)
      {
      }
      try
      {
        writer.close();
      }
      catch (Exception ee)
      {
      }
    }
    
    return errorLog;
  }

  /**
   * Process a row of data by running through any filter
   * 
   * @param theConnection
   *          the connection
   * @param theDbHandler
   *          db handler
   * @param thePdrData
   *          the row data
   * @param theTask
   *          the task to process the data
   * @param finalRow
   *          is this the final row in the block
   *          
   * @return true if row is to be processed
   * @throws ApplicationException
   *           if error occurs within filter
   */
  private boolean processRow(final Connection theConnection,
                             final DbHandler theDbHandler,
                             final String[] thePdrData,
                             final pdrLoaderTask theTask,
                             final boolean finalRow) throws ApplicationException
  {
    boolean valid = true;

    if (itsRowFilter != null)
    {
      for (int i = 0; i < itsRowFilter.length; i++)
      {
        // later filters are skipped once a row is rejected
        valid = valid && itsRowFilter[i].getRowValid(thePdrData, theConnection, theDbHandler, theTask, finalRow);
      }
    }

    return valid;
  }

  /**
   * Run filter preliminaries
   * 
   * @param theConnection
   *          the connection
   * @throws Exception
   *           if exception thrown by filter
   */
  protected void preIncrementalCommit(final Connection theConnection) throws Exception
  {
    if (itsRowFilter != null)
    {
      for (int i = 0; i < itsRowFilter.length; i++)
      {
        itsRowFilter[i].preIncrementalCommit(theConnection);
      }
    }
  }

  /**
   * Process data
   * 
   * @param theConnection
   *          the connection
   * @param theDbHandler
   *          the handler
   * @param theNoRows
   *          the number of rows
   * @param thePdrData
   *          the data itself
   * @param theUpdateCount
   *          update count
   * @param theTask
   *          the task to process the data
   * @param finaliseBatch
   *          is the block final
   * @return count of inserts processed
   * @throws ApplicationException
   *           if exception occurs
   */
  private int[] processDataInsert(final Connection theConnection,
                                  final DbHandler theDbHandler,
                                  final int theNoRows,
                                  final String[][] thePdrData,
                                  final int[] theUpdateCount,
                                  final pdrLoaderTask theTask,
                                  final boolean finaliseBatch) throws ApplicationException
  {
    final int[] insertCount = new int[theNoRows];

    try
    {
      // load data only if we have not updated
      int row_batch=0;
      for (int rowNo = 0; rowNo < theNoRows; rowNo++)
      {
        insertCount[rowNo] = -1;
        // Only the last row of the final block is marked as final, so filters can flush
        // accumulated state exactly once per load.
        final boolean final_row_of_batch = finaliseBatch && rowNo == theNoRows - 1;
        if (processRow(theConnection, theDbHandler, thePdrData[rowNo], theTask, final_row_of_batch))
        {
          // rows that have update counts of 0 or -2 should be inserted
          if (theUpdateCount[rowNo] == 0 || theUpdateCount[rowNo] == -2)
          {
        	itsSQLBuilder.applyInsertParameters(theConnection, theDbHandler,theTask, itsReportRecord, itsRecordMappings, thePdrData[rowNo]);
            // insertCount holds the row's position within the JDBC batch, not a row count. For
            // example, if rows 0 and 2 pass and row 1 is filtered out, the values are {0, -1, 1};
            // the second loop turns them into real counts.
            insertCount[rowNo] = row_batch++;
          }
        }
      }

    	
      // execute batch (if there is data to process)
      int[] rowUpdateCounts = itsSQLBuilder.executeInsertBatch(theConnection);

      // map each row's batch position to its row count
      for (int rowNo = 0; rowNo < theNoRows; rowNo++)
      {
        // Rows are counted only when the builder says its JDBC row counts can be trusted for
        // duplicate handling. Otherwise every row reports 0, which leaves any later UPDATE step
        // free to retry it.
        if (insertCount[rowNo] >= 0 && itsSQLBuilder.getInsertOnDuplicateUseJDBCRowCount())
        {
          insertCount[rowNo] = rowUpdateCounts[insertCount[rowNo]];
          // Negative driver codes such as -2 (SUCCESS_NO_INFO) or -3 (EXECUTE_FAILED) are clamped
          // to 0, so they never lower the loaded total.
          itsLoadedRecords += Math.max(0, insertCount[rowNo]);
        }
        else
        {
          insertCount[rowNo] = 0;
        }
      }
    }
    catch (final SQLException e2)
    {
      // Check the exception to see whether it was a primary key violation
      if (theDbHandler.isPrimaryKeyViolation(e2))
      {
        Util_Logger.info(logger, "Warning detected primary key violation processing data insert to " + itsReportRecord.getDestinationTable()+", bumping transaction");
        theTask.setPKViolationDetected(true);
        theTask.setIsPriorityBumping(true);
      }
      else
      {
        // exception not primary key violation
        final String errorFile = dumpBatchData(theConnection,theDbHandler,thePdrData, theNoRows, theTask);
        Util_Logger.error(logger, e2, "Error processing data insert to " + itsReportRecord.getDestinationTable()+", see data log "+errorFile+", error: "+e2.getMessage());
      }
    }
    
    return insertCount;
  }

  /**
   * Process data
   * 
   * @param theConnection
   *          the connection
   * @param theDbHandler
   *          the handler
   * @param theNoRows
   *          the number of rows
   * @param thePdrData
   *          the data itself
   * @param theInsertCount
   *          count of insert items
   * @param theTask
   *          the task to process the data
   * @param finaliseBatch
   *          is the block final
   * @return update counts
   * @throws ApplicationException
   *           if exception occurs
   */
  private int[] processDataUpdate(final Connection theConnection,
                                  final DbHandler theDbHandler,
                                  final int theNoRows,
                                  final String[][] thePdrData,
                                  final int[] theInsertCount,
                                  final pdrLoaderTask theTask,
                                  final boolean finaliseBatch) throws ApplicationException
  {
    final int[] updateCount = new int[theNoRows];

    try
    {
      // add qualifying rows to the update batch
      int row_batch=0;
      for (int rowNo = 0; rowNo < theNoRows; rowNo++)
      {
        updateCount[rowNo] = -1;
        final boolean final_row_of_batch = finaliseBatch && rowNo == theNoRows - 1;
        if (processRow(theConnection, theDbHandler, thePdrData[rowNo], theTask, final_row_of_batch))
        {
          // rows that have insert counts of 0 or -2 needs to be updated
          if (theInsertCount[rowNo] == 0 || theInsertCount[rowNo] == -2)
          {
            itsSQLBuilder.applyUpdateParameters(theConnection, theDbHandler,theTask, itsReportRecord, itsRowFilter, itsRecordMappings, thePdrData[rowNo]);
            updateCount[rowNo] = row_batch++;
          }
        }
      }

      // execute batch (if there is data to process)
      int[] rowUpdateCounts = itsSQLBuilder.executeUpdateBatch(theConnection);

      // map each row's batch position to its row count
      for (int rowNo = 0; rowNo < theNoRows; rowNo++)
      {
        if (updateCount[rowNo] >= 0)
        {
          updateCount[rowNo] = rowUpdateCounts[updateCount[rowNo]];
          itsLoadedRecords += Math.max(0, updateCount[rowNo]);
        }
        else
        {
          updateCount[rowNo] = 0;
        }          
      }
    }
    catch (final SQLException e2)
    {
      final String errorFile = dumpBatchData(theConnection,theDbHandler,thePdrData, theNoRows, theTask);
      Util_Logger.error(logger, e2, "Error processing data update to " + itsReportRecord.getDestinationTable()+", see data log "+errorFile+", error: "+e2.getMessage());
    }
    
    return updateCount;
  }

  /**
   * Process data parse only
   * 
   * @param theConnection
   *          the connection
   * @param theDbHandler
   *          the handler
   * @param theNoRows
   *          the number of rows
   * @param thePdrData
   *          the data itself
   * @param theTask
   *          the task to process the data
   * @throws ApplicationException
   *           if exception occurs
   */
  private void processDataParse(final Connection theConnection,
                                final DbHandler theDbHandler,
                                final int theNoRows,
                                final String[][] thePdrData,
                                final pdrLoaderTask theTask) throws ApplicationException
  {
    try
    {
      for (int rowNo = 0; rowNo < theNoRows; rowNo++)
      {
        // In parse-only mode, rows are run through the filters purely for their side effects. The
        // final-row flag here ignores finaliseBatch, so the last row of every block is marked as
        // final.
        if (processRow(theConnection, theDbHandler, thePdrData[rowNo], theTask, rowNo == theNoRows - 1))
        {            
        }
      }
    }
    catch (final Exception e2)
    {
      Util_Logger.error(logger, e2, "Error processing data update to " + itsReportRecord.getDestinationTable()+": "+e2.getMessage());
    }
  }

  /**
   * Process data delete
   * 
   * @param theConnection
   *          the connection
   * @param theDbHandler
   *          db handler
   * @throws ApplicationException
   *           if exception occurs
   */
  private void processDataDelete(final Connection theConnection,
                                 final DbHandler theDbHandler) throws ApplicationException
  {
    Statement statement = null;

    final String tableReference = theDbHandler.getTableReference(itsReportRecord.getDestinationSchema(),
                                                                 itsReportRecord.getDestinationTable());
    try
    {
      // This deletes every row in the table with no WHERE clause. It is meant only for
      // full-replace reports whose type includes DELETE.
      final String sql_delete = "delete from " + tableReference;
      statement = theConnection.createStatement();
      // The statement is closed here and again in the finally block. Closing an already-closed
      // JDBC Statement has no effect.
      int itsRecordsProcessed = statement.executeUpdate(sql_delete);
      statement.close();
      Util_Logger.info(logger, "Deleted " + itsRecordsProcessed + " rows from " + tableReference);
    }
    catch (final Exception e2)
    {
      Util_Logger.error(logger, e2, "Error deleting data from " + tableReference+": " + e2.getMessage());
    }
    finally
    {
      if (statement != null)
      {
        try
        {
          statement.close();
        }
        catch (final Exception e)
        {
        }
      }
    }
  }

  /**
   * Process data for the report
   * 
   * @param theConnection
   *          the connection
   * @param theDbHandler
   *          the handler
   * @param theNoRows
   *          the number of rows
   * @param thePdrData
   *          the data itself
   * @param theTask
   *          the task to process the data
   * @param finaliseBatch
   *          is the block final
   * @throws ApplicationException
   *           if exception occurs
   */
  public void processData(final Connection theConnection,
                          final DbHandler theDbHandler,
                          final int theNoRows,
                          final String[][] thePdrData,
                          final pdrLoaderTask theTask,
                          final boolean finaliseBatch) throws ApplicationException
  {
    if (theNoRows > 0)
    {
      // keep record of update/insert counts for 'upserts'
      int[] theUpdateCount = new int[theNoRows];
      int[] theInsertCount = new int[theNoRows];
     
      // check for insert or update, and delete
      if (!Util.isBlank(itsTransactionType))
      {
        // The transaction type is split on hyphens and the steps run in the order written.
        // "UPDATE-INSERT" therefore updates first and inserts only the rows that matched nothing.
        // Each step receives the counts of the step before it. A primary key violation ends the
        // steps, so the loader thread rolls back and retries the file.
        final String[] transactionType = itsTransactionType.split("-");
        for (int i = 0; i < transactionType.length && !theTask.isPKViolationDetected(); i++)
        {
          if (!Util.isBlank(transactionType[i]))
          {
            switch (transactionType[i])
            {
              case "INSERT":
                if (processToDatabase())
                {
                  theInsertCount = processDataInsert(theConnection, theDbHandler, theNoRows, thePdrData, theUpdateCount, theTask, finaliseBatch);
                }
                break;
              case "UPDATE":
                if (processToDatabase())
                {
                  theUpdateCount = processDataUpdate(theConnection, theDbHandler, theNoRows, thePdrData, theInsertCount, theTask, finaliseBatch);
                }
                break;
              case "DELETE":
                if (processToDatabase())
                {
                  // The whole table is deleted only once per setupForProcessing cycle, not once
                  // per block. The flag is reset in setupForProcessing, so later blocks of the
                  // same file append to the table instead of wiping it.
                  if (!itsHasProcessedDelete)
                  {
                    processDataDelete(theConnection, theDbHandler);
                    itsHasProcessedDelete = true;
                  }
                }
                break;
              case "PARSE":
                processDataParse(theConnection, theDbHandler, theNoRows, thePdrData, theTask);
                break;
              default:
                Util_Logger.error(logger, "Error processing data update to " + itsReportRecord.getDestinationTable() + ", unknown transaction type "+transactionType[i]+" detected");
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Get the table the report populates
   * @return table name
   */
  public String getDestinationTable()
  {
    return itsReportRecord.getDestinationTable();
  }

  /**
   * Get the schema the report populates
   * @return schema name
   */
  public String getDestinationSchema()
  {
    return itsReportRecord.getDestinationSchema();
  }

  /**
   * Get the number of columns mapped in the report
   * 
   * @return column count
   */
  private int getNoColumns()
  {
    return itsRecordMappings.size();
  }

  /**
   * Get the details about a specific column
   * 
   * @param theColumnNo
   *          number of column
   * @return column mapping details
   */
  private pdrReportRecordMapping getColumn(final int theColumnNo)
  {
    return itsRecordMappings.get(theColumnNo);
  }

  /**
   * Remove a specific column
   * 
   * @param theColumnNo
   *          number of column
   */
  private void removeColumn(final int theColumnNo)
  {
    itsRecordMappings.remove(theColumnNo);
  }

  /**
   * Override transaction type to change behaviour
   * 
   * @param theTransactionType
   *          the type - INSERT, UPDATE, DELETE, PARSE or a combination separated by hyphens
   */
  public void setTransactionType(final String theTransactionType)
  {
    itsTransactionType = theTransactionType;
  }

  /**
   * Get the data for a column based on it's mapping
   * 
   * @param pdrmap
   *          the column mapping
   * @param theColumns
   *          a row of pdr data
   *          
   * @return the transformed value of the column
   *          
   * @throws ApplicationException
   *           if the transform fails
   */
  private String getColumnData(final pdrReportRecordMapping pdrmap,
                               final String[] theColumns,
                               final Connection theConnection,
                               final DbHandler theDbHandler,
                               final pdrLoaderTask theTask) throws ApplicationException
  {
    String theFieldData = null;
    
    final pdrFieldTxInt transform = pdrmap.getTransform();

    if (transform == null)
    {
      Util_Logger.error(logger, "Detected invalid transform handler "+pdrmap.getTransform());
    }
    else
    {
      theFieldData = transform.getTransform(pdrmap.getCsvFileColumnNo(),theColumns,pdrmap.getDestinationColumn(),theConnection,theDbHandler,theTask);
    }
    
    return theFieldData;
  }

  /**
   * Mark the start of a block of records to process
   */
  public void initBatch()
  {
    // reset the prepared statement batch
    itsSQLBuilder.initBatch();
  }

  /**
   * Record the end of processing and notify filters that the data block is complete
   * 
   * @param theConnection
   *          the db connection
   * @throws ApplicationException
   *           if a filter fails
   */
  public void finaliseReportAudit(final Connection theConnection) throws ApplicationException
  {
    itsReportProcessEndTime = TimeManager.getCurrDate();
    
    if (itsRowFilter != null)
    {
      for (int i = 0; i < itsRowFilter.length; i++)
      {
        itsRowFilter[i].completedDataBlock(theConnection);
      }
    }
  }

  /**
   * Update the record in the audit summary table for the report
   * 
   * @param theConnection
   *          connection in use
   * @param theDbHandler
   *          db handler to use
   * @param thePdrReportId
   *          id of current report being processed
   * @param theReportType
   *          type of report that was processed, i.e. submit/confirm/response
   * @throws ApplicationException
   *           if issue processing
   */
  public void updateReportAuditSummaryTable(final Connection theConnection,
                                            final DbHandler theDbHandler,
                                            final long thePdrReportId,
                                            final String theReportType) throws ApplicationException
  {
    final pdrReportAuditSummary summary = new pdrReportAuditSummary();
    summary.report_type = theReportType;
    summary.report_name = itsReportRecord.getReportName();
    // A blank sub-type is stored as the literal "NULL" so the summary key always has a value.
    summary.report_sub_type  = Util.isBlank(itsReportRecord.getReportSubType(),"NULL");
    summary.version  = itsReportRecord.getVersion();
    summary.destination_table = itsReportRecord.getDestinationTable();
    
    summary.last_process_start  = new Date(itsReportProcessStartTime.getTime());
    // This assumes finaliseReportAudit has already run; otherwise the end time is null and this
    // line throws.
    summary.last_process_end  = new Date(itsReportProcessEndTime.getTime());
    summary.last_process_records  = itsLoadedRecords;

    summary.pdr_report_id = thePdrReportId;
    
    // put replaces the cached summary. A null previous value means the report has not been seen
    // yet, so a new row is inserted; otherwise the existing row is updated.
    final pdrReportAuditSummary auditSummary = pdrConfigManager.getInstance().getConfig().getReportAuditSummary().put(summary.getId(), summary);
    
    try
    {
      String schema = pdrConfigManager.getInstance().getDefaultManagementSchema();
      if (auditSummary == null)
      {
        // Only the insert is serialised across threads, so two threads cannot both insert the same
        // report's summary row. Updates are not locked.
        synchronized (LOCK)
        {
          DbManager.insertObject(theConnection, pdrReportAuditSummary.class,schema,"PDR_REPORT_AUDIT_SUMMARY", summary);
        }
      }
      else
      {
        DbManager.updateObject(theConnection, pdrReportAuditSummary.class,schema,"PDR_REPORT_AUDIT_SUMMARY", summary);
      }
    }
    catch (final Exception e)
    {
      // A failure here is logged as a warning and does not fail the load.
      Util_Logger.warning(logger, e, "Error updating audit summary table: "+e.getMessage());
    }
  }

  /**
   * Get the number of rows loaded to the database in this run
   * 
   * @return number of rows
   */
  public int getLoadedDatabaseRows()
  {
    return itsLoadedRecords;
  }

  @Override
  public void close()
  {
    if (itsSQLBuilder != null)
    {
      try
      {
        itsSQLBuilder.close();
      }
      catch (Exception e)
      {
        Util_Logger.warning(logger, e, "Detected internal problem closing resources: " + e.getMessage());
      }
    }
  }
}
