/*
 * Command-line tool that manages an application's server or client keystore. It parses options
 * with Apache Commons CLI and initialises ApplicationManager with the chosen properties file. It
 * then builds a CertificateStoreConfig from that file, or from a generated default, and hands it
 * to the CertificateManager singleton before running the one action option given. Create and
 * import also write the keystore file and type back into the properties file. Failures after
 * parsing are logged rather than rethrown, so shutdown still runs.
 */
package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Java.propertiesFileEntry;
import au.com.dorrodor.Common.Java.propertiesFileUpdater;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppCertificateManager {
  public static final String VERSION = "1.0.0";

  /**
   * Server mode requires web_server_port to exist in the properties file, and create inserts the
   * new keystore entries after this key.
   */
  private static final String PARAM_WEBSERVER_PORT = "web_server_port";
  /**
   * instance_identifier is read from the properties file and forms part of created aliases; import
   * inserts the new keystore entries after this key.
   */
  private static final String PARAM_INSTANCE_IDENTIFIER = "instance_identifier";

  private static Logger logger = LoggerFactory.getLogger(AppCertificateManager.class);

  private static void listCertificates(CertificateManager certMgr, String theCertType) {
    certMgr.logCertificates(theCertType);
  }

  private static void removeCertificate(CertificateManager certMgr, CommandLine cmd) throws Exception {
    certMgr.removeCertificate(cmd.getOptionValue("remove"));
  }

  /**
   * Writes two entries: <prefix>_https_keystore_file placed after insertAfter, then
   * <prefix>_https_keystore_type placed after the file entry, so the pair stays adjacent in that
   * order. With prefix web_server the keys are web_server_https_keystore_file and
   * web_server_https_keystore_type. Passwords are not written back.
   */
  private static void updatePropertiesFile(final CertificateStoreConfig csc, final String thePropertiesFile, final String thePrefix, final String insertAfter) throws Exception {
    final List<propertiesFileEntry> list = new ArrayList<propertiesFileEntry>();
    final propertiesFileEntry entry = new propertiesFileEntry();
    entry.Name = thePrefix + "_https_keystore_file";
    entry.Value = csc.KeyStoreFile;
    entry.InsertAfter = insertAfter;
    list.add(entry);
    final propertiesFileEntry typeEntry = new propertiesFileEntry();
    typeEntry.Name = thePrefix + "_https_keystore_type";
    typeEntry.Value = csc.KeyStoreType;
    typeEntry.InsertAfter = thePrefix + "_https_keystore_file";
    list.add(typeEntry);
    new propertiesFileUpdater().run(thePropertiesFile, list);
  }

  /**
   * The properties file is updated only after certMgr.createCertificate returns without throwing.
   */
  private static void createCertificate(CertificateManager certMgr, CommandLine cmd, final String theApplication, final String theInstanceIdentifier, final CertificateStoreConfig csc, final String thePropertiesFile, final String thePrefix) throws Exception {
    // First lets check we have the correct configuration to generate
    if (Util.isBlank(theInstanceIdentifier)) {
      throw new Exception("Missing configuration for " + PARAM_INSTANCE_IDENTIFIER + " in " + thePropertiesFile);
    }
    final String validityOption = cmd.getOptionValue("validity");
    if (!Util.isInteger(validityOption)) {
      throw new Exception("Invalid option -validity, parameter must be an integer");
    }
    if (Util.isBlank(validityOption)) {
      throw new Exception("Missing option -validity to specify the certificate end in elapsed days");
    }
    final int validity = Integer.parseInt(validityOption);
    final String extOption = cmd.getOptionValue("ext", null);
    // The alias joins the application, the instance identifier and today's date in yyyyMMdd form
    // with underscores, e.g. application myapp and instance 01 give myapp_01_ followed by the
    // eight date digits. ext is passed as null when -ext is absent.
    certMgr.createCertificate(theApplication + "_" + theInstanceIdentifier + "_" + Util.dateToStr(new Date(), "yyyyMMdd"), validity, extOption);
    updatePropertiesFile(csc, thePropertiesFile, thePrefix, PARAM_WEBSERVER_PORT);
  }

  private static void importCertificate(CertificateManager certMgr, CommandLine cmd, final CertificateStoreConfig csc, final String thePropertiesFile, final String thePrefix) throws Exception {
    final String importFile = cmd.getOptionValue("import");
    final String alias = cmd.getOptionValue("alias");
    if (Util.isBlank(alias)) {
      throw new Exception("Missing option -alias to specify the certificate alias for import");
    }
    certMgr.importCertificate(importFile, alias);
    // Inserting after instance_identifier rather than web_server_port means the placement does not
    // depend on the port key, which is only required to exist in server mode.
    updatePropertiesFile(csc, thePropertiesFile, thePrefix, PARAM_INSTANCE_IDENTIFIER);
  }

  private static void importCertificateToChain(CertificateManager certMgr, CommandLine cmd) throws Exception {
    final String chainFile = cmd.getOptionValue("chain");
    final String alias = cmd.getOptionValue("alias");
    if (Util.isBlank(alias)) {
      throw new Exception("Missing option -alias to specify the certificate alias for import");
    }
    // This option supports multiple files, comma delimited and added in the order provided
    certMgr.addCertificatesToChain(alias, Util.getList(chainFile, ','));
  }

  private static void importCertificateSignRequestReply(CertificateManager certMgr, CommandLine cmd) throws Exception {
    final String replyFile = cmd.getOptionValue("reply");
    final String alias = cmd.getOptionValue("alias");
    if (Util.isBlank(alias)) {
      throw new Exception("Missing option -alias to specify for importing cert signing request response");
    }
    certMgr.importCertificateSignRequestReply(alias, replyFile);
  }

  private static void exportCertificate(CertificateManager certMgr, CommandLine cmd) throws Exception {
    final String exportFile = cmd.getOptionValue("export");
    final String alias = cmd.getOptionValue("alias");
    if (Util.isBlank(alias)) {
      throw new Exception("Missing option -alias to specify for exporting a certificate");
    }
    certMgr.exportCertificate(alias, exportFile);
  }

  private static void createCertificateSigningRequest(CertificateManager certMgr, CommandLine cmd) throws Exception {
    final String csrFile = cmd.getOptionValue("certsignreq");
    final String alias = cmd.getOptionValue("alias");
    if (Util.isBlank(alias)) {
      throw new Exception("Missing option -alias to specify for exporting a certificate");
    }
    certMgr.createCertificateSigningRequest(alias, csrFile);
  }

  /**
   * Properties-file values take priority, and the -keystore option only fills a missing file name.
   * allowToCreate is true only for create and import; it lets a missing configuration be replaced
   * by defaults instead of failing.
   */
  private static CertificateStoreConfig loadCertStoreConfig(final String thePropertiesFile, final Properties properties, final String thePrefix, final CommandLine cmd, final String theCertType, boolean allowToCreate) throws Exception {
    // A null prefix would read unprefixed keys such as https_keystore_file, but main always passes
    // web_server or client.
    final String keyPrefix = thePrefix == null ? "" : thePrefix + "_";
    final String keystoreFileKey = keyPrefix + "https_keystore_file";
    final String storePasswordKey = keyPrefix + "https_store_password";
    final String keyPasswordKey = keyPrefix + "https_key_password";

    // A null result is treated as no keystore configured at all.
    CertificateStoreConfig config = CertificateManager.loadConfigFromProperties(properties, thePrefix);
    if (config == null) {
      // No configuration, so assume application is not using secure comms (yet!)
      if (!allowToCreate) {
        throw new Exception("Missing definition for [" + keystoreFileKey + "] in " + thePropertiesFile);
      }
      config = new CertificateStoreConfig();
      // AllowToCreate is set after construction because the constructor's setDefaultValues resets
      // it to false.
      config.AllowToCreate = true;
      // Default a name
      File file = new File(thePropertiesFile);
      final String fileName = file.getName();
      final int extIndex = fileName.lastIndexOf(".");
      // The default name is the properties file name minus its last extension, then .cert_, the
      // lowercased cert type and the lowercased store type, which the constructor set to PKCS12.
      // For app.properties in server mode this gives app.cert_server.pkcs12. A name with no dot,
      // such as appconf, keeps the whole name. Only getName is used, so the properties file's
      // directory is dropped.
      config.KeyStoreFile = (extIndex < 0 ? fileName : fileName.substring(0, extIndex)) + ".cert_" + theCertType.toLowerCase() + "." + config.KeyStoreType.toLowerCase();
      Util_Logger.info(logger, "Generated default name for keystore file [" + config.KeyStoreFile + "]");
    }
    // As the configuration from properties file takes priority, check we have overrides or not
    if (Util.isBlank(config.KeyStoreFile)) {
      // If nothing in properties file, check if we have a command line option instead
      config.KeyStoreFile = cmd.getOptionValue("keystore");
    } else {
      Util_Logger.info(logger, "Using [" + keystoreFileKey + "] from properties file");
    }
    // Reached when neither the properties file nor -keystore supplies a file name.
    if (Util.isBlank(config.KeyStoreFile)) {
      throw new Exception("keystore parameter must be supplied as no definition for [" + keystoreFileKey + "] in " + thePropertiesFile);
    }
    // There is no command-line option for either password, so these checks only log when a value
    // is present.
    if (!Util.isBlank(config.StorePassword)) {
      Util_Logger.info(logger, "Using [" + storePasswordKey + "] from properties file");
    }
    if (!Util.isBlank(config.KeyPassword)) {
      Util_Logger.info(logger, "Using [" + keyPasswordKey + "] from properties file");
    }
    return config;
  }

  /**
   * Command line entry point for managing the application's server or client keystore.
   * 
   * @param args the command line arguments
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    // Init application to enable loggers
    final ApplicationManager appManager = ApplicationManager.getInstance();
    try {
      Options options = new Options();
      OptionGroup group1 = new OptionGroup();
      // Each required group accepts one option only, so exactly one of -server or -client and
      // exactly one action option must be given or parsing fails.
      group1.setRequired(true);
      group1.addOption(new Option("s", "server", false, "Web Server keystore"));
      group1.addOption(new Option("c", "client", false, "Client keystore"));
      options.addOptionGroup(group1);
      OptionGroup group2 = new OptionGroup();
      group2.setRequired(true);
      group2.addOption(new Option("l", "list", false, "List certificates"));
      group2.addOption(new Option("r", "remove", true, "Remove certificate from keystore"));
      group2.addOption(new Option("cr", "create", false, "Create certificate and add to keystore"));
      group2.addOption(new Option("i", "import", true, "Import certificate and add to keystore"));
      group2.addOption(new Option("ch", "chain", true, "Import certificate and add to chain in keystore"));
      group2.addOption(new Option("rp", "reply", true, "Import CA reply from certificate signing request"));
      group2.addOption(new Option("e", "export", true, "Export certificate to file"));
      group2.addOption(new Option("sr", "certsignreq", true, "Create certificate signing request"));
      options.addOptionGroup(group2);
      options.addOption("al", "alias", true, "The alias of a certificate");
      options.addRequiredOption("ap", "application", true, "The application name");
      options.addOption("cn", "configuration", true, "The properties configuration file");
      options.addRequiredOption("d", "defaultconfiguration", true, "The default properties configuration file");
      options.addOption("v", "validity", true, "The validity days");
      options.addOption("k", "keystore", true, "The keystore filename");
      options.addOption("x", "ext", true, "The X509 extension attributes");
      CommandLineParser parser = new DefaultParser();
      CommandLine line = null;
      // parse the command line arguments
      try {
        line = parser.parse(options, args);
      } catch (Exception exp) {
        System.out.println(exp.getMessage());
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(AppCertificateManager.class.getName(), options);
        // Exiting here keeps line from being null below, but this path skips appManager.shutdown.
        System.exit(1);
      }
      // Get key commands/options and setup application
      final String applicationName = line.getOptionValue("application");
      // -configuration overrides -defaultconfiguration; because the latter is required,
      // propertiesFile is never null here.
      final String propertiesFile = line.getOptionValue("configuration", line.getOptionValue("defaultconfiguration", null));
      appManager.init(propertiesFile, "AppCreateCertificate", VERSION, applicationName, AppCertificateManager.class, appManager.buildStartOptions());
      // Now we have the applicationName and propertiesFile lets get the supplied config (for either server or client secure comms)
      final Properties propertiesObject = Util.getPropertiesObject(propertiesFile);
      final String instanceIdentifier = propertiesObject.getProperty(PARAM_INSTANCE_IDENTIFIER);
      final boolean isServer = line.hasOption("server");
      final boolean isClient = line.hasOption("client");
      final boolean isCreate = line.hasOption("create");
      final boolean isImport = line.hasOption("import");
      // Only create and import may proceed when the properties file has no keystore configuration.
      final boolean allowToCreate = isImport || isCreate;
      // Client mode uses cert type Trusted, which is passed to the listing and used in the default
      // keystore name, e.g. app.cert_trusted.pkcs12.
      final String certType = isServer ? "Server" : "Trusted";
      final String prefix = isServer ? "web_server" : "client";
      // Check webserver/client configuration against certificate information
      if (isServer && !propertiesObject.containsKey(PARAM_WEBSERVER_PORT)) {
        throw new Exception("Application is not configured to support web services, no definition for [" + PARAM_WEBSERVER_PORT + "] in " + propertiesFile);
      }

      final CertificateStoreConfig config = loadCertStoreConfig(propertiesFile, propertiesObject, prefix, line, certType, allowToCreate);
      final CertificateManager certMgr = CertificateManager.getInstance();
      // The config must be set on the shared CertificateManager before any action, because the
      // action methods call certMgr without passing the config.
      certMgr.setCertStoreConfig(config);
      // By this point we have the general configuration the user began with
      // Now process the options
      if (line.hasOption("list")) {
        listCertificates(certMgr, certType);
      } else if (line.hasOption("remove")) {
        removeCertificate(certMgr, line);
      } else if (isCreate) {
        createCertificate(certMgr, line, applicationName, instanceIdentifier, config, propertiesFile, prefix);
      } else if (isImport) {
        importCertificate(certMgr, line, config, propertiesFile, prefix);
      } else if (line.hasOption("chain")) {
        // Since -server and -client are exclusive and one is required, not being client means
        // server mode.
        if (!isClient) {
          throw new Exception("Chain option is only valid for a Client based keystore");
        }
        importCertificateToChain(certMgr, line);
      } else if (line.hasOption("reply")) {
        importCertificateSignRequestReply(certMgr, line);
      } else if (line.hasOption("export")) {
        exportCertificate(certMgr, line);
      } else if (line.hasOption("certsignreq")) {
        createCertificateSigningRequest(certMgr, line);
      }
    } catch (Exception e) {
      // Logging without rethrowing lets shutdown below run after any failed action.
      Util_Logger.errorNoRaise(logger, "Error managing certificates: " + e.getMessage(), e);
    }
    appManager.shutdown();
  }
}
