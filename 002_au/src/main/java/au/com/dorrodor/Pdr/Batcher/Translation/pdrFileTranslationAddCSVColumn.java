package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a column at the front of a CSV file. The first line receives the column name, and every
 * other line receives the value.
 */
public class pdrFileTranslationAddCSVColumn extends pdrFileTranslationBase implements pdrFileTranslationInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationAddCSVColumn.class);

	// Parameters and options
	private static final String PARAM_NAME = "name";
	private static final String PARAM_VALUE = "value";
	private static final String PARAM_IF_NOT_EXISTS = "ifnotexists";

	public pdrFileTranslationAddCSVColumn()
	{
		super("ADD_CSV_COLUMN");
		super.registerParam("n", PARAM_NAME, true, "Name of column to add");
		super.registerParam("v", PARAM_VALUE, true, "Value of column to add");
		super.registerOption("e", PARAM_IF_NOT_EXISTS, "Set this flag to skip if the column already exists");
	}

	@Override
	public boolean acceptFile(fsFileInfo theFile)
	{
		// The match has no dot, so any name ending in "csv", ignoring case, is accepted.
		return theFile.getFilename().toUpperCase().endsWith("CSV");
	}

	@Override
	public boolean getChangesPayload()
	{
		// Yes, we are translating the payload
		return true;
	}

	@Override
	protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
	{
		List<fsFileInfo> fiList = new ArrayList<fsFileInfo>();
		
		// Get the name and value
		String 	name = getParam(PARAM_NAME),
				value = getParam(PARAM_VALUE);
		boolean checkIfExists = hasParam(PARAM_IF_NOT_EXISTS);

		// File names
		String srcFileName = theWorkingDirectory + "/" + theFile.getFilename();
		String outFileName = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
		
		// File flags
		long	lineCount = 0;
		String	lineStr = "";
		boolean addColumn = true;

		// Add the output file and the current flag
		try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(outFileName)) )
		{			
            try(BufferedReader br = new BufferedReader( new FileReader(srcFileName, StandardCharsets.UTF_8) ) )
            {
				// Line endings are normalised to the platform separator, and no newline follows
				// the last line.
				while( ( lineStr = br.readLine() ) != null )
				{
					lineCount++;
					
					// If not first line, emit the newline character
					if (lineCount > 1)
					{
						writer.newLine();
					}
					
					// if this is the first line of the file, add the title of the column
					if (lineCount == 1)
					{
						// Cycle through the columns
						List<String> headerList = Util.getList(lineStr, ',');
						for (String headerField : headerList)
						{
							if (headerField != null)
							{
								// Test for existence of the new column in the header
								if (headerField.equalsIgnoreCase(name) )
								{
									// If column exists and flag set, then skip adding it
									if (checkIfExists)
									{
										// Do nothing, as column already exists
										addColumn = false;
									}
									else
									{
										// Throw the error
										throw new Exception("Cannot add column [" + name + "] as it already exists in the source file");
									}
								}
							}
						}
					}
					
					if (addColumn)
					{
						// Write column value
						if (lineCount == 1)
						{
							writer.write(name);		// The column name
						}
						else
						{
							// If this is not the first line and the value is not NULL, then write out the column value
							if ( !value.equalsIgnoreCase("NULL"))
							{
								writer.write(value);	// The column value, but first line is title only so not required
							}
						}
						
						// Write the comma separator
						writer.write(",");
					}
					
					// Write the whole existing line
					writer.write(lineStr);
				}
            }
            catch(Exception error)
            {
    			Util_Logger.error(logger, error, "Error processing ADD_CSV_COLUMN translation: " + error.getMessage());
            }
		}
		
		// Check if the last modified date is set
		if (theFile.getModifiedDate() != null)
		{
			// Set the last modified date so that the file stays in sequence if looking for files in order
			File updFile = new File(outFileName);
			// Carrying over the source time keeps files in order when they are picked up by
			// modification time.
			updFile.setLastModified( theFile.getModifiedDate().getTime() );
		}
		
		// Rename the temporary file to the actual path
		FileUtilities.renameFile(outFileName, srcFileName);

		// Create a new entry for the output file
		fsFileInfo csvFile = new fsFileInfo(theFile);
		csvFile.setFileParameters(new File(srcFileName));
		fiList.add(csvFile);
		
		// Done
		return fiList;
	}

	@Override
	public String getDescription()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Add CSV Column");
		sb.append("\n");
		sb.append("Name: " + getParamRaw(PARAM_NAME));
		sb.append("\n");
		sb.append("Value: " + getParamRaw(PARAM_VALUE));

		if (hasParam(PARAM_IF_NOT_EXISTS))
		{
			sb.append("\nIf column does not exist");
		}
		
		return sb.toString();
	}
}
