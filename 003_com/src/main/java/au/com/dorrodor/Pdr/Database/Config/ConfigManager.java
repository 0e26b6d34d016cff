/*
 * Loads a database update package, either a zip or an already unpacked folder, by reading its
 * schema.xml into a DatabaseSchemaConfig with XStream. The loaded model is then normalised, sorted
 * by each element's Order and validated, and is kept as the current configuration of one
 * process-wide instance. Callers run loadConfig before getConfig, createHeading or createSummary;
 * until a load succeeds those return null or empty text. saveConfig goes the other way: it writes
 * a model back to schema.xml, zips it with the given scripts and moves the zip into an output
 * folder. Script parameters, install options and the package object are held here for other code
 * to share.
 */
package au.com.dorrodor.Pdr.Database.Config;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Common.Zip.ZipUtilities;
import au.com.dorrodor.Pdr.Database.Engine.DatabasePackage;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@SuppressFBWarnings(
	value   = { "EI_EXPOSE_REP" },
	justification = "Configuration is consumed by trusted code" 
)

public class ConfigManager
{	
	// Shared by the single instance; every log line from loading and validation goes through it.
	static private Logger logger = LoggerFactory.getLogger(ConfigManager.class);
	
	public static final String VARIABLE_DATABASE_USER     = "DATABASE_USER";
	public static final String VARIABLE_DATABASE_PASSWORD = "DATABASE_PASSWORD";
	public static final String VARIABLE_TABLESPACE_DIR    = "TABLESPACE_DIR";
	public static final String VARIABLE_PATH_SEP          = "PATH_SEP";
	
	// Highest schema version this code accepts; loadConfig compares it against the package's
	// Version attribute both as text and as a number.
	final private static String SUPPORTED_SCHEMA = "1.0";
	
	public static final String INSTALL_OPTION_CREATE_SCHEMA        = "Create Schema/apply grants";
	
	// Set only at the end of a successful loadConfig, so a failed load leaves the previous
	// configuration in place.
	private DatabaseSchemaConfig itsConfig;
	
	private Map<String, String> itsScriptParams;
	
	private List<String> itsInstallPackOptions;
	
	private DatabasePackage itsDatabasePackage;
	
	// Singleton pattern
	private static class SingletonHolder 
	{
		/**
		 * The holder idiom creates the instance on first use of getInstance, and the JVM's class
		 * initialisation makes that creation happen once.
		 */
		@SuppressWarnings("synthetic-access")
		private static ConfigManager instance = new ConfigManager();
	}

	private ConfigManager()
	{
	}

	public static ConfigManager getInstance()
	{
		return SingletonHolder.instance;
	}

	// Upper-cases and trims table and column names so that later comparisons need not care how the
	// XML spelled them. It also turns each SQL entry's Database text into the DatabaseType enum. A
	// null list is skipped.
	private void adjustPrerequistes(List<Check> theChecks)
	{
		
		if (theChecks != null)
		{
			for (Check c : theChecks)
			{
				if (!Util.isBlank(c.Table))
				{
					c.Table = c.Table.toUpperCase().trim();
				}
				
				if (!Util.isBlank(c.Column))
				{
					c.Column = c.Column.toUpperCase().trim();
				}
				
				if (c.DBSQL != null)
				{
					for (DBSQL dbSQL : c.DBSQL)
					{
						if (!Util.isBlank(dbSQL.DatabaseStr))
						{
							// valueOf needs an exact constant name, so " oracle " becomes ORACLE,
							// while an unrecognised name throws IllegalArgumentException and stops
							// the load before validation runs.
							dbSQL.Database = DatabaseType.valueOf(dbSQL.DatabaseStr.trim().toUpperCase());
						}
					}
				}
			}
		}
	}
	
	// Normalises a table's name and its column names to upper case without surrounding spaces,
	// matching what adjustPrerequistes does for checks.
	private void adjustTable(Table theTable)
	{
		// Missing names are reported later by validateConfig
		if (theTable.Name != null)
		{
			theTable.Name = theTable.Name.toUpperCase().trim();
		}
		
		if (theTable.Columns != null)
		{			
			for (Column column : theTable.Columns)
			{
				if (column.Name != null)
				{
					column.Name = column.Name.toUpperCase().trim();
				}
			}
		}
	}
	
	// Runs before validateConfig, so validation sees names that are already normalised and lists
	// that are already sorted.
	private void postProcess(DatabaseSchemaConfig theSchemaConfig)
	{	
		// Stamping the date also fixes the timestamp folder that
		// DatabaseSchemaConfig.getOutputFolder returns for this load.
		theSchemaConfig.setGeneratedDate(new Date());
		
		// Post process data from configuration

		if (theSchemaConfig.Package != null)
		{
			adjustPrerequistes(theSchemaConfig.Package.Prerequisites);
		}
		
		if (theSchemaConfig.Changes != null)
		{
			// Order changes
			theSchemaConfig.Changes.sort((a, b) -> Integer.compare(a.Order, b.Order));
			
			for (Change change : theSchemaConfig.Changes)
			{
				if (change.Variables != null)
				{
					for (Variable v : change.Variables)
					{
						if (v.Param != null)
						{
							// Maps the aliases SCHEMA_OWNER and SCHEMA_PASSWORD, in any case and
							// with any surrounding spaces, onto the standard database user and
							// password variable names.
							if (v.Param.trim().equalsIgnoreCase("SCHEMA_OWNER"))
							{
								v.Param = VARIABLE_DATABASE_USER;
							}
							
							if (v.Param.trim().equalsIgnoreCase("SCHEMA_PASSWORD"))
							{
								v.Param = VARIABLE_DATABASE_PASSWORD;
							}
						}
						
					}					
				}
				
				if (change.Artefacts != null)
				{
					// Order artefacts
					change.Artefacts.sort((a, b) -> Integer.compare(a.Order, b.Order));
					
					for (Artefact artefact : change.Artefacts)
					{
						adjustPrerequistes(artefact.Prerequisites);
						
						if (artefact.Schema != null && artefact.Schema.Tables != null)
						{
							// Order tables
							artefact.Schema.Tables.sort((a, b) -> Integer.compare(a.Order, b.Order));
							
							for (Table table : artefact.Schema.Tables)
							{
								adjustTable(table);
							}
						}
					}
				}
			}
		}		
	}
	
	// Resolves the script path against the unpacked configuration folder, so a name such as
	// scripts/a.sql is looked for under that folder.
	private boolean checkScriptExists(String theConfigFolder, String theScriptPath)
	{
		Path scriptPath = Paths.get(theConfigFolder, theScriptPath);
		
		boolean exists = Files.exists(scriptPath);
		
		return exists;
	}	
	
	@SuppressFBWarnings(
		value   = { "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" },
		justification = "Is populated via XML serialisation" 
	)	
	private void validateConfig(DatabaseSchemaConfig theSchemaConfig) throws Exception
	{
		// Gathers every problem before it throws, so one run reports all the faults in a package
		// rather than only the first.
		String          configFolder;
		List<String>    errorMessages;
		
		configFolder  = theSchemaConfig.getConfigFolder();
		
		errorMessages = new ArrayList<String>();
		
		Util_Logger.info (logger, "Validating configuration");
		
		// Validate database config
		if (theSchemaConfig.Package == null)
		{
			errorMessages.add("Detected missing /Package element");
		}
		else
		{
			if (theSchemaConfig.Package.Data_Model == null)
			{
				errorMessages.add("Detected missing /Package/Type element");
			}
			else if (theSchemaConfig.Package.Description == null)
			{
				errorMessages.add("Detected missing /Package/Description element");
			}
		}
		
		if (theSchemaConfig.Changes == null)
		{
			errorMessages.add("Detected missing /Changes element");
		}
		else if (theSchemaConfig.Changes.size() == 0)
		{
			errorMessages.add("Detected missing /Changes/Change element");
		}
		else
		{
			// Validate changes
			for (Change change : theSchemaConfig.Changes)
			{
				if (change.Id == null)
				{
					errorMessages.add("Detected missing /Changes/Change/Id attribute");
				}
				
				if (change.ReleaseDate == null)
				{
					errorMessages.add("Detected missing /Changes/Change/ReleaseDate attribute");
				}

				if (change.ChangeNotice == null)
				{
					errorMessages.add("Detected missing /Changes/Change/ChangeNotice attribute");
				}

				if (change.Description == null)
				{
					errorMessages.add("Detected missing /Changes/Change/Description element");
				}
				
				// A loader mapping file is optional; when one is named, it has to exist relative
				// to the configuration folder.
				if (!Util.isBlank(change.LoaderMappingConfig))
				{
					if (!checkScriptExists(configFolder, change.LoaderMappingConfig))
					{
						errorMessages.add("Detected missing Loader Mapping for Change " + change.Id + ": " + change.LoaderMappingConfig);
					}
				}
								
				if (change.Artefacts == null)
				{
					errorMessages.add("Detected missing /Changes/Change/Artefacts element");
				}
				else if (change.Artefacts.size() == 0)
				{
					errorMessages.add("Detected missing /Changes/Change/Artefacts/Artefact element");
				}
				else
				{
					// Validate artefacts
					for (Artefact artefact : change.Artefacts)
					{
						if (artefact.Type == null)
						{
							errorMessages.add("Detected missing /Changes/Change/Artefacts/Artefact/Type attribute");
						}

						if (artefact.UserPack == null)
						{
							errorMessages.add("Detected missing /Changes/Change/Artefacts/Artefact/UserPack attribute");
						}

						if (artefact.Description == null)
						{
							errorMessages.add("Detected missing /Changes/Change/Artefacts/Artefact/Description attribute");
						}
						
						// Validate prerequisites
						if (artefact.Prerequisites != null)
						{
							for (Check prereq : artefact.Prerequisites)
							{
								if (prereq.Type == null)
								{
									errorMessages.add("Detected missing /Changes/Change/Artefacts/Prerequisites/Check/Type attribute");
								}
	
								if (prereq.Action == null)
								{
									errorMessages.add("Detected missing /Changes/Change/Artefacts/Prerequisites/Check/Action attribute");
								}
	
								if (prereq.Column != null)
								{
									if (prereq.Table == null)
									{
										errorMessages.add("Detected missing /Changes/Change/Artefacts/Prerequisites/Check/Table element");
									}
								}
								
								if (prereq.DBSQL != null)
								{
									for (DBSQL dbSQL : prereq.DBSQL)
									{
										// Prerequisite SQL has to begin with "SELECT " after
										// upper-casing and trimming; "select count(*) from t"
										// passes, but "SELECT\ncount(*)" fails because no space
										// follows the keyword.
										if (!dbSQL.SQL.toUpperCase().trim().startsWith("SELECT "))
										{
											errorMessages.add("Element /Changes/Change/Artefacts/Prerequisites/Check/SQL must be a select statement");
										}
									}
								}
							}
						}
						
						if (artefact.Scripts == null && artefact.Schema == null)
						{
							errorMessages.add("Element /Changes/Change/Artefacts/Artefact must have either Scripts or Schema element");
						}
						
						// Validate scripts
						if (artefact.Scripts != null)
						{
							for (Script script : artefact.Scripts)
							{
								if (script.Name == null)
								{
									errorMessages.add("Detected missing /Changes/Change/Artefacts/Scripts/Name attribute");
								}
								else
								{
									// Scripts whose database is UNKNOWN skip the file-existence
									// check; all other scripts must be present in the package.
									if (script.Database != DatabaseType.UNKNOWN)
									{
										if (!checkScriptExists(configFolder, script.Name))
										{
											errorMessages.add("Detected missing script for Change " + change.Id + ": " + script.Name);
										}
									}
								}
							}
						}
						
						// Validate schema
						if (artefact.Schema != null)
						{
							if (artefact.Schema.Tables == null)
							{
								errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables element");
							}
							else if (artefact.Schema.Tables.size() == 0)
							{
								errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Table element");
							}
							else
							{
								for (Table table : artefact.Schema.Tables)
								{
									// Validate tables
									if (table.Name == null)
									{
										errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Table/Name attribute");
									}
		
									if (table.Columns == null)
									{
										errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Tables/Columns element");
									}
									else if (table.Columns.size() == 0)
									{
										errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Tables/Columns/Column element");
									}
									else  // Column exists in table
									{
										// Validate columns
										for (Column column : table.Columns)
										{
											if (column.Name == null)
											{
												errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Table/Columns/Column/Name attribute");
											}
		
											if (column.Type == null)
											{
												errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Table/Columns/Column/Type attribute");
											}
											else  // Column type exists for column
											{
												// See if scale exists for NUMBER data type
												if (column.Type == ColumnType.NUMBER && column.Scale == null)
												{
													errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Table/Columns/Column/Scale attribute for NUMBER type");
												}
												else
												{
													// See if length exists
													if (column.Type != ColumnType.DATE && column.Length == null)
													{
														errorMessages.add("Detected missing /Changes/Change/Artefacts/Schema/Tables/Table/Columns/Column/Length attribute");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Each message is logged first, and then a single generic exception stops the load, so the
		// details appear only in the log.
		if (errorMessages.size() > 0)
		{
			for (String msg : errorMessages)
			{
				Util_Logger.errorNoRaise(logger, msg);
			}
			
			throw new Exception("Detected fatal configuration error");
		}
		else
		{
			Util_Logger.info (logger, "Validated configuration");			
		}
	}
	
	// Builds a fresh converter for each load or save. Dates in schema.xml are read and written as
	// dd/MM/yyyy, and the annotated model classes give the element and attribute names.
	private XStream getXStreamInstance()
	{
		XStream converter = XmlUtilities.getConverter();
		
		converter.registerConverter(new DateConverter("dd/MM/yyyy", null, true));
		
		converter.processAnnotations(DatabaseSchemaConfig.class); 
		converter.processAnnotations(Change.class); 
		converter.processAnnotations(Artefact.class); 
		converter.processAnnotations(Table.class); 
		converter.processAnnotations(Column.class);
		converter.processAnnotations(Schema.class);
		converter.processAnnotations(Variable.class);
		
		// Registered after the annotations are processed, so it handles DatabaseType values
		// wherever they appear in the model.
		converter.registerConverter(new xStreamDatabaseTypeConverter());
		
		return converter;
	}
	
	// A zip is unpacked into a folder named after the zip, without its extension. That folder sits
	// under theOutputFolder, or next to the zip when theOutputFolder is blank. A directory is used
	// as it is. Every failure throws, and nothing is stored unless parsing, the version check,
	// post-processing and validation all pass.
	public void loadConfig(String theDatabasePackage, String theOutputFolder) throws Exception
	{
		DatabaseSchemaConfig result = null;
		
		String outputFolder = theOutputFolder;
		
		if (theDatabasePackage == null)
		{
			throw new Exception("Missing database config package zip");
		}
		
		File file = new File(theDatabasePackage);
		
		if (file.exists())
		{
			// Unzip file
			if (file.isFile())
			{
				// The extension test ignores case, so "PKG.ZIP" is accepted; this also makes it
				// safe for the next step to cut exactly four characters.
				if (!theDatabasePackage.toLowerCase().endsWith(".zip"))
				{
					throw new Exception("Database config package must be a zip file");
				}				
				
				// Create configuration folder

				String configFolder;
				
				if (Util.isBlank(outputFolder))
				{
					configFolder = file.getParent();
				}
				else
				{
					configFolder = outputFolder;
				}
				
				// For example, /data/pkg_v4.zip with a blank output folder gives /data/pkg_v4 as
				// the configuration folder.
				configFolder = configFolder + File.separator + file.getName().substring(0, file.getName().length() - 4);
				
				outputFolder = configFolder;
				
				File packageFolder = new File(configFolder);

				if (!packageFolder.exists())
				{
					boolean created = packageFolder.mkdirs();

					if (created)
					{
						Util_Logger.info (logger, "Created package configuration folder: " + packageFolder.getName());													
					}
				}
				
				ZipUtilities.unzip(theDatabasePackage, false, configFolder);	
			}
			else if (file.isDirectory())
			{
				outputFolder = theDatabasePackage;
			}
			
			// Only the base name is recorded, such as pkg_v4.zip, not the full path.
			String sourcePackageFile = file.getName();
			
			DatabaseSchemaConfig dscResult = new DatabaseSchemaConfig();
			
			dscResult.setSourcePackageFile(sourcePackageFile);
			// Setting the configuration folder also sets the output folder base to its output
			// subfolder.
			dscResult.setConfigFolder(outputFolder);
			
			String schemaFilePath = dscResult.getConfigFolder() + File.separatorChar + "schema.xml"; 
			
			Path path = Paths.get(schemaFilePath);
			
			if (Files.exists(path))
			{
				// schema.xml is parsed into a DOM first and then handed to XStream, so the parser
				// features below apply to the package's XML.
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				
				// Do not resolve external entities from the package
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				
				DocumentBuilder        builder        = builderFactory.newDocumentBuilder();
		
				Document doc = builder.parse(new File(schemaFilePath));
				
				XStream xStream = getXStreamInstance();
				
				DomReader dReader = new DomReader(doc);
				
				// Unmarshalling fills the instance created above, the one that already holds the
				// source file and folder, rather than building a new one.
				xStream.unmarshal(dReader, dscResult);	
				
				Util_Logger.info (logger, "Loaded configuration from " + schemaFilePath);																													
	
				boolean schemaSupported = false;
				
				// A missing Version counts as supported. Otherwise the version has to match "1.0"
				// as text or be numerically no higher: "0.9" is accepted, "1.1" is rejected, and
				// text that is not a number makes parseDouble throw NumberFormatException.
				if (dscResult.Version == null)
				{
					schemaSupported = true;
				}
				else
				{
					if (dscResult.Version.equalsIgnoreCase(SUPPORTED_SCHEMA))
					{
						schemaSupported = true;
					}
					else
					{
						double d1 = Double.parseDouble(SUPPORTED_SCHEMA);
						double d2 = Double.parseDouble(dscResult.Version);
						
						if (d1 >= d2)
						{
							schemaSupported = true;
						}
					}
				}
				
				if (!schemaSupported)
				{
					throw new Exception("Databaase package [" + schemaFilePath + "] schema [v" + dscResult.Version + "] is not supported by this application which supports up to schema [v" + SUPPORTED_SCHEMA + "]. Please update this software to the latest version.");					
				}
				
				postProcess(dscResult);
				validateConfig(dscResult);
				
				result = dscResult;
			}
			else
			{
				throw new Exception("Missing schema.xml in database package");
			}
		}
		else
		{
			throw new Exception("Database config package [" + theDatabasePackage + "] does not exist");
		}
		
		itsConfig = result;
	}
	
	// The zip is named after the Id of the last change in list order; for changes with Ids 3 then
	// 4 it is database_update_package_v4.zip. The zip is built in theTempDir and then renamed into
	// theOutputFolder, and the final path is returned.
	public String saveConfig(DatabaseSchemaConfig theConfig, Path theTempDir, List<String> theScripts, String theOutputFolder) throws Exception
	{
		String packageReleaseId = null;
		
		for (Change change : theConfig.Changes)
		{
			packageReleaseId = change.Id;
		}
		
		String writeFilePath = theTempDir + "/schema.xml";
				
		XStream xStream = getXStreamInstance();

		StringWriter sw = new StringWriter();
		
		// The XML is built in memory and then written in one go, so the same converter settings
		// used for loading shape the saved file.
		xStream.marshal(theConfig, new PrettyPrintWriter(sw));
		
		try (PrintWriter dscWriter = new PrintWriter(writeFilePath)) 
		{
			dscWriter.println(sw.toString());
		}
		
		List<String> filesToZip = new ArrayList<String>();
		
		filesToZip.add(writeFilePath);
		
		
		if (theScripts != null)
		{
			filesToZip.addAll(theScripts);
		}
		
		// Package file name includes the last release id
		
		String zipFileName =  "database_update_package_v" + packageReleaseId + ".zip";
				
		String tempPackageFile = theTempDir + "/" + zipFileName;
		
		// schema.xml comes first in the file list, followed by the caller's script paths when any
		// were given.
		ZipUtilities.zip(tempPackageFile, filesToZip, true, false);
		
		String newTempPackageFile = theOutputFolder + "/" + zipFileName;
		
		FileUtilities.renameFile(tempPackageFile, newTempPackageFile);
		
		return newTempPackageFile;
	}

	public DatabaseSchemaConfig getConfig()
	{
		return itsConfig;
	}
	
	// Produces text such as "Type install for Description - v3 + v4", listing the change Ids in
	// their sorted order; without a loaded configuration it returns an empty string.
	public String createHeading()
	{
		StringBuilder result = new StringBuilder();
		
		if (itsConfig != null)
		{
			result.append(itsConfig.Package.Type + " install for " + itsConfig.Package.Description);
			
			if (itsConfig.Changes != null)
			{
				result.append(" - ");
				String separator = "";
				
				for (Change change : itsConfig.Changes)
				{
					result.append(separator);
					result.append("v");
					result.append(change.Id);
					separator = " + ";
				}
			}
		}
		
		return result.toString();		
	}
	
	@SuppressFBWarnings(
			value   = { "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", "VA_FORMAT_STRING_USES_NEWLINE" }
	)	
	public String createSummary()
	{
		StringBuilder result = new StringBuilder();
		
		// The formatter writes into the same builder as the append calls, so formatted rows and
		// plain text come out in the order they are produced.
		Formatter formatter = new Formatter(result);
				
		if (itsConfig != null)
		{
			result.append("Database " + itsConfig.Package.Type + " install for " + itsConfig.Package.Description + "\n");
			result.append("\n");
			
			if (itsConfig.Changes != null)
			{
				result.append("Release details:\n");
				result.append("\n");
				result.append("ID    Notice              Release Date   Description\n");
				
				for (Change change : itsConfig.Changes)
				{				
					// The column widths 6, 20 and 15 line up with the header above it. Each
					// release-note line below is indented six spaces, which places it under the
					// Notice column.
					formatter.format("%-6s%-20s%-15s%-50s\n", change.Id, change.ChangeNotice, Util.dateToStr(change.ReleaseDate, "dd/MM/yyyy"), change.Description);
					
					
					if (!Util.isBlank(change.Release_Notes))
					{
						List<String> notes = change.Release_Notes.lines().collect(Collectors.toList());
						
						for (String note : notes)
						{		
							formatter.format("      %s\n", note);
						}
					}
				}
				
				result.append("\n");
			}
		}
		
		return result.toString();		
	}
	
	public Map<String, String> getScriptParams()
	{
		return itsScriptParams;
	}

	public void setScriptParams(Map<String, String> theScriptParams)
	{
		itsScriptParams = theScriptParams;
	}

	public List<String> getInstallPackOptions()
	{
		return itsInstallPackOptions;
	}

	public void setInstallPackOptions(List<String> theInstallPackOptions)
	{
		itsInstallPackOptions = theInstallPackOptions;
	}
	
	public DatabasePackage getDatabasePackage()
	{
		return itsDatabasePackage;
	}

	public void setDatabasePackage(DatabasePackage theDatabasePackage)
	{
		itsDatabasePackage = theDatabasePackage;
	}
}
