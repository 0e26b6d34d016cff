/*
 * Builds batched JDBC insert and update statements that load parsed report rows into one
 * destination table, driven by a list of column mappings, then binds and runs them row by row.
 * createPreparedStatementInsert and createPreparedStatementUpdate build the SQL once, recording
 * for each 1-based bind position the parameter type the database handler chose.
 * applyInsertParameters and applyUpdateParameters then walk the mappings in the same order, bind
 * one row's transformed and validated values, and add it to the batch; executeInsertBatch and
 * executeUpdateBatch run and clear that batch. The statements, type maps and itsPkIndex are
 * instance state shared across these calls, so a create call must come before its apply calls, and
 * initBatch closes both statements.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///////////////////////////////////////////////////////////
//basic sql builder:
//insert uses pk columns to detect existance and ignores a row if the row already exists
//update sets non pk columns matched by pk columns and optional row filter criteria
public class pdrLoaderSQLBuilderStandard implements pdrLoaderSQLBuilderInt {

  private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLBuilderStandard.class);

  private String                itsParam1;
  private PreparedStatement     itsPstmtIns;
  /**
   * Maps each 1-based insert bind position to the type from DbPreparedStatementParam.getParamType,
   * so applyInsertParameters can bind position n with the type recorded for n while building.
   */
  private Map<Integer, Integer> itsPstmtInsMetaData;
  private PreparedStatement     itsPstmtUpd;
  /**
   * Same position-to-type map for the update statement, filled by createPreparedStatementUpdate
   * and read by applyUpdateParameters.
   */
  private Map<Integer, Integer> itsPstmtUpdMetaData;

  /**
   * For each primary key column, in the table's key order, the index of its mapping in the record
   * mapping list. Both create methods fill it the same way, and both apply methods read it to bind
   * the key values after the column values.
   */
  protected int[] itsPkIndex;
  
  //set to true if insertCheckForExistance action includes a parameter
  private boolean          itsInsertCheckForExistanceHasParams;
  private int itsPeriodicCleanupMaxAgeMins;

  //////////////////////////////////////////////////////
  public
  String  getID(){
    return "DEFAULT";
  }
  public
  void    setParam1(String theParam){
    itsParam1 = theParam;
  }
  protected
  String  getParam1(){
    return itsParam1;
  }

  public pdrLoaderSQLStagingMergeInt getMergeImplementation()
                                  throws Exception{
    // This builder has no staging merge, so any caller asking for one gets an exception rather
    // than a null.
    throw new IllegalArgumentException("Staging merge operation is not supported");
  }

  ///////////////////////////////////////////////
  protected
  int     getDestColumnIndex(String                       theColumnName,
                             List<pdrReportRecordMapping> theRecordMappings){

    // The loop never breaks, so when two mappings name the same column, the last one wins.
    // Matching ignores case and skips null names, and -1 means no match. Example: destination
    // columns [ID, name, id] looked up with "Id" returns 2.
    int toReturn = -1;

    for(int i=0; i<theRecordMappings.size(); i++){
      pdrReportRecordMapping rr     = theRecordMappings.get(i);
      if((rr.getDestinationColumn() == null) || (!rr.getDestinationColumn().equalsIgnoreCase(theColumnName))){
        continue;
      }
      toReturn = i;
    }

    return toReturn;
  }

  ////////////////////////////////////////////////////
  //performs complete check for data validation and processing for a data field
  protected
  String       getColumnData(pdrReportRecordMapping  pdrmap,
                             String[]               theColumns,
                             Connection             conn,
                             DbHandler              theDb,
                             pdrLoaderTask          theTask,
                             pdrReportRecord        theReportRecord)
                      throws ApplicationException{
    // The transform reads the value from the row using the mapping's CSV column number. The
    // result, or null when the mapping has no transform, is then validated against the destination
    // field by the database handler, and what validateData returns is the value that gets bound.
    String value            = null;
    pdrFieldTxInt transform = pdrmap.getTransform();
    if(transform == null){
      Util_Logger.error(logger, "Detected invalid transform handler " + pdrmap.getTransform());
    }else{
      value = transform.getTransform(pdrmap.getCsvFileColumnNo(), theColumns, pdrmap.getDestinationColumn(), conn, theDb, theTask);
    }
    return theDb.validateData(theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable(), pdrmap.getDbField(), value);
  }

  //////////////////////////////////////////////////////
  @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
                      justification = "Dynamic SQL is a necessity for functionality. " +
                                      "All parameters used bind variables. No material SQL injection risk")
  public
  void    createPreparedStatementInsert(Connection                    conn,
                                        DbHandler                     theDb,
                                        pdrLoaderTask                 theTask,
                                        pdrReportRecord               theReportRecord,
                                        pdrRowFilterInt[]             theRowFilter,
                                        List<pdrReportRecordMapping>  theRecordMappings)
                             throws Exception{
    // A fresh map on every build keeps positions from an earlier statement from mixing with this
    // one.
    itsPstmtInsMetaData = new HashMap<Integer, Integer>();
    int currentParamdNo = 1;

    // The hook value holds only while an existence check is in force; it is cleared below
    // otherwise.
    itsInsertCheckForExistanceHasParams = getInsertOnDuplicatePostValuesHasParams();

    //get pk columns of current destination table
    List<String> pkCols = DbHandlerMetadataManager.getInstance().getMetadata(conn, theDb, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable()).getPkList();
    // The existence check needs a primary key to match on, so a table without one always gets a
    // plain insert.
    boolean checkForExistance = (pkCols.size() > 0) &&
                                getInsertPkExistsCheck(theReportRecord.getDestinationTable());

    if(!checkForExistance){
      itsInsertCheckForExistanceHasParams = false;
    }

    StringBuilder sql = new StringBuilder("");
    sql.append("insert into ");
    if(!Util.isBlank(theReportRecord.getDestinationSchema())){
      sql.append(theReportRecord.getDestinationSchema() + ".");
    }
    sql.append(theReportRecord.getDestinationTable());
    sql.append(" (");

    String conj = "";
    //loop over destination columns add column name
    for(int i=0; i<theRecordMappings.size(); i++){
      pdrReportRecordMapping rr = theRecordMappings.get(i);
      sql.append(conj);
      sql.append(rr.getDestinationColumn());
      conj = ",";
    }

    //use insert-select existence check unless the db supplies an on duplicate postfix statement
    if(checkForExistance &&
       (Util.isBlank(getInsertOnDuplicatePostValues(pkCols)))){
      sql.append(") select ");
    }else{
      sql.append(") values (");
    }

    conj = "";
    //loop over destination columns add data insert parameters (value part)
    for(int i=0; i<theRecordMappings.size(); i++){
      pdrReportRecordMapping rr = theRecordMappings.get(i);
      DbHandlerField destField  = rr.getDbField();

      sql.append(conj);
      pdrFieldTxInt transform = rr.getTransform();
      if(transform == null){
        Util_Logger.error(logger, "Detected invalid transform handler " + rr.getTransform());
      }else if(rr.getIsComputed()){
        sql.append(transform.getTransform(-1, null, rr.getDestinationColumn(), conn, theDb, theTask));
      }else{
        // Non-computed columns take their placeholder text from the transform's insert format, and
        // its type is stored under the next bind position.
        DbPreparedStatementParam dbParamFormat = transform.getSqlPreparedStatementInsertFormat(theDb, destField);
        sql.append(dbParamFormat.getSQL());
        itsPstmtInsMetaData.put(currentParamdNo, dbParamFormat.getParamType());
        currentParamdNo++;
      }
      conj = ",";
    }
    if(checkForExistance){
      if(Util.isBlank(getInsertOnDuplicatePostValues(pkCols))){
        sql.append(" ");
        // Example with columns a,b and key a: "insert into t (a,b) select ?,? <getNoTable text>
        // where not exists (select 1  from t where a = ?)". Without the exists preference it
        // becomes "select ?,?  from t where a = ? having count(1) = 0".
        if(theDb.getPreferExistsStatement()){
          sql.append(theDb.getNoTable());
          sql.append(" where not exists ");
          sql.append("(");
          sql.append("select 1 ");
        }
        sql.append(" from ");
        if(!Util.isBlank(theReportRecord.getDestinationSchema())){
          sql.append(theReportRecord.getDestinationSchema() + ".");
        }
        sql.append(theReportRecord.getDestinationTable());
        sql.append(" where ");

        //loop over PK columns
        conj = "";
        // Key comparisons come after all value placeholders, so their bind positions follow the
        // value positions.
        itsPkIndex = new int[pkCols.size()];
        for(int i=0; i<pkCols.size(); i++){
          String pkCol = pkCols.get(i);
          itsPkIndex[i] = getDestColumnIndex(pkCol, theRecordMappings);
          if(itsPkIndex[i] < 0){
            Util_Logger.error(logger, "Unable to find index for primary key column " + pkCol + " in " + theReportRecord.getDestinationTable());
          }
          pdrReportRecordMapping rr = theRecordMappings.get(itsPkIndex[i]);
          DbHandlerField destField  = rr.getDbField();

          sql.append(conj);
          sql.append(rr.getDestinationColumn());
          sql.append(" = ");
          // A computed key column is compared with its transform's SQL text and takes no bind
          // position.
          if(rr.getIsComputed()){
            pdrFieldTxInt transform = rr.getTransform();
            if(transform == null){
              Util_Logger.error(logger, "Detected invalid transform handler " + rr.getTransform());
            }else{
              sql.append(transform.getTransform(rr.getCsvFileColumnNo(), null, rr.getDestinationColumn(), conn, theDb, theTask));
            }
          }else{
            // Key comparisons use the handler's generic placeholder format rather than the
            // transform's insert format.
            DbPreparedStatementParam dbParamFormat = theDb.getSqlPreparedStatementFormat(destField);
            sql.append(dbParamFormat.getSQL());
            itsPstmtInsMetaData.put(currentParamdNo, dbParamFormat.getParamType());
            currentParamdNo++;
          }
          conj = " and ";
        }
        if(theDb.getPreferExistsStatement()){
          sql.append(")");
        } else {
          // An aggregate with no group by yields exactly one row. Filtering it with having
          // count(1) = 0 leaves that row only when no existing row matches the key, so the select
          // produces the new values at most once.
          sql.append(" having count(1) = 0");
        }
      }else {
        //close values part and append <on duplicate post values clause>
        sql.append(") ");
        // The database's own on-duplicate clause handles existing rows here, so no key
        // placeholders are added.
        sql.append(getInsertOnDuplicatePostValues(pkCols));
      }
    }else{
      sql.append(")");//close values part
    }

    Util_Logger.debug(logger, "Prepared Statement insert: " + sql.toString());
    // The built SQL is prepared once and reused for every row of the batch; initBatch is the
    // method that closes and clears it.
    itsPstmtIns = conn.prepareStatement(sql.toString());
  }

  //////////////////////////////////////////////////////////
  public
  void applyInsertParameters(Connection               conn,
                             DbHandler                theDb,
                             pdrLoaderTask            theTask,
                             pdrReportRecord          theReportRecord,
                             List<pdrReportRecordMapping> theRecordMappings,
                             String[]                 thePdrDataRow)
              throws ApplicationException, SQLException{

    //set params for the sql statement starting with object 1
    int currentParamdNo = 1;
    // This loop must visit mappings in the same order as the value loop in
    // createPreparedStatementInsert, skipping computed columns, so each value lands on the
    // position whose type was recorded for it.
    for(int i=0; i<theRecordMappings.size(); i++){
      pdrReportRecordMapping rr = theRecordMappings.get(i);
      if(rr.getIsComputed()){
        continue;
      }

      String value = getColumnData(rr, thePdrDataRow, conn, theDb, theTask, theReportRecord);

      // The recorded type is looked up by position, not by column, so the order here and in the
      // build must match exactly.
      theDb.setSqlPreparedStatementFormat(itsPstmtIns, currentParamdNo, value, itsPstmtInsMetaData.get(currentParamdNo));
      currentParamdNo++;
    }

    // The key values are bound again for the where clause of the existence check. Example:
    // mappings [a (key), b] bind position 1 to a, 2 to b, and 3 to a.
    if(itsInsertCheckForExistanceHasParams){
      //loop over PK columns
      for(int i=0; i<itsPkIndex.length; i++){
        pdrReportRecordMapping rr = theRecordMappings.get(itsPkIndex[i]);
        if(rr.getIsComputed()){
          continue;
        }

        String value = getColumnData(rr, thePdrDataRow, conn, theDb, theTask, theReportRecord);

        theDb.setSqlPreparedStatementFormat(itsPstmtIns, currentParamdNo, value, itsPstmtInsMetaData.get(currentParamdNo));
        currentParamdNo++;
      }
    }

    // The row is only queued here; nothing reaches the database until executeInsertBatch.
    itsPstmtIns.addBatch();
  }

  //////////////////////////////////////////////////////
  @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
                      justification = "Dynamic SQL is a necessity for functionality. " +
                                      "All parameters used bind variables. No material SQL injection risk")
  public
  void    createPreparedStatementUpdate(Connection                    conn,
                                        DbHandler                     theDb,
                                        pdrLoaderTask                 theTask,
                                        pdrReportRecord               theReportRecord,
                                        pdrRowFilterInt[]             theRowFilter,
                                        List<pdrReportRecordMapping>  theRecordMappings)
                         throws Exception{
    //get pk columns of current destination table
    List<String> pkCols = DbHandlerMetadataManager.getInstance().getMetadata(conn, theDb, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable()).getPkList();
    // A table without a key is only logged, and building continues.
    if(pkCols.size() == 0){
      Util_Logger.error(logger, "Can not update a table with no primary key: " + theReportRecord.getDestinationSchema() + "." + theReportRecord.getDestinationTable());
    }

    itsPstmtUpdMetaData = new HashMap<Integer, Integer>();
    int currentParamdNo = 1;

    StringBuilder sql = new StringBuilder("");
    sql.append("update ");
    if(!Util.isBlank(theReportRecord.getDestinationSchema())){
      sql.append(theReportRecord.getDestinationSchema() + ".");
    }
    sql.append(theReportRecord.getDestinationTable());
    sql.append(" set ");

    String conj = "";
    //loop over destination columns add data update parameters (set part)
    for(int i=0; i<theRecordMappings.size(); i++){
      pdrReportRecordMapping rr = theRecordMappings.get(i);
      DbHandlerField destField  = rr.getDbField();
      // Key columns are left out of the set list because they identify the row being updated. This
      // test uses the field's own key flag, while the where clause uses the table's key list.
      if(destField.getIsPrimaryKey()){
        //cant, shouldnt update PK columns
        continue;
      }
      sql.append(conj);
      sql.append(rr.getDestinationColumn());

      sql.append(" = ");

      pdrFieldTxInt transform = rr.getTransform();
      if(transform == null){
        Util_Logger.error(logger, "Detected invalid transform handler " + rr.getTransform());
      }else if(rr.getIsComputed()){
        sql.append(transform.getTransform(-1, null, rr.getDestinationColumn(), conn, theDb, theTask));
      }else{
        // The set placeholder comes from the transform's update format, which can differ from its
        // insert format.
        DbPreparedStatementParam dbParamFormat = transform.getSqlPreparedStatementUpdateFormat(theDb, destField);
        sql.append(dbParamFormat.getSQL());
        itsPstmtUpdMetaData.put(currentParamdNo, dbParamFormat.getParamType());
        currentParamdNo++;
      }

      conj = ",";
    }

    sql.append(" where ");

    //loop over PK columns
    conj = "";
    // Rebuilt here as well, so update binding follows the table's key order.
    itsPkIndex = new int[pkCols.size()];
    for(int i=0; i<pkCols.size(); i++){
      String pkCol = pkCols.get(i);
      itsPkIndex[i] = getDestColumnIndex(pkCol, theRecordMappings);
      if(itsPkIndex[i] < 0){
        Util_Logger.error(logger, "Unable to find index for primary key column " + pkCol + " in " + theReportRecord.getDestinationTable());
      }
      pdrReportRecordMapping rr = theRecordMappings.get(itsPkIndex[i]);
      DbHandlerField destField  = rr.getDbField();

      sql.append(conj);
      sql.append(rr.getDestinationColumn());
      sql.append(" = ");
      if(rr.getIsComputed()){
        pdrFieldTxInt transform = rr.getTransform();
        if(transform == null){
          Util_Logger.error(logger, "Detected invalid transform handler " + rr.getTransform());
        }else{
          sql.append(transform.getTransform(rr.getCsvFileColumnNo(), null, rr.getDestinationColumn(), conn, theDb, theTask));
        }
      }else{
        DbPreparedStatementParam dbParamFormat = theDb.getSqlPreparedStatementFormat(destField);
        sql.append(dbParamFormat.getSQL());
        itsPstmtUpdMetaData.put(currentParamdNo, dbParamFormat.getParamType());
        currentParamdNo++;
      }
      conj = " and ";
    }

    //append row sql criteria filters
    if(theRowFilter != null){
      for(int i=0; i<theRowFilter.length; i++){
        String rowSqlCriteria = theRowFilter[i].getRowSqlCriteria();

        if(!Util.isBlank(rowSqlCriteria)){
          int[] rowSqlCriteriaColumns = theRowFilter[i].getRowSqlCriteriaColumns();
          if(rowSqlCriteriaColumns != null){
            for(int j=0; j<rowSqlCriteriaColumns.length; j++){
              pdrReportRecordMapping rr = theRecordMappings.get(rowSqlCriteriaColumns[j]);
              DbHandlerField destField = rr.getDbField();

              DbPreparedStatementParam dbParamFormat = theDb.getSqlPreparedStatementFormat(destField);

              //sql replace first ? in string with sql insert format
              rowSqlCriteria = Util.replaceFirst(rowSqlCriteria, "?", dbParamFormat.getSQL());
              itsPstmtUpdMetaData.put(currentParamdNo, dbParamFormat.getParamType());
              currentParamdNo++;
            }
          }
          sql.append(" and ");
          sql.append(rowSqlCriteria);
        }
      }
    }

    Util_Logger.debug(logger, "Prepared Statement update: " + sql.toString());
    itsPstmtUpd = conn.prepareStatement(sql.toString());
  }

  //////////////////////////////////////////////////////////
  public
  void applyUpdateParameters(Connection               conn,
                             DbHandler                theDb,
                             pdrLoaderTask            theTask,
                             pdrReportRecord          theReportRecord,
                             pdrRowFilterInt[]        theRowFilter,
                             List<pdrReportRecordMapping> theRecordMappings,
                             String[]                 thePdrDataRow)
              throws ApplicationException, SQLException{

    int currentParamdNo = 1;
    // Skips exactly the mappings that took no bind position in the set list: computed columns and
    // key columns.
    for(int i=0; i<theRecordMappings.size(); i++){
      pdrReportRecordMapping rr = theRecordMappings.get(i);
      DbHandlerField destField  = rr.getDbField();
      if(rr.getIsComputed() ||
         destField.getIsPrimaryKey()){
        continue;
      }
      theDb.setSqlPreparedStatementFormat(itsPstmtUpd, currentParamdNo, getColumnData(rr, thePdrDataRow, conn, theDb, theTask, theReportRecord), itsPstmtUpdMetaData.get(currentParamdNo));
      currentParamdNo++;
    }

    //loop over PK columns
    for(int i=0; i<itsPkIndex.length; i++){
      pdrReportRecordMapping rr = theRecordMappings.get(itsPkIndex[i]);
      if(rr.getIsComputed()){
        continue;
      }
      theDb.setSqlPreparedStatementFormat(itsPstmtUpd, currentParamdNo, getColumnData(rr, thePdrDataRow, conn, theDb, theTask, theReportRecord), itsPstmtUpdMetaData.get(currentParamdNo));
      currentParamdNo++;
    }

    //apply row sql criteria filter parameters
    if(theRowFilter != null){
      for(int i=0; i<theRowFilter.length; i++){
        if(Util.isBlank(theRowFilter[i].getRowSqlCriteria())){
          continue;
        }

        int[] rowSqlCriteriaColumns = theRowFilter[i].getRowSqlCriteriaColumns();
        if(rowSqlCriteriaColumns != null){
          for(int j=0; j<rowSqlCriteriaColumns.length; j++){
            pdrReportRecordMapping rr     = theRecordMappings.get(rowSqlCriteriaColumns[j]);
            theDb.setSqlPreparedStatementFormat(itsPstmtUpd, currentParamdNo, getColumnData(rr, thePdrDataRow, conn, theDb, theTask, theReportRecord), itsPstmtUpdMetaData.get(currentParamdNo));
            currentParamdNo++;
          }
        }
      }
    }

    itsPstmtUpd.addBatch();
  }

  ////////////////////////////////////////////////////////////
  public
  int[] executeInsertBatch(Connection conn) throws ApplicationException, SQLException{
    // executeBatch returns one count per queued row, in queue order. Clearing the batch lets the
    // same prepared statement take the next batch.
    int[] actioned = itsPstmtIns.executeBatch();
    itsPstmtIns.clearBatch();
    return actioned;
  }

  ////////////////////////////////////////////////////////////
  public
  int[] executeUpdateBatch(Connection conn) throws ApplicationException, SQLException{
    // Same as the insert batch: the counts are returned, and the statement stays open for further
    // batches.
    int[] actioned = itsPstmtUpd.executeBatch();
    itsPstmtUpd.clearBatch();
    return actioned;
  }

  ///////////////////////////////////////////////////////
  public
  void initBatch(){
    // Close errors are only logged, and the field is nulled either way. The create methods must
    // run again before any rows are applied.
    if(itsPstmtIns != null){
      try{
        itsPstmtIns.close();
      }catch(Exception e){
        Util_Logger.warning(logger, e, "Error closing insert prepared statement : " + e.getMessage());
      }
      itsPstmtIns = null;
    }
    if(itsPstmtUpd != null){
      try{
        itsPstmtUpd.close();
      }catch(Exception e){
        Util_Logger.warning(logger, e, "Error closing update prepared statement : " + e.getMessage());
      }
      itsPstmtUpd = null;
    }
  }

  //////////////////////////////////////////////////////////
  public
  String getInsertOnDuplicatePostValues(List<String> thePkCols){
    // No on-duplicate postfix, so an existence check here always takes the insert-select form. A
    // subclass returning non-blank text switches the insert to a values list followed by that
    // text.
    return null;
  }

  /////////////////////////////////////////////////////
  public
  boolean getInsertOnDuplicatePostValuesHasParams(){
    // Only consulted when an existence check is built; true means the key placeholders in that
    // check need values bound.
    return true;
  }

  /////////////////////////////////////////////////////
  public
  boolean getInsertOnDuplicateUseJDBCRowCount(){
    // Returns true in this builder.
    return true;
  }

  /////////////////////////////////////////////////////
  public
  boolean getInsertPkExistsCheck(String theDestinationTable){
    // The table name is ignored and true returned, so in this builder the check depends only on
    // whether the table has a primary key.
    return true;
  }

  ///////////////////////////////////////////////////////
  public void close(){
  }

  public boolean doPeriodicCleanup(){
    // This builder never asks for periodic cleanup, and runPeriodicCleanup does nothing.
    return false;
  }

  public int getPeriodicCleanupMaxAgeMins(){
    // Only stored and returned here; nothing in this builder acts on the age.
    return itsPeriodicCleanupMaxAgeMins;
  }
  public void setPeriodicCleanupMaxAgeMins(int theMins){
    itsPeriodicCleanupMaxAgeMins = theMins;
  }

  public void runPeriodicCleanup(){}
}
