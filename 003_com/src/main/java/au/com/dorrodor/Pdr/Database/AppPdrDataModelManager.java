/*
 * Reads the command line, loads the configuration of the chosen database update package, checks
 * it, and then generates the package's SQL, applying it to the database only when --apply is
 * given. The steps run in a fixed order: the parameter map is built from the arguments, the config
 * is loaded and its schemas overridden, and the user and system credentials are registered with
 * DbProviderManager before the provider and its handler are fetched. The selected install packs,
 * the credentials they need, the target and the parameters are then each checked, and any failure
 * ends the process. Only after all checks pass is a log file added and the package processed.
 */
package au.com.dorrodor.Pdr.Database;

import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.InstallPack;
import au.com.dorrodor.Pdr.Database.Config.Parameter;
import au.com.dorrodor.Pdr.Database.Engine.DatabasePackage;
import au.com.dorrodor.Pdr.Database.Engine.EngineProcessing;
import au.com.dorrodor.Pdr.Database.Providers.DbProviderInt;
import au.com.dorrodor.Pdr.Database.Providers.DbProviderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility to perform updates to a PDR database
 *
 */
public class AppPdrDataModelManager {

	private static Logger logger = LoggerFactory.getLogger(AppPdrDataModelManager.class);

	/** The name of this application **/
	public static final String APP_NAME = "AppPdrDataModelManager";
	/** The current version of this application **/
	public static final String VERSION = "v1.2.0";

	/**
	 * The main method
	 * 
	 * @param args
	 *            The command line arguments
	 * @throws Exception
	 *             If any application error occurs
	 */
	public static void main(String[] args) throws Exception {
		// Stays null only if parsing fails, and that path exits, so every later use of line runs
		// on a parsed result.
		CommandLine line = null;
		Options options = new Options();
		{
			// This option has no short form because "u" is taken by the URL option.
			options.addOption(null, "user", true, "The database username");
			options.addOption("p", "password", true, "The database password");
			// Required options make parse throw when they are absent, which leads to the usage
			// text and exit code 1 below.
			options.addRequiredOption("d", "database", true, "Oracle|SQLServer|mySQL|postgreSQL");
			options.addRequiredOption("u", "url", true, "The JDBC database URL");
			options.addRequiredOption("k", "package", true, "The database update package to apply");

			options.addOption("a", "apply", false, "Set this option to apply the changes to the database");
			options.addOption("o", "options", true,
					"The set of options to apply. Specified as a comma delimited list");

			options.addOption("su", "system_user", true, "The database system account username");
			options.addOption("sp", "system_password", true, "The database system account password");
			options.addOption("t", "tablespace_dir", true, "The directory to create Oracle tablespaces in");
			options.addOption("w", "working_dir", true, "The working directory to extract scripts to");
			options.addOption("sm", "schema_management", true,
					"The database schema containing the pdrLoader PDR_* management tables");
			options.addOption("sdm", "schema_data_model", true, "The database schema for the data model installation");
		}

		CommandLineParser parser = new DefaultParser();
		try {
			line = parser.parse(options, args);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());

			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(APP_NAME, options);
			System.exit(1);
		}

		final String database_user = line.getOptionValue("user", null);
		final String database_password = line.getOptionValue("password", null);

		DatabaseType databaseType = null;
		// The value cannot be null here because the option is required; upper-casing means
		// "postgreSQL" is looked up as "POSTGRESQL", and valueOf throws for any name that is not
		// an exact constant.
		String databaseTypeString = line.getOptionValue("database").toUpperCase().trim();
		try {
			databaseType = DatabaseType.valueOf(databaseTypeString);
		} catch (Exception ex) {
			System.err.println("Invalid database option: " + databaseTypeString);

			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(APP_NAME, options);
			System.exit(1);
		}

		final String databaseURL = line.getOptionValue("url");
		final String databasePackage = line.getOptionValue("package");
		// Without this flag the changes are only generated, and the user is asked to run the
		// scripts by hand.
		final boolean databaseApplyChanges = line.hasOption("apply");

		final String systemUsername = line.getOptionValue("system_user", null);
		final String systemPassword = line.getOptionValue("system_password", null);
		final String tablespaceDir = line.getOptionValue("tablespace_dir", null);
		final String workingDirectory = line.getOptionValue("working_dir", null);

		final String schemaManagement = line.getOptionValue("schema_management", null);
		final String schemaDataModel = line.getOptionValue("schema_data_model", null);

		// Create parameters
		Map<String, String> configParameters = new HashMap<String, String>();
		// Only non-blank values enter the map, so a blank argument counts as a missing parameter
		// in the check further down.
		if (!Util.isBlank(database_user)) {
			configParameters.put("DATABASE_USER", database_user);
		}
		if (!Util.isBlank(database_password)) {
			configParameters.put("DATABASE_PASSWORD", database_password);
		}
		if (!Util.isBlank(tablespaceDir)) {
			configParameters.put("TABLESPACE_DIR", tablespaceDir);
			// Worked example: "/u01/oradata" gives "/" and "D:\oradata" gives "\"; a path
			// containing any forward slash is treated as using "/".
			String pathSep = (tablespaceDir.contains("/")) ? "/" : "\\";
			configParameters.put("PATH_SEP", pathSep);
		}

		try {
			// Load the configuration
			ConfigManager configManager = ConfigManager.getInstance();
			configManager.loadConfig(databasePackage, workingDirectory);
			DatabaseSchemaConfig config = configManager.getConfig();

			// Override the schema (if applicable)
			if (!Util.isBlank(schemaManagement)) {
				// The overrides are applied to the loaded config before the engine, the providers
				// or any validation read it.
				config.SchemaManagementTables = schemaManagement;
			}
			if (!Util.isBlank(schemaDataModel)) {
				config.SchemaDataModelTables = schemaDataModel;
			}

			// Get the processing engine
			EngineProcessing etp = new EngineProcessing();

			// Add the parameters
			etp.addDefaultParameters(config, configParameters);

			// Set the user config
			DatabaseConfig dc_user = null;
			// A user config exists only when both user and password are non-blank; if it is null,
			// install packs needing user privileges are rejected below.
			if (!Util.isBlank(database_user) && !Util.isBlank(database_password)) {
				dc_user = new DatabaseConfig();
				dc_user.User = database_user;
				dc_user.Password = database_password;
				dc_user.PasswordEncrypted = false;
				dc_user.URL = databaseURL;
				// Null when --schema_data_model is not given.
				dc_user.DefaultSchema = schemaDataModel;
			}

			// Set the system config
			DatabaseConfig dc_system = null;
			// Built the same way as the user config but with no default schema; a null result
			// blocks packs needing administrator rights.
			if (!Util.isBlank(systemUsername) && !Util.isBlank(systemPassword)) {
				dc_system = new DatabaseConfig();
				dc_system.User = systemUsername;
				dc_system.Password = systemPassword;
				dc_system.PasswordEncrypted = false;
				dc_system.URL = databaseURL;
			}

			// Both configs, either of which may be null, are registered before the provider is
			// requested from the same manager.
			DbProviderManager.getInstance().setConfig(APP_NAME, VERSION, dc_user, dc_system);

			// Initialise the provider
			DbProviderInt provider = DbProviderManager.getInstance().getProvider(databaseType);
			// The provider decides whether its system or user handler becomes the process-wide
			// DbManager handler.
			DbManager.setDbHandler(provider.getHandler(provider.getHandlerPrimaryIsSystem()));

			// Identify all options and validate that the user/system config is as expected
			List<String> options_selected = new ArrayList<String>();
			// The available packs are found first because, when no --options list is given, all of
			// them are selected.
			List<InstallPack> options_available = etp.identifyInstallPackOptions(config, provider);

			if (line.hasOption("options")) {
				String optionsList = line.getOptionValue("options");
				// Arrays.asList returns a fixed-size list, which is fine here because this list is
				// only read afterwards.
				options_selected = Arrays.asList(Util.getColumns(optionsList, ','));
			} else {
				Util_Logger.info(logger, "Install options not specified, applying all packs within database package as a default");
				for(InstallPack pack : options_available){
					options_selected.add(pack.Name);
				}
			}

			boolean optionsValid = true;
			for (String optionSelected : options_selected) {
				boolean foundOption = false;

				// Names are compared without regard to case, and the loop does not stop at the
				// first invalid name, so every invalid name is logged before the exit.
				for (InstallPack option : options_available) {
					if (option.Name.equalsIgnoreCase(optionSelected)) {
						foundOption = true;
					}
				}

				if (!foundOption) {
					Util_Logger.warning(logger, "Detected invalid install option [" + optionSelected + "]");
					optionsValid = false;
				}
			}

			if (!optionsValid) {
				Util_Logger.errorNoRaise(logger, "Detected invalid install options, aborting database package operation");
				// Invalid selections, target and parameter failures, and exceptions exit with -1,
				// while argument and credential problems exit with 1.
				System.exit(-1);
			}

			// Identify user config options
			if (etp.identifyIfUserOptionSelected(config, options_selected) && dc_user == null) {
				Util_Logger.errorNoRaise(logger, "Missing parameters [user,password] required for install option requiring user privileges");
				System.exit(1);
			}

			// Identify system config options (without default config)
			if (etp.identifyIfAdministratorOptionSelected(config, options_selected) && dc_system == null) {
				Util_Logger.errorNoRaise(logger, "Missing parameters [system_user,system_password] required for install option requiring administrator privileges");
				System.exit(1);
			}

			// Identify the target database (validate target)
			Util_Logger.info(logger, "Validating database target");
			if (!etp.validateTarget(config, provider, configParameters, options_selected)) {
				// If Util_Logger.error throws rather than returns, the catch at the end logs it
				// and still exits with -1.
				Util_Logger.error(logger, "Detected invalid database target, aborting database package operation");
				System.exit(-1);
			}

			// Get the list of parameters
			boolean parametersValid = true;
			// A null result skips the parameter check entirely.
			List<Parameter> parameters = etp.identifyParameters(config, provider, configParameters);

			// Ensure that each parameter is provided (or has default value)
			if (parameters != null) {
				for (Parameter p : parameters) {
					final String paramName = p.Name;
					// Lookup is by exact key, so for example a parameter named DATABASE_USER is
					// missing unless a non-blank --user was given.
					if (configParameters.get(paramName) == null) {
						// A parameter with a default is only logged; no value is added to
						// configParameters for it.
						if (p.HasDefault) {
							Util_Logger.info(logger, "Using default value for parameter [" + paramName + "]");
							continue;
						}
						Util_Logger.errorNoRaise(logger, "Detected missing parameter [" + paramName + "]");
						parametersValid = false;
					}
				}
			}

			if (!parametersValid) {
				Util_Logger.error(logger, "Detected missing parameters, aborting database package operation");
				System.exit(-1);
			}

			// Set up logging to the output directory
			LoggerContext lc = (LoggerContext) LogManager.getContext(false);
			// The file appender is attached only after every check passes, so validation messages
			// do not reach dataModelManager.log.
			final Configuration cn = lc.getConfiguration();
			PatternLayout.Builder builder = PatternLayout.newBuilder();
			builder.withPattern("[%-5level] %d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %c{1} - %msg%n");
			FileAppender appender = FileAppender
					.newBuilder().setName("file")
					.withFileName(config.getOutputFolder() + File.separatorChar + "dataModelManager.log")
					.setLayout(builder.build()).build();
			appender.start();
			// The appender is added to the root logger config ("") at Level.ALL, writing to the
			// config's output folder.
			cn.getLoggerConfig("").addAppender(appender, Level.ALL, null);
						
			// Create the database package
			DatabasePackage dp = etp.processChanges(config, provider, configParameters, options_selected);

			// Apply changes to the database
			if (databaseApplyChanges) {
				// Applies the DatabasePackage built just above, so processChanges always runs
				// first, whether or not --apply is set.
				etp.applyChanges(config, provider, dp);
			} else if (dp.getGeneratedSQL().size() > 0) {
				// When no SQL was generated and --apply is not set, nothing further is logged.
				Util_Logger.info(logger, "Please apply scripts manually");
			}
		} catch (Exception ex) {
			// Any exception from loading, validation, processing or applying ends here with exit
			// code -1.
			Util_Logger.errorNoRaise(logger, ex, "Detected error: " + ex.getMessage());
			System.exit(-1);
		}
	}
}
