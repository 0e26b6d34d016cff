package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;

import java.sql.Connection;
import java.util.List;

/**
 * Loads staged csv data into the target table. Both methods take the stage name without "@" and
 * return the number of rows processed; the multiple-file form matches files by pattern and reads
 * csv headers from one sample file.
 */
public interface pdrLoaderSQLStagingMergeInt
{
	/**
	 * Identifier for this implementation
	 * 
	 * @return the identifier of this implementation
	 */
	String getIdentifier();

	
	/**
	 * Merge into the specified SQL target table the single staging file provided via the parameters.
	 * 
	 * @param theStageName - snowflake staging area name (not prefixed by @)
	 * @param theStagingFile - file in the stage to process
	 * @param theCsvColumns - column names as identified in the csv data
	 * @throws ApplicationException
	 */
	int processSingleStageFile( Connection conn, String theStageName, String theStagingFile, List<String> theCsvColumns ) throws ApplicationException;

	
	/**
	 * Merge into the specified SQL target table the staging file regular expression provided via the parameters.
	 * 
	 * @param theStageName - snowflake staging area name (not prefixed by @)
	 * @param theStageRegex - file name regular expression to process.  All files in the stage which match this will be processed.
	 * @param theSampleStageFile - One file sampled from the stage which will be used to identify the available columns in the csv
	 * @throws ApplicationException
	 */
	int processMultipleStageFiles( Connection conn, String theStageName, String theStageRegex, String theSampleStageFile ) throws ApplicationException;
}
