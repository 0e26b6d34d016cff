/*
 * Reads a comma-separated file line by line and routes each line, by its position and leading
 * letter, to the header, block-info or data handler. deriveTaskParametersFromFile first fills task
 * fields from the header line alone. processFileContents then reads the whole file, skips data
 * lines up to the task's start line, and stops early when the thread is told to stop.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrLoaderFileBaseDataCSV extends pdrLoaderFileBaseData {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileBaseDataCSV.class);
	/**
	 * One-based number of the line being handled; it is shared with processLine to pick the header
	 * and to skip data lines.
	 */
	protected int itsLineNo;
	
	@Override
	public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException {
		super.deriveTaskParametersFromFile(theTask);
		File f = new File(theTask.getPath());
		if(f.exists()) {
			// Only the first line is read; a missing file leaves the task with what the superclass
			// set.
			try(BufferedReader aReader = new BufferedReader(new FileReader(f))) {
				String aLine = aReader.readLine();
				if(aLine != null) {
					String[] aColumns = Util.getColumns(aLine, ',');
					if(aColumns != null) {
						//additional variables						
						if(aColumns.length > 2) {
							// Column 2 gives both the file id and the report type, minus
							// "_LEGACY": "ABC_LEGACY" becomes "ABC".
							theTask.setDataSource(aColumns[1]);
							theTask.setFileId(aColumns[2]);
							theTask.setReportType(Util.replaceAll(aColumns[2], "_LEGACY", ""));
						}
						if(aColumns.length > 4) {
							theTask.setConfidentiality(aColumns[4]);
						}
						if(aColumns.length > 7) {
							// Lock entity is report type, queue id and confidentiality joined by
							// underscores; a non-blank column 9 replaces the queue id with the
							// group id.
							theTask.setEventQueueId(Long.parseLong(aColumns[7]));
							theTask.setLockEntity(theTask.getReportType()+"_"+theTask.getEventQueueId()+"_"+theTask.getConfidentiality());
						}
						if(aColumns.length > 9 && !Util.isBlank(aColumns[9])) {
							theTask.setEventGroupId(Long.parseLong(aColumns[9]));
							theTask.setLockEntity(theTask.getReportType()+"_"+theTask.getEventGroupId()+"_"+theTask.getConfidentiality());
						}
						// Column 8 overrides the report type after the lock entity is built, so
						// the lock keeps the type derived from column 2.
						if(aColumns.length > 8 && !Util.isBlank(aColumns[8])) {
							theTask.setReportType(aColumns[8]);
						}						
					}
				}
			}
			catch(Exception e) {
				// A non-numeric id is only logged, and fields set before it keep their values.
				Util_Logger.errorNoRaise(logger ,e,"Error reading file type from file "+theTask.getPath()+": "+e.getMessage());
			}

		}
		
	}

	/**
	 * Drops the first four columns: ten columns give six. Fewer than four throws
	 * NegativeArraySizeException.
	 */
	protected String[] stripHeader(String[] theColumns)
	{
		String[] retVal = new String[theColumns.length-4];
		System.arraycopy(theColumns, 4, retVal, 0, retVal.length);
		return retVal;
	}
	
	private void processLineFirst(String theLine,pdrLoaderTask theTask) throws Exception {
		try {
			setReportSource(theTask.getDataSource());
			String[] aColumns = Util.getColumns(theLine, ',');
			// The generate time is columns 5 and 6 joined by a space and parsed with the database
			// date format.
			setFileGenerateTime(aColumns[5]+" "+aColumns[6]);
		} catch(Exception e) {
			Util_Logger.error(logger ,e, "Error processing first line "+theLine+": "+e.getMessage());
		}
	}
	
	
	protected abstract void processLineInfo(Connection conn,String theLine) throws Exception;
	protected abstract void processLineData(Connection conn,String theLine) throws Exception;	
	
	protected void processLine(Connection conn,String theLine,pdrLoaderTask theTask) throws ApplicationException {
		try {
			if(theLine != null) {
				if(this.itsLineNo == 1)
					processLineFirst(theLine,theTask);
				else if(theLine.startsWith("I"))
					processLineInfo(conn,theLine);
				else if(theLine.startsWith("D")) {
					// Data lines at or before the start line are skipped, so a resumed file does
					// not reload rows.
					if(this.itsLineNo > theTask.getStartLineNumber())
						processLineData(conn,theLine);
				}
				else if(!theLine.startsWith("C") && !Util.isBlank(theLine)) {
					Util_Logger.error(logger ,"Detected invalid record in file "+theTask.getPath()+" on line "+this.itsLineNo+": "+theLine);
				}
			}
		} catch (Exception e) {
			Util_Logger.error(logger ,e, "Error processing file on line "+this.itsLineNo+": "+theLine);
		}
	}

	@Override
	public int processFileContents(Connection conn,pdrLoaderTask itsTask,pdrLoaderThreadStatusInt threadStatus) throws ApplicationException {
		this.itsLineNo=0;
		String aLine="";
		try(BufferedReader aReader = new BufferedReader(new FileReader(itsTask.getPath()))) {
			do {
				aLine = aReader.readLine();
				this.itsLineNo++;
				if(aLine != null) {
					if(!threadStatus.getIsRunning()) {
						Util_Logger.info(logger ,"Detected stop signal, ceasing processing file on line "+itsLineNo);
						itsTask.setIsPriorityBumping(true);
						this.itsLineNo--;
						break;
					}
					else
						processLine(conn, aLine,itsTask);
				}
			}while(!itsTask.getIsPriorityBumping() && aLine != null);
		}
		catch(Exception e) {
			Util_Logger.error(logger ,e, "Error processing file on line "+this.itsLineNo+": "+e.getMessage());
		}
		// At end of file the counter is one past the last line, so a 10-line file returns 11. The
		// return is never below the start line.
		return Math.max(this.itsLineNo,itsTask.getStartLineNumber());
	}
}
