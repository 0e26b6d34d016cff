package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates an aseXML transaction file, either a zip holding one XML file or a bare XML file, and
 * records the outcome on an aseXMLDocumentInfo instead of throwing for validation failures.
 */
public class xmlTransactionFileParser
{
	private static Logger logger = LoggerFactory.getLogger(xmlTransactionFileParser.class);
	
	private String itsDataSource = null;
	
	public xmlTransactionFileParser(String theDataSource)
	{
		itsDataSource = theDataSource;
	}
		
	/**
	 * Validation stops at the first failing header check, so the error message always describes
	 * the first problem found. Any temp folder created for unzipping is always deleted before
	 * returning.
	 */
	public aseXMLDocumentInfo Parse(String theTransactionFile, boolean theReceiving, String theParticipant, String theSourceFileName) throws IOException
	{
		aseXMLDocumentInfo docInfo = new aseXMLDocumentInfo();
		BatcherDOMParserFactory factory = BatcherDOMParserFactory.getInstance();
		
		// What file types are we dealing with?
		boolean isZipFile = theTransactionFile.toUpperCase().endsWith(".ZIP");
		// Suffix checks are case-insensitive, so "a.zip" and "A.ZIP" are treated alike.
		boolean isAckFile = theTransactionFile.toUpperCase().endsWith(".ACK");
		
		// Can we validate TG and priority?
		boolean canValidateTG = Util.isBlank(factory.getAckTransactionGroup(itsDataSource));
		// Both flags are true only when no ack value is configured for this data source. A
		// configured ack group or priority therefore disables the matching filename check for .ACK
		// files.
		boolean canValidatePriority = Util.isBlank(factory.getAckTransactionPriority(itsDataSource));

		// Work folder, for unzipping files
		Path workDir = null;
		
		List<String> xmlFileList = new ArrayList<String>();
		
		// Use a finally block to always try to clean up, even if we encounter an exception or bug
		try
		{
			// If zip file, then unzip, and the xmlFileList should end up with the xml file name
			if (isZipFile)
			{
				try
				{
				// A fresh temp folder per call keeps concurrent parses from sharing extracted
				// files.
				workDir = Files.createTempDirectory("pdrBatcher_");
				xmlFileList = ZipUtilities.unzip(theTransactionFile, true, workDir.toAbsolutePath().toString());
				
				// We assume that we have one XML file in side the zip file
				if (xmlFileList.size() ==  1)
				{
					// Get the zip file info
					fsFileInfo zipFileInfo = new fsFileInfo(new File(theTransactionFile));
					
					// Extract info for the xml file
					fsFileInfo xmlFileInfo = new fsFileInfo(new File(xmlFileList.get(0)));
	
					// The xml file name should match the zip file name
					if (zipFileInfo.getName().equalsIgnoreCase(xmlFileInfo.getName()))
					{
						// ZIP file is valid
						docInfo.setZipIsValid(true);
					}
					else
					{
						// We have a zip file that has an XML file contained in the zip, but the zip filename does not match the xml filename
						docInfo.setZipIsValid(false);
						// The names are compared through fsFileInfo.getName(), so a zip and its
						// XML file match when those names agree ignoring case.
						docInfo.setErrorMessage(String.format("Detected misnamed XML file in zip file [%s]", theTransactionFile));
						Util_Logger.warning(logger, docInfo.getErrorMessage());
					}
				}
				else
				{
					// The zip archive is empty or holds more than one file
					docInfo.setZipIsValid(false);
					// The same message is used when the archive holds more than one file.
					docInfo.setErrorMessage(String.format("Detected empty zip file [%s]", theTransactionFile));
					Util_Logger.warning(logger, docInfo.getErrorMessage());
				}
				}
				catch(Exception error)
				{
					docInfo.setZipIsValid(false);
					docInfo.setErrorMessage(String.format("Unable to unzip file [%s]", theTransactionFile));
					Util_Logger.warning(logger, error, "%s", docInfo.getErrorMessage());
					
				}
			}
			else
			{
				// No sourceFileName, so don't check name
				if (theSourceFileName == null)
				{
					// With no source file name there is nothing to compare against, so the file
					// passes the name check.
					docInfo.setZipIsValid(true);
					xmlFileList.add(theTransactionFile);
				}
				else
				{
					// Get the xml file info
					fsFileInfo xmlFileInfo = new fsFileInfo(new File(theTransactionFile));
					if (xmlFileInfo.getName().equalsIgnoreCase(theSourceFileName))
					{
						docInfo.setZipIsValid(true);
						xmlFileList.add(theTransactionFile);
					}
					else
					{
						// The file name does not match the source file name
						docInfo.setZipIsValid(false);
						docInfo.setErrorMessage(String.format("Detected misnamed XML file in zip file [%s]", theTransactionFile));
						Util_Logger.warning(logger, docInfo.getErrorMessage());
					}
				}
			}
	
			// If we are valid, then parse the file
			if (docInfo.isZipValid())
			{
				// Parse the xml file
				aseXMLDocumentParser xmlParser = new aseXMLDocumentParser(itsDataSource);
	
				// Assume there is only one XML instance
				if (xmlFileList.size() > 0)
				{
					String xmlFileName = xmlFileList.get(0);
	
					// Parse the XML
					xmlParser.parser(xmlFileName, docInfo);
	
					// Could the schema be found?
					if (docInfo.isSchemaValid())
					{
						// The name taken here includes any extension. Later checks read its first
						// five characters.
						File xmlFile = new File(xmlFileName);
						String xmlFileNameNoExt = xmlFile.getName();
						
						// Check info within the header
						docInfo.setHeaderIsValid(true);
						
						// When this is false, a participant mismatch is only logged and the header
						// stays valid.
						boolean mustValidateParticipants = factory.getValidateParticipantId(itsDataSource);
		
						// We must have a 'From' participant ID
						if ( Util.isBlank(docInfo.getFromName() ))
						{
							docInfo.setHeaderIsValid(false);
							docInfo.setErrorMessage(String.format("Missing From participant in transaction header in XML filename [%s]", xmlFileNameNoExt));
							Util_Logger.warning(logger, docInfo.getErrorMessage());
						}
						else if (!theReceiving && !Util.isBlank(theParticipant))
						{
							// We can check destination folder
							if (!docInfo.getFromName().equalsIgnoreCase(theParticipant))
							{
								// This is a warning if not set in config, otherwise a validation error
								String err = String.format("From participant [%s] does not match destination folder [%s]", docInfo.getFromName(), theParticipant);
								
								// If validate participant mismatch, then the header validation fails
								if (mustValidateParticipants)
								{
									docInfo.setHeaderIsValid(false);
									docInfo.setErrorMessage(err);
								}
								
								// Log a warning
								Util_Logger.warning(logger, err);
							}
						}
		
						// We must have a 'To' participant ID
						if (docInfo.isHeaderValid())
						{
							if (Util.isBlank(docInfo.getToName() ))
							{
								docInfo.setHeaderIsValid(false);
								docInfo.setErrorMessage(String.format("Missing To participant in transaction header in XML filename [%s]", xmlFileNameNoExt));
								Util_Logger.warning(logger, docInfo.getErrorMessage());
							}
							else if (theReceiving && !Util.isBlank(theParticipant))
							{
								// We can check source folder
								if (!docInfo.getToName().equalsIgnoreCase(theParticipant))
								{
									// This is a warning if not set in config, otherwise a validation error
									String err = String.format("To participant [%s] does not match source folder [%s]", docInfo.getToName(), theParticipant);
									
									// If validate participant mismatch, then the header validation fails
									if (mustValidateParticipants)
									{
										docInfo.setHeaderIsValid(false);
										docInfo.setErrorMessage(err);
									}
									
									// Always log a warning
									Util_Logger.warning(logger, err);
								}
							}
						}
		
						// We must have a Transaction Group Code
						if (docInfo.isHeaderValid() && Util.isBlank(docInfo.getTransGroup()))
						{
							docInfo.setHeaderIsValid(false);
							docInfo.setErrorMessage(String.format("Missing Transaction Group in transaction header in XML filename [%s]", xmlFileNameNoExt));
							Util_Logger.warning(logger, docInfo.getErrorMessage());
						}
		
						if (docInfo.isHeaderValid())
						{
							// Check for mismatch between xml content and filename. NOTE: The xmlFileName
							// is not used anywhere else, so we just look at the filename
							// Missing parameters are already checked
		
							if (xmlFileNameNoExt.length() > 5)
							{
								// Characters 0 to 3 hold the transaction group, and character 4
								// holds the priority.
								String xmlTransGroup = xmlFileNameNoExt.substring(0, 4);
								String xmlTransPrior = xmlFileNameNoExt.substring(4, 5);
				
								// We must have a priority
								if (Util.isBlank(docInfo.getPriority()))
								{
									docInfo.setHeaderIsValid(false);
									docInfo.setErrorMessage(String.format("Missing priority in transaction header in XML filename [%s]", xmlFileNameNoExt));
									Util_Logger.warning(logger, docInfo.getErrorMessage());
								}
								else
								{
									// Test for priority mismatch, either no ack, or ack we can validate
									boolean doTest = true;
									
									// Skip the test for ack files when an ack priority is configured
									if ( isAckFile && !canValidatePriority )
									{
										doTest = false;
									}
									
									if (doTest)
									{
										// Check priority starts with the priority character of the filename
										if (!docInfo.getPriority().toUpperCase().startsWith(xmlTransPrior.toUpperCase()))
										{
											docInfo.setHeaderIsValid(false);
											docInfo.setErrorMessage( String.format("Transaction priority [%s] mismatch with XML filename [%s]", docInfo.getPriority(), xmlFileNameNoExt));
											Util_Logger.warning(logger, docInfo.getErrorMessage());
										}
									}
								}
				
								// We must be able to identify a group code
								if (Util.isBlank(docInfo.getTransGroup()))
								{
									docInfo.setHeaderIsValid(false);
									docInfo.setErrorMessage(String.format("Missing transaction group in transaction header in XML filename [%s]", xmlFileNameNoExt));
									Util_Logger.warning(logger, docInfo.getErrorMessage());
								}
								else
								{
									// Test for transaction group mismatch, either no ack, or ack we can validate
									boolean doTest = true;
									
									// Skip the test for ack files when an ack transaction group is configured
									if (isAckFile  && !canValidateTG )
									{
										doTest = false;
									}
									
									// If we need to do the test
									if (doTest)
									{
										// Check transaction group matches filename
										if (!docInfo.getTransGroup().equalsIgnoreCase(xmlTransGroup))
										{
											docInfo.setHeaderIsValid(false);
											docInfo.setErrorMessage(String.format("Transaction group [%s] mismatch with XML filename [%s]", docInfo.getTransGroup(), xmlFileNameNoExt));
											Util_Logger.warning(logger, docInfo.getErrorMessage());
										}
									}
								}
							}
							else
							{
								// Invalid XML file name
								docInfo.setZipIsValid(false);
								docInfo.setErrorMessage(String.format("Detected invalid XML filename [%s]", xmlFileNameNoExt));
								Util_Logger.warning(logger, docInfo.getErrorMessage());
							}
						}
					}
				}
			}
		}
		finally
		{
			// We created a temp folder to work in, so clean up
			try
			{
				// workDir is null unless a zip was processed, and the temp folder is deleted only
				// in that case.
				if (workDir != null)
				{
					FileUtils.deleteDirectory(workDir.toFile());
				}
			}
			catch(Exception e)
			{
				// workDir is non-null whenever this catch runs, because deleteDirectory is reached
				// only after the null check.
				Util_Logger.warning(logger, e, "Unable to clean up working directory: [%s]",workDir.toString());
			}
		}
		return docInfo;
	}
}
