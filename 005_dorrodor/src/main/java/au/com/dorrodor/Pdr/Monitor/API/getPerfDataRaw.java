/*
 * Reads rows of PDR_MONITOR_PERFORMANCE one by one as performance records. loadData builds a
 * select over the given monitor sources and adds optional date-window and column filters. It sorts
 * by START_DATE, then END_DATE, and passes the SQL text with
 * PerformanceHelperApplication::setParameters to DbManager.selectObjects. That call turns each row
 * into a record through loadFromRset. The class holds no per-call state, only its static logger,
 * so one instance can build and read many queries.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbQueryResultsReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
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

class getPerfDataRaw implements DbQueryResultsReader<pdrPerformanceRec> {

  private static Logger logger = LoggerFactory.getLogger(getPerfDataRaw.class);

  /**
   * Maps the current row into a new record, one column at a time. Each timestamp column is turned
   * into a java.util.Date through its millisecond value.
   */
  @Override
  public pdrPerformanceRec loadFromRset(ResultSet rset) throws SQLException {
    pdrPerformanceRec rec = new pdrPerformanceRec();
    rec.setPdrMonitorId(rset.getInt("PDR_MONITOR_ID"));
    rec.setMonitorTransactionId(rset.getString("TRANSACTION_ID"));
    rec.setStartDate(new Date(rset.getTimestamp("START_DATE").getTime()));
    rec.setEndDate(new Date(rset.getTimestamp("END_DATE").getTime()));
    rec.setContentCreationDate(new Date(rset.getTimestamp("CONTENT_CREATION_DATE").getTime()));
    rec.setDataSource(rset.getString("DATA_SOURCE"));
    rec.setFileId(rset.getString("FILE_ID"));
    rec.setFilename(rset.getString("FILE_NAME"));
    rec.setFileExtension(rset.getString("FILE_EXTENSION"));
    rec.setJobType(rset.getString("JOB_TYPE"));
    rec.setJobSize(rset.getLong("JOB_SIZE"));
    // Enum valueOf needs the stored text to match a constant name exactly, letter case included.
    // Any other text throws IllegalArgumentException and stops the row read.
    rec.setJobSizeUnits(pdrPerformanceJobSizeUnits.valueOf(rset.getString("JOB_SIZE_UNITS")));
    rec.setThreadId(rset.getString("THREAD_ID"));
    rec.setMessageId(rset.getString("MESSAGE_ID"));
    rec.setInitMessageId(rset.getString("INIT_MESSAGE_ID"));
    rec.setParticipantIdFrom(rset.getString("PARTICIPANT_ID_FROM"));
    rec.setParticipantIdTo(rset.getString("PARTICIPANT_ID_TO"));
    rec.setTransactionGroup(rset.getString("TRANSACTION_GROUP"));
    rec.setGatewayTransactionId(rset.getString("GATEWAY_TRANSACTION_ID"));
    // getInt returns 0 for a SQL NULL, so a missing leg reads the same as leg 0.
    rec.setGatewayTransactionLeg(rset.getInt("GATEWAY_TRANSACTION_LEG"));
    rec.setTransactionArchiveDir(rset.getString("TRANSACTION_ARCHIVE_DIR"));
    rec.setTransactionPriority(rset.getString("TRANSACTION_PRIORITY"));
    rec.setMarket(rset.getString("MARKET"));
    // getObject with Integer.class keeps a SQL NULL as null, unlike getInt. Unset flow-control
    // values therefore stay apart from a real zero.
    rec.setFlowControlLowMark(rset.getObject("FLOW_CONTROL_LOW_MARK",Integer.class));
    rec.setFlowControlHighMark(rset.getObject("FLOW_CONTROL_HIGH_MARK",Integer.class));
    rec.setFlowControlFileCount(rset.getObject("FLOW_CONTROL_FILE_COUNT",Integer.class));
    rec.setFlowControlSourceFileCount(rset.getObject("FLOW_CONTROL_SOURCE_FILE_COUNT",Integer.class));
    rec.setHubDataSource(rset.getString("HUB_DATA_SOURCE"));
    // A raw row is one job, so the count is fixed at 1. This matches the COUNT(1) that the grouped
    // stats query reports for each group.
    rec.setNoJobs(1);
    return rec;
  }

  /**
   * Builds and runs the row query. The date filters are added only when their dates are given. The
   * column filters are each rendered by buildSQLPredicate and appended in a fixed order after the
   * id and date conditions.
   */
  @SuppressFBWarnings(value = {"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"}, justification = "All parameters are either itnernal configuration or cleansed by a validation layer. Called by trusted code and no material SQL injection risk")
  public List<pdrPerformanceRec> loadData(
            Connection conn, 
            List<pdrMonitorSource> sources, 
            Date startDateTime, 
            Date endDateTime, 
            List<String>fileIDList, 
            String filename,
            String jobType,
            String dataSource,
            String messageId,
            String participantIdFrom,
            String participantIdTo,
            String transactionGroup,
            String transactionPriority,
            String market
            ) throws Exception {
    
    DbHandler dbHandler = DbManager.getDbHandler();

    StringBuilder builder = new StringBuilder();
    builder.append("select * from PDR_MONITOR_PERFORMANCE");

    // Monitor ids are written straight into the SQL text as a comma-separated list. The separator
    // starts empty, so no leading comma appears: ids 3 and 7 give in (3,7).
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
    if (startDateTime != null && endDateTime != null) {
      builder.append(" and (START_DATE between ");
      builder.append(dbHandler.getSqlDate(Util.dateOffset(startDateTime, -1, Calendar.DATE)));
      builder.append(" and ");
      builder.append(dbHandler.getSqlDate(endDateTime));
      builder.append(")");
    }
    // Checked apart from the range above. With only a start date, the query keeps just the jobs
    // that end after it. With only an end date, no date condition is added at all.
    if (startDateTime != null) {
      builder.append(" and (END_DATE > ");
      builder.append(dbHandler.getSqlDate(startDateTime));
      builder.append(")");
    }

    builder.append(PerformanceHelperApplication.buildSQLPredicate("FILE_ID",fileIDList));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("FILE_NAME",filename));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("JOB_TYPE",jobType));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("DATA_SOURCE",dataSource));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("MESSAGE_ID",messageId));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("PARTICIPANT_ID_FROM",participantIdFrom));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("PARTICIPANT_ID_TO",participantIdTo));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("TRANSACTION_GROUP",transactionGroup));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("TRANSACTION_PRIORITY",transactionPriority));
    builder.append(PerformanceHelperApplication.buildSQLPredicate("MARKET",market));

    // Rows come back sorted by start date, and ties are broken by end date.
    builder.append(" order by START_DATE, END_DATE");

    Util_Logger.debug(logger, builder.toString());

    // The row mapper handed to selectObjects is this instance's loadFromRset. The binder is
    // PerformanceHelperApplication.setParameters.
    return DbManager.selectObjects(conn, builder.toString(), PerformanceHelperApplication::setParameters, this::loadFromRset);

  }

}
