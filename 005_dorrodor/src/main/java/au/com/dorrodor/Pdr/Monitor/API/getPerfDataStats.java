/*
 * Reads PDR_MONITOR_PERFORMANCE as totals per group instead of per row. loadData builds a grouped
 * select that sums JOB_SIZE and counts the rows for each mix of the caller's group-by columns. It
 * then passes the SQL to DbManager.selectObjects with loadFromRset as the row mapper. loadData
 * must run before loadFromRset, because it stores the group-by list in a field that loadFromRset
 * reads for each row. Each call replaces that list for later row reads.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class getPerfDataStats implements DbQueryResultsReader<pdrPerformanceRec> {

  private static Logger logger = LoggerFactory.getLogger(getPerfDataStats.class);

  /**
   * Set by loadData and read by loadFromRset for each row. It stays null until loadData has run.
   */
  private List<String> GroupByColumns;

  /**
   * Builds one record per group from the summed size, the row count, and each group column's
   * value. The values are read as strings in groupByList order, so they line up with the columns
   * named in the query.
   */
  @Override
  public pdrPerformanceRec loadFromRset(ResultSet rset) throws SQLException {
    pdrPerformanceRec rec = new pdrPerformanceRec();
    rec.setJobSize(rset.getLong("JOB_SIZE"));
    rec.setNoJobs(rset.getInt("NO_JOBS"));
    for (String column : GroupByColumns) {
      rec.addGroupByColumnValue(rset.getString(column));
    }
    return rec;
  }

  /**
   * Both dates are always written into the window here. Only leg 0 rows are totalled, and there
   * are no file-name or job-type filters, unlike the raw query.
   */
  @SuppressFBWarnings(value = {"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"}, justification = "All parameters are either itnernal configuration or cleansed by a validation layer. Called by trusted code and no material SQL injection risk")
  public List<pdrPerformanceRec> loadData(
            Connection conn, 
            List<pdrMonitorSource> sources, 
            Date startDateTime, 
            Date endDateTime, 
            List<String> groupByList,
            List<String>fileIDList, 
            String dataSource,
            String messageId,
            String participantIdFrom,
            String participantIdTo,
            String transactionGroup,
            String transactionPriority,
            String market
            ) throws Exception {

    this.GroupByColumns = groupByList;
    
    DbHandler dbHandler = DbManager.getDbHandler();

    StringBuilder builder = new StringBuilder();
    // The same list forms the select, group by and order by parts, so every selected column is
    // grouped. For example, [DATA_SOURCE, MARKET] gives select DATA_SOURCE,MARKET ,SUM(JOB_SIZE)
    // as JOB_SIZE ,COUNT(1) as NO_JOBS, then group by and order by DATA_SOURCE,MARKET.
    builder.append("select ");
    builder.append(String.join(",",groupByList));
    builder.append(" ,SUM(JOB_SIZE) as JOB_SIZE ");
    builder.append(" ,COUNT(1) as NO_JOBS ");

    builder.append(" from PDR_MONITOR_PERFORMANCE");

    builder.append(" where PDR_MONITOR_ID in (");
    {
      String separator = "";
      for (pdrMonitorSource source : sources) {
        builder.append(separator);
        builder.append(source.pdr_monitor_id);
        separator = ",";
      }
    }

    builder.append(")");

    // start bound is moved back so jobs that began earlier but still overlap the range are included
    builder.append(" and (START_DATE between ");
    builder.append(dbHandler.getSqlDate(Util.dateOffset(startDateTime, -1, Calendar.DATE)));
    builder.append(" and ");
    builder.append(dbHandler.getSqlDate(endDateTime));
    builder.append(")");

    // With the START_DATE bound moved back above, this keeps the jobs that end after the start of
    // the window.
    builder.append(" and (END_DATE > ");
    builder.append(dbHandler.getSqlDate(startDateTime));
    builder.append(")");

    builder.append(PerformanceHelperApplication.buildSQLPredicate("DATA_SOURCE",dataSource));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("FILE_ID",fileIDList));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("MESSAGE_ID",messageId));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("PARTICIPANT_ID_FROM",participantIdFrom));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("PARTICIPANT_ID_TO",participantIdTo));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("TRANSACTION_GROUP",transactionGroup));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("TRANSACTION_PRIORITY",transactionPriority));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("MARKET",market));

    // Limits totals to rows with gateway leg 0. Rows of other legs are left out of both the sum
    // and the count.
    builder.append(" and GATEWAY_TRANSACTION_LEG = 0");

    builder.append(" group by ");
    builder.append(String.join(",",groupByList));

    builder.append(" order by ");
    builder.append(String.join(",",groupByList));

    Util_Logger.debug(logger, builder.toString());

    return DbManager.selectObjects(conn, builder.toString(), PerformanceHelperApplication::setParameters, this::loadFromRset);

  }

}
