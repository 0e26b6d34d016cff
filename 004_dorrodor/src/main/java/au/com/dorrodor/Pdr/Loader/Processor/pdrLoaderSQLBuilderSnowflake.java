package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.snowflake.client.jdbc.SnowflakeConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderSQLBuilderSnowflake extends pdrLoaderSQLBuilderStandard
{
	private static Logger logger = LoggerFactory.getLogger( pdrLoaderSQLBuilderSnowflake.class );
	
	/** Delimeter used to separated fields in staging filename */
	public static final char STAGE_FILENAME_DELIM = '$';

	/** Incoming file will be processed immediately */
	public static final String LOAD_IMMEDIATE = "IMMED";
	
	/** Incoming file will be processed in a batch load */
	public static final String LOAD_BATCH = "BATCH";
	
	/** Name of the default staging area to upload CSV files to */
	private static final String DEFAULT_STAGE_NAME = "pdrLoaderCSV";
	
	/** Filename of the staging file (on disk) currently being constructed */
	private String itsStageFilename;
	
	/** Full local path to staging file currently being constructed */
	private String itsLocalFilename;
	
	/** Java FileWriter to staging file */
	private FileWriter fw;
	
	/** Java PrintWriter to fw */
	private PrintWriter pw;
	
	/** CsvWriter on staging file */
	private CsvWriter w;
	
	/** Number of rows in current Insert/Update execution - used to flag end of batch */
	private int itsNoRows=0;

	/** Flag denoting whether we're dealing with insert or update parameters */
	private boolean itsHasInsertParams=false, itsHasUpdateParams=false;
	
	/** Name of the internal staging area loads should be uploaded to */
	private String itsStageName;
	
	/** Columns in staging file */
	private List<String> csvColumns=new ArrayList<>();
	
	/** Flag denoting whether or not the file is to be immediately merged into the database or not (IE are all rows in the file of sufficient priority to merit immediate processing */
	private boolean itsImmediateMerge=true;
	
	@Override
	public String getID()
	{
		return "SNOWFLAKE";
	}
	
	@Override
	public pdrLoaderSQLStagingMergeInt getMergeImplementation()
	{
		// V1 is the default; only a param1 of "v2" (any case) selects V2.
		pdrLoaderSQLStagingMergeInt plsqlsmi = new pdrLoaderSQLSnowflakeMergeV1();
		if ( !Util.isBlank( this.getParam1() ) )
		{
			if ( this.getParam1().equalsIgnoreCase( "v2") )
				plsqlsmi = new pdrLoaderSQLSnowflakeMergeV2();
		}
		Util_Logger.info( logger, "Using merge implementation [%s]", plsqlsmi.getIdentifier() );
		return plsqlsmi;
	}
	
	public static String getStageName()
	{
		// Falls back to DEFAULT_STAGE_NAME when sql_staging_area_names is not configured.
		return ConfigurationManager.getInstance().getProperty( "sql_staging_area_names", DEFAULT_STAGE_NAME );
	}
	
	/** Derive variables necessary for creation of and uploading to staging file */
	private void deriveStageVariables( List<pdrReportRecordMapping> theRecordMappings )
	{
		for ( int i=0; i < theRecordMappings.size(); i++ )
		{
			pdrReportRecordMapping _rrm = theRecordMappings.get( i );
			// Column order here sets both the CSV header and the order values are written in
			// applyParameters, so the two must stay in step.
			csvColumns.add( _rrm.getDestinationColumn() );
		}

		itsStageName = pdrLoaderSQLBuilderSnowflake.getStageName();
	}
	
	@Override
	public void createPreparedStatementInsert( Connection theConn, DbHandler theDb
			, pdrLoaderTask theTask
			, pdrReportRecord theReportRecord
			, pdrRowFilterInt[] theRowFilter
			, List<pdrReportRecordMapping> theRecordMappings ) throws Exception
	{
		// Stage variables are derived once per builder; columns are appended, so deriving again
		// would duplicate the header columns.
		if ( Util.isBlank( itsStageName ) )
			deriveStageVariables( theRecordMappings );
	}

	@Override
	public void createPreparedStatementUpdate( Connection theConn, DbHandler theDb
			, pdrLoaderTask theTask
			, pdrReportRecord theReportRecord
			, pdrRowFilterInt[] theRowFilter
			, List<pdrReportRecordMapping> theRecordMappings ) throws Exception
	{
		if ( Util.isBlank( itsStageName ) )
			deriveStageVariables( theRecordMappings );
	}

	private void applyParameters( Connection theConn, DbHandler theDb
			, pdrLoaderTask theTask
			, pdrReportRecord theReportRecord
			, List<pdrReportRecordMapping> theRecordMappings
			, String[] thePdrDataRow ) throws ApplicationException, SQLException
	{
		// Set parameters in the currently-open staging file...opening the staging file if required
		try
		{
			// The staging file is opened lazily on the first row of each batch, since executeBatch
			// closes it after upload.
			if ( w == null )
				createStagingFile( theReportRecord, theTask.getFileId(), theTask.getPriority() );
		}
		catch ( Exception e )
		{
			// A failure here is only logged; w then stays null and the column loop below fails on
			// it.
			Util_Logger.error( logger, e, "Error creating staging file: " + e.getMessage() );
		}

		// Process columns
		for ( int i=0; i < theRecordMappings.size(); i++ )
		{
			pdrReportRecordMapping _rrm = theRecordMappings.get( i );
	        w.put( this.getColumnData( _rrm, thePdrDataRow, theConn, theDb, theTask, theReportRecord ) );
		}
			
		// Reached end of row - increment loop
		w.nl();
		// Row count drives both the upload decision and the size of the array returned from
		// executeBatch.
		itsNoRows++;	
	}
	
	@Override
	public void applyInsertParameters( Connection theConn, DbHandler theDb
			, pdrLoaderTask theTask
			, pdrReportRecord theReportRecord
			, List<pdrReportRecordMapping> theRecordMappings
			, String[] thePdrDataRow ) throws ApplicationException, SQLException
	{
		// Inserts and updates are never mixed in one staging file: once update rows are written,
		// insert rows are ignored until a new staging file is created.
		if ( !itsHasUpdateParams )
		{
			applyParameters( theConn, theDb, theTask, theReportRecord, theRecordMappings, thePdrDataRow );
			itsHasInsertParams = true;
		}
	}

	private int[] executeBatch( Connection theConn ) throws ApplicationException, SQLException
	{
		// Returned array always has one entry per staged row, even when the upload fails, because
		// the count is read before any work; entries stay 0 unless the whole upload succeeds.
		int[] _noRowRet = new int[itsNoRows];
		
		if ( itsNoRows > 0 )
		{
			// Having completed a batch of rows, close any open resources
			try
			{
				// Close existing file
				Util_Logger.debug( logger, "Uploading staging file [" + itsStageFilename + "] with [" + itsNoRows + "] rows" );
				// The writers must be flushed and closed before upload so the stream reads the
				// complete file, including the last rows.
				closeResources();
				File _file = new File( itsLocalFilename );
				
				// Upload data to named staging area
				try ( FileInputStream fileInputStream = new FileInputStream( _file ) )
				{
				  // Uploads under the stage filename so the merge and REMOVE below can refer to
				  // exactly this file.
				  theConn.unwrap( SnowflakeConnection.class).uploadStream( itsStageName, null, fileInputStream, itsStageFilename, true );
				}
			
				// Execute statements to merge staged files into target tables (deleting afterwards)
				if ( this.itsImmediateMerge )
				{
					try (Statement theStatement = theConn.createStatement())
					{
						// Merge must finish before the REMOVE; removing first would lose the
						// staged rows.
						this.getMergeImplementation().processSingleStageFile( theConn, itsStageName, itsStageFilename, csvColumns );
						String sql = "REMOVE @" + itsStageName + "/" + itsStageFilename;
						theStatement.execute( sql );
						Util_Logger.debug( logger, "Cleaned up staging file [" + itsStageFilename + "]" );
					}
				}
				else
					Util_Logger.debug( logger, "Created stage file [" + itsStageFilename + "] for later batch processing into database tables" );
				
				// N.B. Java JDBC Batch requires int[] to be populated even though we've not actually performed Insert/Update
				for ( int i=0; i < _noRowRet.length; i++ )
					_noRowRet[i] = 1;
				
				// Successfully finished batch - reset row count 
				itsNoRows = 0;
			}
			catch ( Exception e )
			{
				Util_Logger.error( logger, e, "Error loading staging file " + itsStageFilename + " to database" );
			}
			finally
			{
				try
				{
					// The local file is deleted whether or not the upload succeeded, so a failed
					// batch leaves nothing to retry from disk.
					FileUtilities.deleteFile( itsLocalFilename );
				}
				catch ( Exception e ) {}
			}
		}
		
		return _noRowRet;
	}

	@Override
	public int[] executeInsertBatch( Connection theConn ) throws ApplicationException, SQLException
	{
		return executeBatch( theConn );
	}
	
	@Override
	public void applyUpdateParameters( Connection theConn, DbHandler theDb
			, pdrLoaderTask theTask
			, pdrReportRecord theReportRecord
			, pdrRowFilterInt[] theRowFilter
			, List<pdrReportRecordMapping> theRecordMappings
			, String[] thePdrDataRow ) throws ApplicationException, SQLException
	{
		// Mirror of the insert rule: update rows are ignored once insert rows have been written to
		// the current file.
		if ( !itsHasInsertParams )
		{
			applyParameters( theConn, theDb, theTask, theReportRecord, theRecordMappings, thePdrDataRow );
			itsHasUpdateParams = true;
		}
	}

	@Override
	public int[] executeUpdateBatch( Connection theConn ) throws ApplicationException, SQLException
	{
		return executeBatch( theConn );
	}
	
	private void createStagingFile( pdrReportRecord theReportRecord, String theFileId, int thePriority ) throws IOException, ApplicationException
	{
		// Close open staging file (if any) and create new
		closeResources();
		
		// New staging filename in the configured temporary folder
		ConfigurationManager _cfg = ConfigurationManager.getInstance();
		String _tempDir = _cfg.getProperty( "file_temp_dir" );
		int _priorityLimit = Integer.parseInt( _cfg.getProperty( "file_load_batch_priority_limit", "9999" ) );
		pdrConfigManager _mgr = pdrConfigManager.getInstance();
		// A priority below file_load_batch_priority_limit (default 9999) marks the file for
		// immediate merge; equal or higher priorities are left in the stage for batch processing.
		itsImmediateMerge = ( _priorityLimit > thePriority );
		// Name is <IMMED|BATCH>$<priority padded to 4 digits>$<fileId>-<report
		// key>$<TABLE>$<timestamp>.CSV, e.g. priority 7 gives "IMMED$0007$...". The '$' delimiter
		// lets later processing split the name back into these fields.
		itsStageFilename = ( itsImmediateMerge ? LOAD_IMMEDIATE : LOAD_BATCH ) + STAGE_FILENAME_DELIM + String.format("%04d", thePriority ) + STAGE_FILENAME_DELIM + theFileId 
				+ "-" + _mgr.buildReportRecordKey( theReportRecord.getReportName(), theReportRecord.getReportSubType(), theReportRecord.getVersion() )
				+ STAGE_FILENAME_DELIM + theReportRecord.getDestinationTable().toUpperCase()
				+ STAGE_FILENAME_DELIM + Util.dateToStr( TimeManager.getCurrDate(), "yyyyMMddHHmmss_SSSSSS" );
		itsStageFilename += ".CSV";
		itsLocalFilename = _tempDir + "/" + itsStageFilename;

		// Create writer to local file system
		this.fw = new FileWriter( new File( itsLocalFilename ) );
	    this.pw = new PrintWriter( fw );
		this.w = new CsvWriter( pw );
		// Flags and row count are cleared per file, so the insert/update choice is made afresh for
		// each staging file.
		itsNoRows=0;
		itsHasInsertParams=false;
		itsHasUpdateParams=false;
		
		// Output header row to staging file
		for ( String theColumn: csvColumns )
		{
			w.put( theColumn );
		}
		
		// Reached end of row
		w.nl();		
	}
	
	/**
	 * Safe to call repeatedly; each writer is nulled after closing, and w == null is what triggers
	 * a new staging file.
	 */
	private void closeResources()
	{
		if ( w != null )
		{
			w.flush();
			w.close();
			w = null;
		}
		
		if ( pw != null )
		{
			pw.flush();
			pw.close();
			pw = null;
		}
		
		if ( fw != null )
		{
			try
			{
				// Flush/close failures on the underlying writer are ignored so the remaining
				// cleanup still completes.
				fw.flush();
			}
			catch ( Exception e ) {}
			try
			{
				fw.close();
			}
			catch ( Exception e ) {}
			fw = null;
		}
	}
	
	@Override
	public void close()
	{
		closeResources();
	}

	@Override
	public boolean doPeriodicCleanup()
	{
		// N.B. Snowflake implements this feature...so return true
		return true;
	}

	@SuppressFBWarnings( value = {"SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE"}, justification="Parameters are application configuration. No significant SQL injection risk" )
	@Override
	public void runPeriodicCleanup()
	{
		try
		{
			String _stageName = pdrLoaderSQLBuilderSnowflake.getStageName();
			if ( !Util.isBlank( _stageName ) )
			{
				Util_Logger.info( logger, "Performing clean up of staging area [" + _stageName + "]" );
				
				Connection theConn=null;
				try
				{
					theConn = DbManager.getDbConnection();
			
					try (Statement stmt = theConn.createStatement())
					{
						// Deletes staged files older than the configured age in minutes; each
						// returned row is a message that is logged.
						String sql = "CALL remove_stage_files( '" + _stageName + "', " + getPeriodicCleanupMaxAgeMins() + ", false )";
						try (ResultSet _rs = stmt.executeQuery( sql ))
						{
							while ( _rs.next() )
							{
								Util_Logger.info( logger, _rs.getString( 1 ) );
							}
						}
					}
				}
				finally
				{
					// Connection is released even if the call fails.
					DbManager.freeDbConnection( theConn );
				}
			}
		}
		catch( Exception e )
		{
			// Errors are logged without rethrowing so a failed cleanup does not stop loading.
			Util_Logger.errorNoRaise( logger, e, "Error performing staging area cleanup: " + e.getMessage() );
		}
	}
}
