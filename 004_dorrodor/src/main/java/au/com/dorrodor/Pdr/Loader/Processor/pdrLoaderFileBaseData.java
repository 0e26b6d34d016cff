/*
 * Loads one data file into database tables through per-table report-record processors that share
 * one row buffer. processFile records timings, inserts a PROCESSING audit row, hands the file to
 * the subclass's processFileContents, then flushes and finalises whatever rows are still buffered.
 * While reading, the subclass calls processBlockInfo to start each block and processBlockData for
 * each row. processBlockInfo flushes the previous block and builds new processors from
 * configuration. processBlockData buffers rows, pushes them to every processor when the batch
 * fills, and commits at a configured row count. updateAuditTable, called with the final status,
 * completes the audit row, writes per-table summaries and queues a performance record.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrLoaderFileBaseData extends pdrLoaderFileBase {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileBaseData.class);
	private String itsReportSource;
	
	/**
	 * Shared buffer of Config.MaxTransactionBatch rows; each slot holds the caller's column array
	 * itself. It is null outside a block, so processBatch does nothing until processBlockInfo
	 * allocates it.
	 */
	private String[][] itsDataCache;
	/**
	 * Processors for the current block, keyed by destination table. Insertion order is kept, so
	 * batches reach tables in configuration order, and a second record for the same table replaces
	 * the first.
	 */
	private Map<String,pdrReportRecordProcess> itsReportRecord;
	/**
	 * Processors whose block has been finalised. They are kept after the block map is cleared, so
	 * updateAuditTable can write their summaries and getNoDatabaseRowsLoaded can sum their rows.
	 */
	private List<pdrReportRecordProcess> itsProcessedReportRecords;
	/**
	 * Rows buffered and not yet passed to the processors; it is also the next free slot in
	 * itsDataCache.
	 */
	private int itsTransactionNo;
	/**
	 * Every buffered data row of the file, written as FILE_PROCESS_RECORDS; itsNoRecordsToCommit
	 * counts only the rows since the last commit.
	 */
	private int itsNoRecords;
	private int itsNoRecordsToCommit;
	private pdrLoaderTask itsTask;
	
	private Date itsFileGenerateTime;
	private Date itsFileReceiveTime;
	private Date itsFileProcessStartTime;
	private Date itsFileProcessEndTime;
	/**
	 * System.nanoTime taken in init, used only by updateEndDate to measure elapsed time.
	 */
	private long itsStartTime;
	private String itsDefaultDestinationSchema;
	private String itsReportName;
	private String itsReportSubType;
	private int itsVersion;
	
	/**
	 * Column index to database date format for columns that need reformatting; null until the
	 * first block starts.
	 */
	private Map<Integer,String> itsDateFields;
	
	private DbHandler itsDb;
	
	public pdrLoaderFileBaseData() {
		itsReportRecord = new LinkedHashMap<String,pdrReportRecordProcess>();
		itsProcessedReportRecords = new ArrayList<pdrReportRecordProcess>();
		itsDb = DbManager.getDbHandler();
	}
	
	@Override
	public void configure(pdrLoaderFileDataLoadConfig flc) {
		super.configure(flc);
		init();
	}
	
	/**
	 * Resets timings, counters and the processed list, so a previous file's summaries are not
	 * rewritten, and drops any block state through closeBatch.
	 */
	private void init() {
		this.itsFileGenerateTime = null;
		this.itsFileReceiveTime = null;
		this.itsFileProcessStartTime = null;
		this.itsFileProcessEndTime = null;
		
		this.itsReportSource = "";
		this.itsNoRecords = 0;
		this.itsNoRecordsToCommit = 0;
		this.itsTransactionNo = 0;
		this.itsProcessedReportRecords.clear();
		
		this.itsStartTime = System.nanoTime();
		this.closeBatch();
	}
	
	protected abstract int processFileContents(Connection iConn,
			pdrLoaderTask theTask,
			pdrLoaderThreadStatusInt threadStatus) throws ApplicationException;

	@Override
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	public int processFile(Connection conn,pdrLoaderTask theTask,pdrLoaderThreadStatusInt threadStatus) throws ApplicationException {
		int retVal = 0;
		try {
			itsTask = theTask;
			// A null task leaves everything untouched and returns 0.
			if(this.itsTask != null) {
				String aTaskPath = itsTask.getPath();
				init();
				itsFileProcessStartTime = TimeManager.getCurrDate();
				// Generate and receive times both start as the file's modification time, which is
				// 0 (the epoch) if the file is missing. A subclass may later replace the generate
				// time; the receive time stays.
				itsFileGenerateTime = new Date(new File(aTaskPath).lastModified());
				itsFileReceiveTime = itsFileGenerateTime;
				// The audit insert also assigns the report id that the later update and the
				// per-table summaries rely on, so it must come before the contents are read.
				this.insertAuditTable(conn,itsTask);
				retVal = processFileContents(conn,itsTask,threadStatus);
				// Flushes and finalises the last block, which no later processBlockInfo call will
				// close.
				this.finaliseBatch(conn);
				this.updateEndDate();
			}
		} catch(Exception e) {
			// A failure discards buffered rows and processors without flushing them; retVal stays
			// 0 unless processFileContents had already returned.
			closeBatch();
			Util_Logger.error(logger ,e,"Error processing file contents: "+e.getMessage());
		}
		return retVal;
	}
	
	/**
	 * Lets every processor prepare before the flush and commit that processBlockData performs at a
	 * commit point.
	 */
	private void preIncrementalCommit(Connection conn) throws Exception {
		if(itsReportRecord != null) {
			for(pdrReportRecordProcess rrp:itsReportRecord.values()){
				rrp.preIncrementalCommit(conn);
			}
		}
	}
	
	
	/**
	 * Pushes the buffered rows to every processor. With performReportAuditSummary false it is a
	 * plain flush that keeps the block open; with true it also finalises each table's audit and
	 * then closes the block.
	 */
	private void processBatch(Connection conn,boolean performReportAuditSummary) throws ApplicationException {
		try {
			if(this.itsReportRecord != null && this.itsDataCache != null) {
				for(pdrReportRecordProcess rrp:itsReportRecord.values()){
					Util_Logger.debug(logger ,"Processing batch to table "+rrp.getDestinationTable()+", "+this.itsTransactionNo+" rows");
					// Every processor receives the same cache and row count; slots at or beyond
					// itsTransactionNo still hold rows from earlier batches.
					rrp.processData(conn, this.itsDb, this.itsTransactionNo, this.itsDataCache,itsTask,performReportAuditSummary);
					if(performReportAuditSummary) {
						rrp.finaliseReportAudit(conn);
						itsProcessedReportRecords.add(rrp);
						// Optional per-table commit after finalising, so a later table's failure
						// does not roll back tables already finished.
						if(Config.FileLoadTableCommit)
						{
							Util_Logger.debug(logger ,"Forcing table level commit on "+rrp.getDestinationTable()+" in schema "+rrp.getDestinationSchema());
							conn.commit();
							this.itsNoRecordsToCommit = 0;
 						}
					}
				}
			}
			// Resetting the count lets the next row overwrite slot 0. This happens on success and
			// on failure, so rows of a failed batch are not resent.
			this.itsTransactionNo = 0;
			if(performReportAuditSummary) {
				this.closeBatch();
			}
		} catch(Exception e) {
			this.itsTransactionNo = 0;
			if(performReportAuditSummary) {
				this.closeBatch();
			}
		
			Util_Logger.error(logger ,e,"Error processing data batch: "+e.getMessage());
		}
	}
	
	/**
	 * Resets each processor and empties the block map and cache. Until the next processBlockInfo,
	 * processBlockData then ignores every row, because getNoReportRecords is 0.
	 */
	private void closeBatch() {
		if(this.itsReportRecord != null) {
			for(pdrReportRecordProcess rrp:itsReportRecord.values()){
				rrp.initBatch();
			}
			this.itsReportRecord.clear();
		}
		
		this.itsDataCache=null;
	}
	
	@SuppressFBWarnings(value="WMI_WRONG_MAP_ITERATOR", justification="Efficiency gain is immaterial")
	protected Map<Integer,String> getDateFields() {
		Map<Integer,String> x = new HashMap<Integer, String>();
		for(pdrReportRecordProcess rrp:itsReportRecord.values()) {
			Map<Integer,String> y = rrp.getDateFields();
			for(Integer fieldIndex:y.keySet()) {
				if(!x.containsKey(fieldIndex))
					x.put(fieldIndex,y.get(fieldIndex));
			}
		}
		return x;
	}
	
	protected String formatDateField(String theValue,String theFormat) throws ParseException {
		// Parses with the configured Java date format and re-renders in theFormat; a value not
		// matching the configured format throws ParseException.
		return Util.dateToStr(Util.strToDate(theValue, Config.JavaDateFormat),theFormat);
	}
	
	@SuppressFBWarnings(value="WMI_WRONG_MAP_ITERATOR", justification="Efficiency gain is immaterial")
	protected void formatDateFields(String[] theColumns) throws ParseException {
		if(this.itsDateFields != null) {
			
			for(int i:this.itsDateFields.keySet()) {
				if(!Util.isBlank(theColumns[i])) {
					String aDateFormat = this.itsDateFields.get(i);
					theColumns[i] = formatDateField(theColumns[i], aDateFormat);
				}
			}
		}
	}

	@SuppressFBWarnings(value="WMI_WRONG_MAP_ITERATOR", justification="Efficiency gain is immaterial")
	public void processBlockInfo(Connection conn,String[] theColumns) throws Exception {
		// For an inactive task the call is ignored, and the previous block stays open.
		if(itsTask.getIsActive()) {
			this.finaliseBatch(conn);
			
			this.closeBatch();
			
			if(theColumns != null && theColumns.length > 0) {
				// Width comes from this header row; rows are stored by reference, so data rows of
				// other lengths still fit.
				this.itsDataCache = new String[Config.MaxTransactionBatch][theColumns.length];
				
				Map<String, pdrReportRecord> rptRec = pdrConfigManager.getInstance().
						getReportRecord(itsTask.getReportType(),itsReportName,itsReportSubType,itsVersion,this.itsDefaultDestinationSchema);
				
				
				if(rptRec != null) {
					for(pdrReportRecord r:rptRec.values()) {
						if(r.getIsActive()) {
							pdrReportRecordProcess rrp = new pdrReportRecordProcess(r,itsTask.getTransactionTypeOverride());
							// Only processors whose setup succeeds join the block; if none do, the
							// block's rows are ignored.
							if(rrp.setupForProcessing(conn,this.itsDb, theColumns,itsFileGenerateTime,itsTask)){
								this.itsReportRecord.put(r.getDestinationTable(), rrp);
							}
						}
					}
				}
				// Rebuilt per block. It stays empty when the configured format is blank or matches
				// the database's format, so formatDateFields then changes nothing.
				this.itsDateFields=new HashMap<Integer, String>();
				//load date fields, if needed
				if(!Util.isBlank(Config.JavaDateFormat) && !Config.JavaDateFormat.equalsIgnoreCase(this.itsDb.getJavaDateFormat())) {
					for(pdrReportRecordProcess rrp:this.itsReportRecord.values()) {
						Map<Integer,String> df = rrp.getDateFields();
						for(Integer i:df.keySet()) {
							if(!this.itsDateFields.containsKey(i)) {
								this.itsDateFields.put(i, df.get(i));
							}
						}
					}
				}
				Util_Logger.debug(logger ,"Start process on "+this.getReportId()+" in thread ");
			}
		}
	}
	

		
	public void processBlockData(Connection conn,String[] theColumns) throws Exception
	{
		try {
			// Rows arriving before any block, or after a block with no usable processor, are
			// dropped and not counted.
			if(this.getNoReportRecords() > 0 && theColumns != null && theColumns.length > 0) {
				this.itsDataCache[this.itsTransactionNo] = theColumns;
				this.itsTransactionNo++;
				this.itsNoRecords++;
				
				itsNoRecordsToCommit++;
				// A full buffer is flushed without committing; for example, with
				// MaxTransactionBatch 500 the 500th row triggers processBatch and the next row
				// goes to slot 0.
				if(this.itsTransactionNo >= Config.MaxTransactionBatch) {
					this.executeBatch(conn);
					
				}
				// Example with MaxTransactionBatch 500 and MaxTransactionSize 1200: rows flush at
				// 500 and 1000. At row 1200 the 200 still buffered are flushed and committed, and
				// the counter restarts, so the next commit comes at row 2400.
				if(Config.MaxTransactionSize>0 && this.itsNoRecordsToCommit>=Config.MaxTransactionSize)
				{
					preIncrementalCommit(conn);
					Util_Logger.info(logger ,"Reached commit point "+Config.MaxTransactionSize+" records in thread "+Config.ThreadId);
					executeBatch(conn);
					conn.commit();
					itsNoRecordsToCommit=0;
				}
				
			}

		} catch(Exception e) {
			Util_Logger.error(logger ,e,"Error processing data line: "+e.getMessage());
		}
	}

	private void executeBatch(Connection conn) throws ApplicationException {
		processBatch(conn,false);
	}
	
	private void finaliseBatch(Connection conn) throws ApplicationException {
		processBatch(conn,true);
	}
	
	/**
	 * Name, subtype and version joined by commas, used only in log text.
	 */
	private String getReportId() {
		return this.itsReportName+","+this.itsReportSubType+","+this.itsVersion;
	}
	
	private int getNoReportRecords() {
		return this.itsReportRecord.size();
	}
	
	@Override
	public int getNoDatabaseRowsLoaded() {
		int y = 0;
		if(this.itsProcessedReportRecords != null) {
			for(pdrReportRecordProcess rrp: this.itsProcessedReportRecords) {
				y+=rrp.getLoadedDatabaseRows();
			}
		}
		return y;
	}
	
	@Override
	public long getProcessTime() {
		long retVal = -1;
		if(this.itsFileProcessStartTime != null && this.itsFileProcessEndTime != null)
			retVal = this.itsFileProcessEndTime.getTime() - this.itsFileProcessStartTime.getTime();
		return retVal;
	}
	
	protected void setReportSource(String theSource) { 
		this.itsReportSource = theSource;
	}
	
	protected void setFileGenerateTime(String theTime) throws Exception {
		// Parses with the database's Java date format, unlike formatDateField, which reads
		// Config.JavaDateFormat.
		this.itsFileGenerateTime = Util.strToDate(theTime, itsDb.getJavaDateFormat());
	}
	
	protected void setFileGenerateTime(Date theTime) {
		this.itsFileGenerateTime = theTime;
	}
	
	/**
	 * These three values, with the task's report type, select the report records that
	 * processBlockInfo loads.
	 */
	protected void setReportParameters(String theReportName,String theReportSubType,int theVersion) {
		this.itsReportName=theReportName;
		this.itsReportSubType=Util.isBlank(theReportSubType, "NULL");
		this.itsVersion = theVersion;
	}
	
	private void insertAuditTable(Connection conn,pdrLoaderTask theTask) throws ApplicationException {
		// Runs only when database logging is enabled. The new sequence value is stored on the task
		// so that updateAuditTable's WHERE clause and the summaries target this row.
		if(Config.DatabaseLoggingEnabled) {
			String aDefaultManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
			theTask.setPdrReportId(itsDb.getSequence(conn,aDefaultManagementSchema,"PDR_REPORT_ID_SEQ"));
			String sql =  "INSERT INTO "+itsDb.getTableReference(aDefaultManagementSchema,"PDR_REPORT_AUDIT") 
					+ " (PDR_REPORT_ID, REPORT_TYPE, FILENAME, THREAD_ID, FILE_PROCESS_START, FILE_PROCESS_STATUS, EVENT_QUEUE_ID, FILE_ID, CONFIDENTIALITY)" 
					+ "  values (?,?,?,?,?,?,?,?,?)";
			try(PreparedStatement psql = conn.prepareStatement(sql)){

				int pos = 1;
				psql.setLong(pos++,theTask.getPdrReportId());
				psql.setString(pos++,theTask.getReportType());
				psql.setString(pos++,theTask.getFilename());
				psql.setInt(pos++,Config.ThreadId);
				// Needs itsFileProcessStartTime, which processFile sets just before this call.
				psql.setTimestamp(pos++, new Timestamp(this.itsFileProcessStartTime.getTime()));
				psql.setString(pos++, "PROCESSING");
				// Non-positive queue ids and blank file ids or confidentiality values are stored
				// as NULL, not as 0 or empty strings.
				if(theTask.getEventQueueId()<=0)
					psql.setNull(pos++,java.sql.Types.BIGINT);
				else
					psql.setLong(pos++, theTask.getEventQueueId());
				if(Util.isBlank(theTask.getFileId()))
					psql.setNull(pos++,java.sql.Types.VARCHAR);
				else
					psql.setString(pos++, theTask.getFileId());
				
				if(Util.isBlank(theTask.getConfidentiality()))
					psql.setNull(pos++,java.sql.Types.VARCHAR);
				else
					psql.setString(pos++, theTask.getConfidentiality());
				psql.executeUpdate();
				// Commits at once, so the PROCESSING row is stored before any data work on this
				// connection.
				conn.commit();
			}
			catch(Exception e) {
				Util_Logger.error(logger ,e,"Error inserting audit table: "+e.getMessage());
			}
		}
	}
		
	@Override
	@SuppressFBWarnings(value="SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification="Strings are from internal trusted code")
	public void updateAuditTable(Connection conn,pdrLoaderTask theTask,String theStatus,String theErrorMessage) throws ApplicationException
	{
		// Fixes the end time before it is written, so FILE_PROCESS_END is set whenever processFile
		// ran.
		updateEndDate();
		try {
			
			if(Config.DatabaseLoggingEnabled) {
				String aDefaultManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
				try( PreparedStatement psql = conn.prepareStatement("update "+itsDb.getTableReference(aDefaultManagementSchema,"PDR_REPORT_AUDIT") +
						" set FILE_PROCESS_STATUS = ?,FILE_PROCESS_RECORDS = ?,REPORT_SOURCE = ?,ERROR_MESSAGE = ?,FILE_GENERATE_TIME = ?,FILE_RECEIVE_TIME = ?,FILE_PROCESS_START = ?,FILE_PROCESS_END = ? where PDR_REPORT_ID = ?");) {
					int pos = 1;
					psql.setString(pos++,theStatus);
					psql.setInt(pos++,this.itsNoRecords);
					psql.setString(pos++,this.itsReportSource);
					if(Util.isBlank(theErrorMessage)) {
						psql.setNull(pos++,Types.VARCHAR);
					}
					else {
						// Over-long messages are cut, then trimmed again: a 1500-character message
						// keeps its first 1000 characters, minus any trailing spaces at the cut.
						int ERROR_LEN = 1000;
						String x = theErrorMessage.trim();
						if(x.length() > ERROR_LEN) {
							x = x.substring(0,ERROR_LEN).trim();
						}
						psql.setString(pos++, x);
					}

					if(this.itsFileGenerateTime != null)
						psql.setTimestamp(pos++, new Timestamp(this.itsFileGenerateTime.getTime()));
					else
						psql.setNull(pos++,Types.TIMESTAMP);
					if(this.itsFileReceiveTime != null)
						psql.setTimestamp(pos++, new Timestamp(this.itsFileReceiveTime.getTime()));
					else
						psql.setNull(pos++,Types.TIMESTAMP);
					if(this.itsFileProcessStartTime != null)
						psql.setTimestamp(pos++, new Timestamp(this.itsFileProcessStartTime.getTime()));
					else
						psql.setNull(pos++,Types.TIMESTAMP);
					if(this.itsFileProcessEndTime != null)
						psql.setTimestamp(pos++, new Timestamp(this.itsFileProcessEndTime.getTime()));
					else
						psql.setNull(pos++,Types.TIMESTAMP);
					psql.setLong(pos++, theTask.getPdrReportId());

					psql.executeUpdate();
				}
						
				for(pdrReportRecordProcess rrp:this.itsProcessedReportRecords) {
					rrp.updateReportAuditSummaryTable(conn,this.itsDb,theTask.getPdrReportId(),this.itsTask.getReportType());
				}
			}
			// The processed list is cleared and the connection committed even with logging off, so
			// a second call writes no summaries twice.
			this.itsProcessedReportRecords.clear();
			conn.commit();
			// The heartbeat is touched only for a successful file that loaded rows; the last busy
			// time is updated on every call that reaches it.
			if(this.itsNoRecords > 0 && theStatus.equalsIgnoreCase("SUCCESS"))
				pdrLoaderThreadManager.getInstance().updateHeartbeatFile();
			pdrLoaderThreadManager.getInstance().setLastBusyTime(TimeManager.getCurrDate());
		} catch (SQLException e) {
			Util_Logger.error(logger ,e,"Error updating audit table: "+e.getMessage());
		}
		
		//write log report
		if(theStatus.equalsIgnoreCase("SUCCESS") && this.itsNoRecords > 0) {
			pdrPerformanceRec rec = new pdrPerformanceRec();
			rec.setDataSource(this.itsReportSource);
			rec.setThreadId(Integer.toString(Config.ThreadId));
			rec.setStartDate(this.itsFileProcessStartTime);
			rec.setEndDate(this.itsFileProcessEndTime);
			rec.setThreadProcessStartDate(this.itsFileProcessStartTime);
			rec.setThreadProcessEndDate(this.itsFileProcessEndTime);
			//filename & extension
			rec.setFilename(theTask.getFilename());
			String aFilename = theTask.getFilename();
			// Splits at the last dot: "data.part.csv" gives filename "data.part" and extension
			// "csv"; without a dot the whole name stays the filename.
			int p = aFilename.lastIndexOf(".");
			if(p<0) {
				rec.setFilename(aFilename);
			}
			else {
				rec.setFilename(aFilename.substring(0,p));
				rec.setFileExtension(aFilename.substring(p+1));
			}
			rec.setFileId(theTask.getFileId());
			rec.setConfidentiality(theTask.getConfidentiality());
			// Trickle tasks are reported as BACKFILL, all others as TRANSACTIONAL.
			if(this.itsTask.getIsTrickle())
				rec.setJobType("BACKFILL");
			else
				rec.setJobType("TRANSACTIONAL");
			rec.setJobSize(this.itsNoRecords);
			rec.setJobSizeUnits(pdrPerformanceJobSizeUnits.ROWS);
			rec.setContentCreationDate(this.itsFileGenerateTime);
			rec.setEventReceivedDate(theTask.getEventReceivedDate());
			// A fresh random id for each performance record, with leg 0.
			rec.setGatewayTransactionId(UUID.randomUUID().toString());
			rec.setGatewayTransactionLeg(0);
			pdrMonitorManager.getInstance().addPerformanceRecord(rec);
		}
	}
	
	private void updateEndDate() {
		// Sets the end time once per file, and later calls keep it. Elapsed nanoseconds are
		// rounded up to whole milliseconds with a minimum of 1; for example, 2,300,000 ns gives 3
		// ms after the start time.
		if(this.itsFileProcessEndTime == null) {
			int duration = (int) Math.ceil( ( System.nanoTime() - this.itsStartTime) / 1000000. ); 
			if(duration <= 0)
				duration = 1;
			this.itsFileProcessEndTime = Util.dateOffset(this.itsFileProcessStartTime, duration, Calendar.MILLISECOND);
		}
	}
	
	@Override
	public void close() {
		if(this.itsReportRecord != null) {
			for(pdrReportRecordProcess rrp:this.itsReportRecord.values()){
				try {
					rrp.close();
				} catch (Exception e) {
					Util_Logger.warning(logger ,e,"Detected internal problem closing resources: "+e.getMessage());
				}
			}
		}
	}

}
