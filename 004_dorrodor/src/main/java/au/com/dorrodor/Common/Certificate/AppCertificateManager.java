package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Java.propertiesFileEntry;
import au.com.dorrodor.Common.Java.propertiesFileUpdater;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerManager;
import au.com.dorrodor.Common.XML.XmlUtilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.w3c.dom.Document;

/**
 * This class allows an application to be administered from the command line to manage its certificates
 * The goal is to be used for
 * 	1/ Application listening on a port that will be generating a self signed certificate 
 * 	2/ Application that is initiating a connection to an application over https that will be generating a self signed certificate for mutual authentication
 * <p>
 * If the configuration being maintained has no CertificateStore configuration and a certificate is being created or imported then the 
 * CertificateStore will be created in the working directory, named after the configuration file with the extension 
 * <b>.cert_server.pkcs12</b> or <b>.cert_trusted.pkcs12</b> depending on whether <b>-server</b> or <b>-client</b> option is selected,
 * unless the <b>keystore</b> parameter is supplied as the path and filename for the certificate store to work on. The certificate store type will default to
 * PKCS12.
 *<p>
 * Summary of command arguments is available using --help<br/><br>
 * <strong>Examples</strong><br/><br>
 * List all the certificates in the keystore that has its details stated in the XML application configuration
 * <pre>
 *  -list -defaultconfiguration etc/Plugin_IMNRouteSubscriber_Test6_SMPj.xml -application Plugin_IMNRouteSubscriber
 * </pre>
 * ... create a self signed X509 certificate for WebServer on port 9000 that identifies itself as Plugin_IMNRoute:TEST6 using plugin configuration and
 * adds it to the trusted certificate store in the  properties defined keystore
 * <pre>
 *  -create -configuration ..\etc\Plugin_IMNRoute_TEST6.properties -defaultconfiguration ..\etc\Plugin_IMNRouteSubscriber_Test6_SMPj.xml -application Plugin_IMNRoute -server  
 * </pre>
 * ... create a self signed X509 certificate for HTTPS connections that identifies itself as Plugin_IMNRoute:TEST6 using plugin configuration and
 * adds it to the trusted certificate store in the properties defined keystore
 * <pre>
 *  -create -configuration ..\etc\Plugin_IMNRoute_TEST6.properties -defaultconfiguration ..\etc\Plugin_IMNRouteSubscriber_Test6_SMPj.xml -application Plugin_IMNRoute -client
 * </pre>
 * ... export the certificate from keystore that is defined in the properties file that the alias name supplied and output the PEM version to file ~/test.pem
 * <pre>
 *  -configuration ..\etc\Plugin_IMNRoute_TEST6.properties -defaultconfiguration ..\etc\Plugin_IMNRouteSubscriber_Test6_SMPj.xml -application Plugin_IMNRoute -client -export ~/test.pem -alias WPTestBridge_TEST6_1535700955
 * </pre>
 * ... remove the certificate from the keystore that the is defined in the properties file that the alias name supplied
 * <pre>
 *  -remove WPTestBridge_PROD_9033_7
 * </pre>
 * ... extract certificates from a server and import them as trusted certificates.
 * <pre>
 *  -application Plugin_IMNRouteSubscriber -defaultconfiguration ~/Plugin_IMNRouteSubscriber_TEST9_SpcDev.xml -import -extract 203.0.113.10:12911 
 * </pre>
 * ... extract certificates from a server and display them on the console.
 * <pre>
 *  -application Plugin_IMNRouteSubscriber -defaultconfiguration ~/Plugin_IMNRouteSubscriber_TEST9_SpcDev.xml -list -extract 203.0.113.10:12911 
 * </pre>
 */
public class AppCertificateManager
{
	public static final String				VERSION		="1.0.0";
	private static final String				PARAM_WEBSERVER_PORT="web_server_port";
	private static final String				PARAM_INSTANCE_IDENTIFIER="instance_identifier";
	private static Logger					logger=LoggerFactory.getLogger(AppCertificateManager.class);

	/**
	 * Logs every certificate in the store; the type string only labels the output.
	 */
	private static void listCertificates(
			CertificateUtilities theCertMgr, 
			String theCertType)
	{
		theCertMgr.logCertificates(theCertType);
	}

	/**
	 * The argument to -remove is the alias of the entry to delete.
	 */
	private static void removeCertificate(
			CertificateUtilities theCertMgr, 
			CommandLine cmd) throws Exception
	{
		theCertMgr.removeCertificate(cmd.getOptionValue("remove"));
	}

	/**
	 * This is used to update the properties using the certificate store
	 * @param theCsc					The created certificate configuration
	 * @param thePropertiesFile				The properties file
	 * @param thePrefix				The property names need to be prefix with this 
	 * @param theInsertStr 			The property after which the keystore file property is inserted
	 * @throws Exception
	 */
	private static void updatePropertiesFile(
			CertificateStoreConfig theCsc,
			String thePropertiesFile,
			String thePrefix,
			String theInsertStr) throws Exception
	{
		// put content in the properties file
		List<propertiesFileEntry>	propertiesNeedUpdating=new ArrayList<>();
		propertiesFileEntry e1=new propertiesFileEntry();
		// The type entry below is inserted after this one, so this entry must be added to the list
		// first.
		e1.Name=thePrefix+"_https_keystore_file";
		e1.Value=theCsc.KeyStoreFile;
		e1.InsertAfter=theInsertStr;
		propertiesNeedUpdating.add(e1);
		propertiesFileEntry e2=new propertiesFileEntry();
		e2.Name=thePrefix+"_https_keystore_type";
		e2.Value=theCsc.KeyStoreType;
		e2.InsertAfter=thePrefix+"_https_keystore_file";
		propertiesNeedUpdating.add(e2);
		propertiesFileUpdater pfu=new propertiesFileUpdater();
		pfu.run(thePropertiesFile,propertiesNeedUpdating);
	}
		
	/**
	 * Only the keystore file node is rewritten (CertificateStore for the client prefix, else WebServer
	 * HTTPS); the store type is left as configured.
	 */
	private static void updateXMLFile(CertificateStoreConfig theCsc,String theXMLFile,String thePrefix) throws Exception
	{
		Document doc=XmlUtilities.createDocument(theXMLFile);
		XmlUtilities.updateDocument(doc,"client".equals(thePrefix)?"/Config/CertificateStore/KeyStoreFile/text()":"/Config/WebServer/HTTPS/KeyStoreFile/text()",theCsc.KeyStoreFile);				
		XmlUtilities.writeFile(doc,theXMLFile);
	}
	
	/**
	 * Creates a self signed certificate and, when the store was generated here, records its
	 * location back into the configuration file.
	 */
	private static void createCertificate(
			CertificateUtilities theCertMgr, 
			CommandLine			theCmd,
			String				theApplicationName,
			String				theInstanceIdentifier,
			CertificateStoreConfig 	theCertStoreConfig,
			String 				thePropertiesFile,
			String				theApplicationPrefix,
			String				theWebserverPort) throws Exception
	{
		// Both values feed the generated alias, so they are checked before anything is written.
		if (Util.isBlank(theInstanceIdentifier)) throw new Exception("Missing configuration for "+PARAM_INSTANCE_IDENTIFIER+" in "+thePropertiesFile);
		if (Util.isBlank(theWebserverPort)) throw new Exception("Missing configuration for "+PARAM_WEBSERVER_PORT+" in "+thePropertiesFile);
			
		String specification=theCmd.getOptionValue("validity");
		// The integer check runs before the blank check, so a missing -validity fails with the
		// integer message.
		if (!Util.isInteger(specification)) 
			throw new Exception("Invalid option -validity, parameter must be an integer");				
		if (Util.isBlank(specification)) 
			throw new Exception("Missing option -validity to specify the certificate end in elapsed days");				
		
		int validity=Integer.parseInt(specification);
		String certExtensionAttributes=theCmd.getOptionValue("ext",null);
		String certificateAlias=theCmd.getOptionValue("alias",null);
		
		// Generate alias
		if (Util.isBlank(certificateAlias))
			certificateAlias=theApplicationName+"_"+theInstanceIdentifier+"_"+theWebserverPort+"_"+Util.dateToStr(new Date(),"yyyyMMddHHmmss");
		
		theCertMgr.createCertificate(
				certificateAlias,
				validity,
				certExtensionAttributes);
		
		// AllowToCreate is only true when loadCertStoreConfig generated the store, so existing
		// configurations are not rewritten.
		if (theCertStoreConfig.AllowToCreate)
		{
			if (thePropertiesFile.toLowerCase().endsWith(".properties"))
			{
				// put content in the properties file
				updatePropertiesFile(theCertStoreConfig,thePropertiesFile,theApplicationPrefix,"web_server_port");
			}
			else if (thePropertiesFile.toLowerCase().endsWith(".xml"))
			{
				updateXMLFile(theCertStoreConfig,thePropertiesFile,theApplicationPrefix);				
			}
			else throw new Exception("Unsupported application configuration file type ["+thePropertiesFile+"]");
		}
		
	}

	/**
	 * Imports one certificate file under the required -alias.
	 */
	private static void importCertificate(
			CertificateUtilities theCertMgr, 
			CommandLine			theCmd,
			CertificateStoreConfig 	theCertStoreConfig,
			String 				thePropertiesFile,
			String				theApplicationName) throws Exception
	{
		String certificateFile=theCmd.getOptionValue("import");
		if (Util.isBlank(certificateFile)) 
			throw new Exception("Missing argument to -import to specify the file to import");				

		String certificateAlias=theCmd.getOptionValue("alias");
		if (Util.isBlank(certificateAlias)) 
			throw new Exception("Missing option -alias to specify the certificate alias for import");				
		
		theCertMgr.importCertificate(certificateFile,certificateAlias);
		
		// As with create, the format written follows the configuration file type.
		if (theCertStoreConfig.AllowToCreate)
		{
			if (thePropertiesFile.toLowerCase().endsWith(".properties"))
			{
				// put content in the properties file
				updatePropertiesFile(theCertStoreConfig,thePropertiesFile,theApplicationName,PARAM_INSTANCE_IDENTIFIER);
			}
			else if (thePropertiesFile.toLowerCase().endsWith(".xml"))
			{
				updateXMLFile(theCertStoreConfig,thePropertiesFile,theApplicationName);
			}
			else throw new Exception("Unsupported application configuration file type ["+thePropertiesFile+"]");
		}
		
	}
	
	/**
	 * -chain takes a comma separated list of certificate files appended to the chain of the
	 * aliased entry.
	 */
	private static void importCertificateToChain(
			CertificateUtilities theCertMgr, 
			CommandLine			theCmd) throws Exception
	{
		String certficateFiles=theCmd.getOptionValue("chain");

		String certificateAlias=theCmd.getOptionValue("alias");
		if (Util.isBlank(certificateAlias)) 
			throw new Exception("Missing option -alias to specify the certificate alias for import");				
		
		theCertMgr.addCertificateFilesToChain(
				certificateAlias,
				Util.getList(certficateFiles,','));
	}
	
	/**
	 * Imports a CA reply to a signing request into the entry named by -alias.
	 */
	private static void importCertificateSignRequestReply(
			CertificateUtilities theCertMgr, 
			CommandLine			theCmd) throws Exception
	{
		String replyFile=theCmd.getOptionValue("reply");

		String certificateAlias=theCmd.getOptionValue("alias");
		if (Util.isBlank(certificateAlias)) 
			throw new Exception("Missing option -alias to specify for importing cert signing request response");				
		
		theCertMgr.importCertificateSignRequestReply(certificateAlias,replyFile);
	}
	
	private static void exportCertificate(
			CertificateUtilities theCertMgr, 
			CommandLine			theCmd) throws Exception
	{
		String certicateExportFile=theCmd.getOptionValue("export");
		if (Util.isBlank(certicateExportFile)) 
			throw new Exception("Missing arguement to -export to specify the output filename");				

		String certificateAlias=theCmd.getOptionValue("alias");
		if (Util.isBlank(certificateAlias)) 
			throw new Exception("Missing option -alias to specify for exporting a certificate");				
		
		theCertMgr.exportCertificate(certificateAlias,certicateExportFile);
	}
	
	/**
	 * Writes a signing request for the aliased key to the file given to -certsignreq.
	 */
	private static void createCertificateSigningRequest(
			CertificateUtilities theCertMgr, 
			CommandLine			theCmd) throws Exception
	{
		String certicateExportFile=theCmd.getOptionValue("certsignreq");

		String certificateAlias=theCmd.getOptionValue("alias");
		if (Util.isBlank(certificateAlias)) 
			throw new Exception("Missing option -alias to specify for exporting a certificate");				
		
		theCertMgr.createCertificateSigningRequest(certificateAlias,certicateExportFile);
	}

	/**
	 * Connects to host:port, then exports, imports or lists the presented certificates depending
	 * on the other action chosen.
	 */
	private static void extractCertificatesFromServer(
			CertificateUtilities theCertMgr, 
			CommandLine			theCmd) throws Exception
	{
		String hostPort=theCmd.getOptionValue("extract");
		// Exactly one colon is accepted, so IPv6 literals without brackets are rejected.
		String hostPortParts[]=Util.getColumns(hostPort,':');
		if (hostPortParts==null) throw new Exception("Missing parameter -extract to specify host:port");
		if (hostPortParts.length!=2) throw new Exception("Invalid parameter -extract to specify host:port");

		if (!Util.isInteger(hostPortParts[1])) throw new Exception("Invalid parameter -extract to specify host:port, port must be an integer");
		WebServerConnectivity wsc=theCertMgr.fetchCertificateFromServer(hostPortParts[0],Integer.parseInt(hostPortParts[1]));
		if (wsc==null) throw new Exception("No certificates able to be extracted from "+hostPort);

		if (!wsc.PortIsActive) throw new Exception("Port is not active on "+hostPort);
		if (wsc.Certificates.isEmpty()) throw new Exception("No certificates able to be extracted from "+hostPort);

		// Ensure we have CA or import everything we found 
		boolean haveCA=false;
		for (CertificateDetail cd:wsc.Certificates) if ((cd.PublicKey!=null)&&(cd.Cert.getBasicConstraints()>=0)) haveCA=true;
		
		for (CertificateDetail cd:wsc.Certificates)
		{
			// Entries without an encoded public key are skipped in every mode.
			if (cd.PublicKey==null) continue;
			if (theCmd.hasOption("export"))
			{
				// The file is named after the common name in the working directory and overwrites
				// any existing file.
				String publicKeyFilename=cd.CommonName+".pem";
				Files.write(Paths.get(publicKeyFilename), cd.PublicKey.getBytes());
				if (cd.Cert.getBasicConstraints()<0)Util_Logger.info(logger,"Exported public key from [%s] to [%s]",hostPort,publicKeyFilename);
				else Util_Logger.info(logger,"Exported CA public key from [%s] to [%s]",hostPort,publicKeyFilename);
			}
			else if (theCmd.hasOption("import"))
			{
				// Import is skipped when an entry with the same common name alias already exists.
				boolean importCert=(theCertMgr.getCertificate(cd.CommonName)==null);
				
				// IFF the certificate isnt a CA but we already have a CA in our group then no need to import
				if ((importCert)&&(cd.Cert.getBasicConstraints()<0)&&(haveCA)) importCert=false;

				if (importCert)
				{
					theCertMgr.addTrustedCertificate(cd.CommonName,cd.PublicKey);
				}
				else Util_Logger.info(logger,"Not adding certificate [%s] from [%s] as it or CA already exists",cd.CommonName,hostPort);
			}
			else if (theCmd.hasOption("list"))
			{
				if (cd.Cert.getBasicConstraints()<0)Util_Logger.info(logger,"Public key from [%s] to [%s] is:\n%s",hostPort,cd.CommonName,cd.PublicKey);
				else Util_Logger.info(logger,"CA public key from [%s] to [%s] is:\n%s",hostPort,cd.CommonName,cd.PublicKey);
			}
			else throw new Exception("Missing option: Choose -export or -list or -import");
		}
	}

	/**
	 * The certificate configuration to work off is based on:
	 *<ul> 
	 * <li>the propertiesObject derived from the properties file 
	 * <li>applicationConfiguration - derived from the application configuration (if XML based)
	 * <li>thePrefix - of the keystore keys to use
	 * <li>theTitle - the text to use in the name of a generated keystore file
	 * <li>theCommandLine - which is used to get -keystore for generation of a keystore if required
	 * </ul>
	 */
	private static CertificateStoreConfig loadCertStoreConfig(
			String theConfiguration,						// The filename of the configuration used
			boolean theMainConfigisPropertiesObject,		// is the main configuration a Java properties or an XML configuration
			AppConfiguration theApplicationConfiguration,	// The application configuration
			Properties thePropertiesObject,					// The properties configuration
			boolean theServer,								// True IFF server certificate
			String thePrefix,								// The prefix to use when getting the properties keys
			CommandLine theCommandLine,
			String theTitle,
			boolean theDefaultToCreate) throws Exception
	{
		CertificateStoreConfig result=null;
		
		// Load certificate manager configuration
		if (theMainConfigisPropertiesObject) result=CertificateManager.loadConfigFromProperties(thePropertiesObject,thePrefix);
		else result=theServer?theApplicationConfiguration.WebServer.HTTPS:theApplicationConfiguration.CertificateStore;
			
		// Check for correct configuration
		String x=thePrefix==null?"":thePrefix+"_";
		String key_keystore=x+"https_keystore_file";
		String key_store_password=x+"https_store_password";
		String key_key_password=x+"https_key_password";

		// Does it need to be generated?
		if ((result==null)||((!theMainConfigisPropertiesObject)&&(Util.isBlank(result.KeyStoreFile))))
		{
			// Only -create and -import may generate a store; other actions need an existing one.
			if (!theDefaultToCreate) throw new Exception("Missing definition for ["+key_keystore+"] in "+theConfiguration);
			
			// Generate a default object
			result=new CertificateStoreConfig();
			result.AllowToCreate=true;
			
			String val= theCommandLine.getOptionValue("keystore",null);
			if (Util.isBlank(val))
			{
				// Default to the file being generated using the configuration file name (as the .properties file might not be the same).
				File f1=new File(theConfiguration);
				// E.g. etc/App.xml with title Server gives App.cert_server.pkcs12 in the working
				// directory; a name without a dot makes substring throw.
				val=f1.getName().substring(0,f1.getName().lastIndexOf("."))+".cert_"+theTitle.toLowerCase()+"."+result.KeyStoreType.toLowerCase();
				Util_Logger.info(logger,"Generated default name for keystore file ["+val+"]");
			}
			result.KeyStoreFile=val;
		}
		
		// Pick up keystore file
		if (Util.isBlank(result.KeyStoreFile))  result.KeyStoreFile=theCommandLine.getOptionValue("keystore");		
		else Util_Logger.info(logger,"Using ["+key_keystore+"] from configuration file");

		// Can't go any further without keystore file
		if (Util.isBlank(result.KeyStoreFile)) throw new Exception("keystore parameter must be supplied as no definition for ["+key_keystore+"] in "+theConfiguration);
		
		if (!Util.isBlank(result.StorePassword)) Util_Logger.info(logger,"Using ["+key_store_password+"] from configuration file");
		if (!Util.isBlank(result.KeyPassword)) Util_Logger.info(logger,"Using ["+key_key_password+"] from configuration file");
		
		return result;
	}
	
	/**
	 * Parses options, loads the configuration, resolves the store and runs exactly one action;
	 * errors are logged, not rethrown, and shutdown always runs.
	 */
	public static void main(String[] args) throws Exception
	{
		ApplicationManager appMgr=ApplicationManager.getInstance();
		try
		{
			// Parse command line
			Options opt=new Options();
			// At least one of the following must be selected
			OptionGroup typeOfKeystore=new OptionGroup();
			// Exactly one of -server or -client is required, as OptionGroup members are mutually
			// exclusive.
			typeOfKeystore.setRequired(true);
			typeOfKeystore.addOption(new Option("s","server",false,"Web Server keystore"));
			typeOfKeystore.addOption(new Option("c","client",false,"Client keystore"));
			opt.addOptionGroup(typeOfKeystore);
			// At least one of the following must be selected
			OptionGroup actionRequired=new OptionGroup();
			// Exactly one action is required; -extract is separate and pairs with list, import or
			// export.
			actionRequired.setRequired(true);
			actionRequired.addOption(new Option("l","list",false,"List certificates"));
			actionRequired.addOption(new Option("r","remove",true,"Remove certificate from keystore"));
			actionRequired.addOption(new Option("cr","create",false,"Create certificate and add to keystore"));
			actionRequired.addOption(new Option("i","import",true,"Import certificate and add to keystore"));
			actionRequired.addOption(new Option("ch","chain",true,"Import certificate and add to chain in keystore"));
			actionRequired.addOption(new Option("rp","reply",true,"Import CA reply from certificate signing request"));
			actionRequired.addOption(new Option("e","export",true,"Export certificate to file"));
			actionRequired.addOption(new Option("sr","certsignreq",true,"Create certificate signing request"));


			opt.addOptionGroup(actionRequired);
			// Constraints for other options
			opt.addOption("al","alias",true,"The alias of a certificate");		
			opt.addOption("ex","extract",true,"Extract the public certificate from a server:port");
			opt.addRequiredOption("ap","application",true,"The application name");				
			opt.addOption("cn","configuration",true,"The properties configuration file");				
			opt.addRequiredOption("d","defaultconfiguration",true,"The default properties configuration file");				
			opt.addOption("v","validity",true,"The validity days");
			opt.addOption("k","keystore",true,"The keystore filename");				
			opt.addOption("x","ext",true,"The X509 extension attributes");
			
			CommandLineParser optParser=new DefaultParser();
			CommandLine cmd=null;
			try
			{
				cmd=optParser.parse(opt,args);
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				HelpFormatter formatter=new HelpFormatter();
	        	formatter.printHelp(AppCertificateManager.class.getName(),opt);
	        	System.exit(1);
			}
			
			String applicationName=cmd.getOptionValue("application");
			
			// Which configuration?
			String pathFile=cmd.getOptionValue("configuration",cmd.getOptionValue("defaultconfiguration",null));
			
			// Is it a PROPERTIES or XML? if .xml or .properties - anything else bot
			boolean isPropertiesConfig=pathFile.toLowerCase().endsWith(".properties");
			boolean isXMLConfig=pathFile.toLowerCase().endsWith(".xml");

			// 1/ Load configuration as per the manner of the supplied main configuration
			AppConfiguration ac=null;
			if (isPropertiesConfig) ac=appMgr.init(pathFile,"AppCertificateManager",VERSION,applicationName,AppCertificateManager.class,appMgr.buildStartOptions());
			else if (isXMLConfig) ac=appMgr.init("AppCertificateManager",VERSION,AppCertificateManager.class,pathFile,AppConfiguration.class,null,appMgr.buildStartOptions().createClientCertificateStore());
			else throw new Exception("Unsupported configuration file type ["+pathFile+"]");
			
			Properties pc=null;
			// If missing then default to web based as -server or create could be required.
			if (isPropertiesConfig)	pc=ConfigurationManager.getPropertiesObject(pathFile);
			
			// XML configurations have no such properties, so fixed values are used for alias
			// generation.
			String instanceIdentifier=(pc!=null)?pc.getProperty(PARAM_INSTANCE_IDENTIFIER):"WEB";
			String webServerPort=(pc!=null)?pc.getProperty(PARAM_WEBSERVER_PORT):"0";
			// Properties configuration impacted by prefix - web_server_ or just keystore file - other configuration not.
			boolean			isServer=cmd.hasOption("server");
			boolean			isClient=cmd.hasOption("client");
			boolean			isCreate=cmd.hasOption("create");
			boolean			isImport=cmd.hasOption("import");
			
			boolean			isCreateGeneration=isImport||isCreate;
			
			String			certType=isServer?"Server":"Trusted"; // Console display and file name of generated keystore
			// certType names the generated keystore file; keystorePrefix selects the properties
			// keys and is the prefix for written properties.
			String			keystorePrefix=isServer?"web_server":"client"; // Combined with prefix to get to correct keystore for properties based manager

			WebServerConfig wsc=null;
			// 2/ Get web server or https - depending on caller requirement
			if (isPropertiesConfig) wsc=WebServerManager.loadConfigFromProperties(pc);
			else if (isXMLConfig) wsc=ac.WebServer;
			
			// Server certificates need a configured web server port.
			if ((isServer)&&(wsc.Port<=0)) throw new Exception("Application is not configured to support web services, no definition for [web_server_port] in "+pathFile);

			// Load certificate configuration
			CertificateStoreConfig csc=loadCertStoreConfig(pathFile,isPropertiesConfig,ac,pc,isServer,keystorePrefix,cmd,certType,isCreateGeneration);
					
			CertificateUtilities cu=new CertificateUtilities();
			cu.setCertStoreConfig(csc);

			// -extract is tested first, so it overrides the normal handling of list, import and
			// export.
			if (cmd.hasOption("extract")) extractCertificatesFromServer(cu,cmd);
			else 
			if (cmd.hasOption("list")) listCertificates(cu,certType);
			else if (cmd.hasOption("remove")) removeCertificate(cu,cmd);
			else if (isCreate) createCertificate(cu,cmd,applicationName,instanceIdentifier,csc,pathFile,keystorePrefix,webServerPort);
			else if (isImport) importCertificate(cu,cmd,csc,pathFile,keystorePrefix);
			else if (cmd.hasOption("chain")) 
			{
			   	// Chains are only added to client keystores.
			   	if (isClient) importCertificateToChain(cu,cmd);
			   	else throw new Exception("Chain option is only valid for a Client based keystore");
			}
			else if (cmd.hasOption("reply")) importCertificateSignRequestReply(cu,cmd);
			else if (cmd.hasOption("export")) exportCertificate(cu,cmd);
			else if (cmd.hasOption("certsignreq")) createCertificateSigningRequest(cu,cmd);
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger,e,"Error managing certificates: "+e.getMessage());
		}
		appMgr.shutdown();
	}
}
