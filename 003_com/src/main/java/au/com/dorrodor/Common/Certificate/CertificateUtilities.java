package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.CSV.Csv;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage https certificates
 */
public class CertificateUtilities {
  /**
   * Certificates expiring within this many days are logged as warnings by logCertificates.
   */
  private static final int EXPIRY_DATE_WARNING_DAYS = 90;

  /**
   * This is null until setCertStoreConfig is called. Most methods check for that and log an error
   * instead of failing.
   */
  private CertificateStoreConfig itsCertStoreConfig;
  protected SSLContext itsSSLContext;

  private static Logger logger = LoggerFactory.getLogger(CertificateUtilities.class);

  /**
   * Provide configuration/details regarding the key store
   * 
   * @param theCertStoreConfig Key store configuration/details
   * @throws Exception {@link Exception}
   */
  @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
  public void setCertStoreConfig(CertificateStoreConfig theCertStoreConfig) throws Exception {
    itsCertStoreConfig = theCertStoreConfig;

    // The validation in loadKeystore throws for a null config, a blank file or a blank password.
    // Those exceptions reach the caller of this method. When the keystore is null, the previously
    // built SSL context is kept.
    KeyStore keyStore = loadKeystore();
    if (keyStore != null) {
      // update SSL context
      try {
        itsSSLContext = getSslContext(keyStore);
      } catch (Exception e) {
        Util_Logger.error(logger, "Error re-generating SSL context after updates to keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Creates a certificate using keytool.
   * 
   * @param theAlias The alias to give the certificate
   * @param theValidityDays The number of days for the certificate validity
   * @param theExtensionAttributes The value for the -ext arguments
   * @throws ApplicationException {@link ApplicationException}
   */
  public void createCertificate(String theAlias, int theValidityDays, String theExtensionAttributes) throws ApplicationException {
    try {
      // Add server ip and dns name
      String extentions = theExtensionAttributes;
      if (Util.isBlank(extentions)) {
        StringBuilder sb = new StringBuilder();
        sb.append("SAN=ip:127.0.0.1,dns:localhost");
        sb.append(",");
        sb.append("ip:");
        sb.append(InetAddress.getLocalHost().getHostAddress());
        sb.append(",");
        sb.append("dns:");
        sb.append(InetAddress.getLocalHost().getHostName());
        extentions = sb.toString();
      }

      // keytool is run directly so the arguments are not interpreted by a shell
      String[] cmd = { "keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", Integer.toString(theValidityDays), "-alias", theAlias, "-dname",
          "CN=" + theAlias + ",OU=DataInterchange,O=ExampleOrg,L=Melbourne,ST=Victoria,C=AU", "-keystore", itsCertStoreConfig.KeyStoreFile, "-storetype", itsCertStoreConfig.KeyStoreType,
          "-storepass", itsCertStoreConfig.StorePassword, "-keypass", itsCertStoreConfig.KeyPassword, "-ext", extentions };

      ProcessBuilder pb = new ProcessBuilder(cmd);
      // stderr is merged into stdout so keytool's error text is captured in the same stream and
      // becomes the exception message when the exit code is nonzero.
      pb.directory(new File(".")).redirectErrorStream(true);
      pb.redirectErrorStream(true);

      Process process = pb.start();

      StringBuilder result = new StringBuilder();
      // The output is read to the end before waitFor. A process blocked on a full output pipe
      // would otherwise never exit.
      Scanner s = new Scanner(process.getInputStream());
      while (s.hasNextLine()) {
        result.append(s.nextLine());
        result.append("\n");
      }
      process.waitFor();

      // exitValue is only valid once the process has ended, which is why waitFor comes first.
      int returnCode = process.exitValue();

      if (returnCode != 0) {
        throw new Exception(result.toString());
      } else {
        Util_Logger.info(logger, "Created certificate: " + result.toString());
      }
    } catch (Exception e) {
      // Failures, including a nonzero keytool exit, are only logged and not rethrown.
      Util_Logger.error(logger, "Error Creating certificate: " + e.getMessage(), e);
    }
  }

  /**
   * Loads the key store configured in the class, for access to all certificates.
   * This won't be cached in the class any reference to the key store needs the encoded certificate information.
   * This will be called when certificates are updated to reload the applicable keystore.
   *
   * @return KeyStore The key store or null if none
   * @throws Exception {@link Exception}
   */
  public KeyStore loadKeystore() throws Exception {

    // These checks run outside the try below, so they propagate to the caller. Load errors inside
    // the try are only logged and give a null result.
    if (itsCertStoreConfig == null)
      throw new IllegalArgumentException("Key store configuration must be defined for HTTPS protocol");

    if (Util.isBlank(itsCertStoreConfig.KeyStoreFile))
      throw new IllegalArgumentException("Key store file must be defined for HTTPS protocol");

    if (Util.isBlank(itsCertStoreConfig.StorePassword))
      throw new IllegalArgumentException("Store password must be defined for HTTPS protocol");

    KeyStore keyStore = null;

    try {
      char[] storepass = itsCertStoreConfig.StorePassword.toCharArray();

      if (Files.exists(Paths.get(itsCertStoreConfig.KeyStoreFile))) {
        keyStore = KeyStore.getInstance(itsCertStoreConfig.KeyStoreType);
        try (FileInputStream fin = new FileInputStream(itsCertStoreConfig.KeyStoreFile)) {
          keyStore.load(fin, storepass);
        }
        Util_Logger.info(logger, "Loaded keystore from [" + itsCertStoreConfig.KeyStoreFile + "]");
      } else if (itsCertStoreConfig.AllowToCreate) {
        keyStore = KeyStore.getInstance(itsCertStoreConfig.KeyStoreType);
        keyStore.load(null, storepass);
      } else {
        // The method returns null here. Callers that use the result directly fail with a
        // NullPointerException, which they catch and log.
        Util_Logger.error(logger, "Error loading keystore from [" + itsCertStoreConfig.KeyStoreFile + "], file not found");
      }
    } catch (Exception e) {
      Util_Logger.error(logger, "Error loading keystore from [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }

    return keyStore;
  }

  /**
   * Saves the key store to the configured location.
   *
   * @param theKeystore KeyStore The key store to be saved
   * @throws ApplicationException	{@link ApplicationException}
   */
  public synchronized void saveKeystore(KeyStore theKeystore) throws ApplicationException {

    // backup existing before saving
    try {
      if (Files.exists(Paths.get(itsCertStoreConfig.KeyStoreFile))) {

        // The backup name is the keystore path plus a yyyyMMddHHmmss suffix. Two saves within the
        // same second produce the same backup name.
        String copyFile = itsCertStoreConfig.KeyStoreFile + "." + Util.dateToStr(new Date(), "yyyyMMddHHmmss");
        FileUtilities.copy(new File(itsCertStoreConfig.KeyStoreFile), new File(copyFile));
        Util_Logger.info(logger, "Keystore file backed up to " + copyFile);
      }
    } catch (Exception e) {
      Util_Logger.error(logger, "Error backuping up keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }

    // Opening the stream truncates the file before store runs. If store then fails, the file may
    // be left empty or partial, and only the timestamped backup keeps the prior contents.
    try (FileOutputStream fos = new FileOutputStream(itsCertStoreConfig.KeyStoreFile)) {
      theKeystore.store(fos, itsCertStoreConfig.StorePassword.toCharArray());
      Util_Logger.info(logger, "Keystore save to [" + itsCertStoreConfig.KeyStoreFile + "]");
    } catch (Exception e) {
      Util_Logger.error(logger, "Error loading keystore from [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }

    // update SSL context
    try {
      // The SSL context is rebuilt from the in-memory keystore even if writing the file failed.
      // The context in use can then differ from what is on disk.
      itsSSLContext = getSslContext(theKeystore);
    } catch (Exception e) {
      Util_Logger.error(logger, "Error re-generating SSL context after updates to keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }

  }

  /**
   * Gets the details of all certificates in the configured truststore.
   * 
   * @return List<CertificateDetail> The list of certificates found
   * @throws ApplicationException {@link ApplicationException}
   */
  public List<CertificateDetail> getCertificateList() throws ApplicationException {
    List<CertificateDetail> list = new ArrayList<CertificateDetail>();

    if (itsCertStoreConfig != null) {
      try {
        KeyStore keyStore = loadKeystore();

        // A null keystore from loadKeystore makes this throw. The error is logged, and the list
        // returned holds whatever was collected, which is empty here.
        Enumeration<String> enumeration = keyStore.aliases();
        while (enumeration.hasMoreElements()) {
          String alias = enumeration.nextElement();
          Certificate certificate = keyStore.getCertificate(alias);
          if (certificate instanceof X509Certificate) {
            CertificateDetail detail = getCertificateDetail((X509Certificate) certificate);
            detail.Alias = alias;
            list.add(detail);
          }
        }
      } catch (Exception e) {
        Util_Logger.error(logger, "Error listing certificates from keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
      }
    }

    return list;
  }

  /**
   * Write information/details regarding all certificates in the certificate store to the logs. Warns when certificates are close to expiry.
   * 
   * @param theCertType The type of certificate (used for logging)
   */
  public void logCertificates(String theCertType) {

    if (itsCertStoreConfig != null) {
      try {

        // This is the cut-off for warnings. Certificates whose notAfter falls before this date are
        // logged as warnings; all others are logged as info.
        Date warningDate = Util.dateOffset(new Date(), EXPIRY_DATE_WARNING_DAYS, 5);
        Util_Logger.info(logger, "Generating certificate report from keystore [" + itsCertStoreConfig.KeyStoreFile + "] with expiry warning of " + EXPIRY_DATE_WARNING_DAYS + " days [" + Util.dateToStr(warningDate, "dd/MM/yyyy") + "]");
        KeyStore keyStore = loadKeystore();

        // loadKeystore returns null when the file is missing and creation is not allowed. The
        // resulting NullPointerException is caught below and logged without being raised.
        Enumeration<String> enumeration = keyStore.aliases();
        while (enumeration.hasMoreElements()) {
          String alias = enumeration.nextElement();
          Certificate certificate = keyStore.getCertificate(alias);
          if (certificate instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) certificate;
            if (x509.getNotAfter().before(warningDate)) {
              Util_Logger.warning(logger, theCertType + " certificate [" + alias + "] valid from " + Util.dateToStr(x509.getNotBefore(), "dd/MM/yyyy") + " to "
                  + Util.dateToStr(x509.getNotAfter(), "dd/MM/yyyy"));
            } else {
              Util_Logger.info(logger, theCertType + " certificate [" + alias + "] valid from " + Util.dateToStr(x509.getNotBefore(), "dd/MM/yyyy") + " to "
                  + Util.dateToStr(x509.getNotAfter(), "dd/MM/yyyy"));
            }
          }
        }
      } catch (Exception e) {
        Util_Logger.errorNoRaise(logger, "Error listing certificates from keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
      }
    }
  }

  /**
   * Adds the certificate to the certificate store.
   * 
   * @param theAlias The alias to give the certificate
   * @param theCertPEM PEM byte data of the certificate
   * @throws ApplicationException {@link ApplicationException}
   */
  public void addTrustedCertificate(String theAlias, byte[] theCertPEM) throws ApplicationException {
    // The bytes may be PEM or DER, since CertificateFactory accepts either. A parse failure is
    // logged and nothing is saved.
    try (InputStream inStream = new ByteArrayInputStream(theCertPEM)) {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      addTrustedCertificate(theAlias, (X509Certificate) cf.generateCertificate(inStream));
    } catch (Exception e) {
      Util_Logger.error(logger, "Error adding x509 certificate PEM with alias [" + theAlias + "] to keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }
  }

  /**
   * Adds the certificate to the certificate store.
   * 
   * @param theAlias The alias to give the certificate
   * @param theCertPEM PEM string data of the certificate
   * @throws ApplicationException {@link ApplicationException}
   */
  public void addTrustedCertificate(String theAlias, String theCertPEM) throws ApplicationException {
    // String.getBytes uses the platform default charset. That is safe for PEM text, which is
    // ASCII.
    addTrustedCertificate(theAlias, theCertPEM.getBytes());
  }

  /**
   * Adds the certificate to the certificate store.
   * 
   * @param theAlias The alias to give the certificate
   * @param theCert The certificate object
   * @throws ApplicationException {@link ApplicationException}
   */
  public void addTrustedCertificate(String theAlias, X509Certificate theCert) throws ApplicationException {
    try {
      if (itsCertStoreConfig == null)
        throw new Exception("Missing certificate store configuration");

      KeyStore trustKeyStore = null;
      // When the file is missing, a new empty store is created in memory. saveKeystore below
      // writes it out as a new file.
      if (Files.exists(Paths.get(itsCertStoreConfig.KeyStoreFile))) {
        trustKeyStore = loadKeystore();
      } else {
        Util_Logger.info(logger, "Creating new keystore at [" + itsCertStoreConfig.KeyStoreFile + "]");
        trustKeyStore = KeyStore.getInstance(itsCertStoreConfig.KeyStoreType);
        trustKeyStore.load(null, itsCertStoreConfig.StorePassword.toCharArray());
      }

      // A null alias adds nothing, but the store is still saved. That creates the file, or writes
      // a backup and rewrites the existing one.
      if (theAlias != null) {
        // An existing entry with the same alias is replaced. This differs from importCertificate,
        // which refuses an alias that already exists.
        if (trustKeyStore.containsAlias(theAlias)) {
          trustKeyStore.deleteEntry(theAlias);
        }

        Util_Logger.info(logger, "Adding X509 certificate with alias [" + theAlias + "] to keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");
        trustKeyStore.setCertificateEntry(theAlias, theCert);
      }

      saveKeystore(trustKeyStore);
    } catch (Exception e) {
      Util_Logger.error(logger, "Error adding certificate with alias [" + theAlias + (itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "") + "]: " + e.getMessage(), e);
    }
  }

  /**
   * Imports the CSR reply to the configured certificate/key store.
   * 
   * @param theAlias The alias to import the certificate into
   * @param theCertFilename The filename of the certificate
   * @throws ApplicationException {@link ApplicationException}
   */
  public void importCertificateSignRequestReply(String theAlias, String theCertFilename) throws ApplicationException {
    try {
      KeyStore keyStore = null;

      // The reply must target an alias that already exists in an existing file, and the private
      // key is taken from that alias. Nothing is created here.
      if (!Files.exists(Paths.get(itsCertStoreConfig.KeyStoreFile)))
        throw new IllegalArgumentException("Keytore does not exist");

      keyStore = loadKeystore();

      if (Util.isBlank(theAlias))
        throw new IllegalArgumentException("Missing Alias arguement");

      if (!Files.exists(Paths.get(theCertFilename)))
        throw new IllegalArgumentException("Certificate file [" + theCertFilename + "] does not exist");

      if (!keyStore.containsAlias(theAlias))
        throw new IllegalArgumentException("Alias does not exist");

      byte[] bCert = Files.readAllBytes(Paths.get(theCertFilename));

      try (InputStream in = new ByteArrayInputStream(bCert)) {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
        // The reply file is parsed as a single X.509 certificate. If the file holds more than one,
        // only the first is used.
        X509Certificate[] chain = { cert };

        Key privateKey = keyStore.getKey(theAlias, itsCertStoreConfig.KeyPassword.toCharArray());
        // The old entry is deleted, then re-added with a one-element chain holding only the reply
        // certificate. Any earlier chain under this alias is dropped rather than extended.
        keyStore.deleteEntry(theAlias);
        keyStore.setKeyEntry(theAlias, privateKey, itsCertStoreConfig.KeyPassword.toCharArray(), chain);
      }

      saveKeystore(keyStore);
    } catch (Exception e) {
      Util_Logger.error(logger, "Error adding certificate to chain with alias [" + theAlias + "] to keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }
  }

  /**
   * Adds certificate/s to an existing certificate chain
   * 
   * @param theAlias The alias of the chain
   * @param theCertFilenames The certificate filename/s
   * @throws ApplicationException {@link ApplicationException}
   */
  public void addCertificatesToChain(String theAlias, List<String> theCertFilenames) throws ApplicationException {
    try {

      if (itsCertStoreConfig == null)
        throw new Exception("Missing certificate store configuration");

      KeyStore keyStore = null;

      if (!Files.exists(Paths.get(itsCertStoreConfig.KeyStoreFile)))
        throw new IllegalArgumentException("Keytore does not exist");

      keyStore = loadKeystore();

      if (Util.isBlank(theAlias))
        throw new IllegalArgumentException("Missing Alias arguement");

      // Every file is checked before any is read, so a single missing file aborts the call before
      // the keystore is changed.
      for (String filename : theCertFilenames) {
        if (!Files.exists(Paths.get(filename)))
          throw new IllegalArgumentException("Certificate file [" + filename + "] does not exist");
      }

      if (!keyStore.containsAlias(theAlias))
        throw new IllegalArgumentException("Alias does not exist");

      // load the new certs
      List<Certificate> certs = new ArrayList<Certificate>();

      for (String filename : theCertFilenames) {
        byte[] bCert = Files.readAllBytes(Paths.get(filename));

        try (InputStream in = new ByteArrayInputStream(bCert)) {
          CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
          Certificate cert = certFactory.generateCertificate(in);
          certs.add(cert);
        }
      }

      Util_Logger.info(logger, "Adding [" + certs.size() + "] certificates to chain [" + theAlias + "]");

      // The key is read with the key password and the entry is then rewritten whole. Setting the
      // entry replaces any existing chain for this alias, so the old chain must be read first and
      // carried over below.
      Key privateKey = keyStore.getKey(theAlias, itsCertStoreConfig.KeyPassword.toCharArray());

      // get existing chain
      Certificate[] oldChain = keyStore.getCertificateChain(theAlias);

      List<Certificate> newChain = new ArrayList<Certificate>();
      // The existing chain is kept first and the new certificates are appended in the order their
      // filenames were given. Duplicates are not filtered. If the alias holds only a trusted
      // certificate, getCertificateChain returns null and Arrays.asList fails. That exception is
      // caught below and logged, and nothing is saved.
      newChain.addAll(Arrays.asList(oldChain));
      newChain.addAll(certs);

      keyStore.setKeyEntry(theAlias, privateKey, itsCertStoreConfig.KeyPassword.toCharArray(), newChain.toArray(new Certificate[0]));

      saveKeystore(keyStore);
    } catch (Exception e) {
      Util_Logger.error(logger, "Error adding certificate to chain with alias [" + theAlias + (itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "") + "]: " + e.getMessage(), e);
    }
  }

  /**
   * Gets the certificate for the given alias in the certificate store.
   * 
   * @param theAlias The alias of the certificate
   * @return X509Certificate The x509 certificate
   * @throws ApplicationException {@link ApplicationException}
   */
  public X509Certificate getCertificate(String theAlias) throws ApplicationException {
    X509Certificate cert = null;

    try {
      KeyStore keyStore = loadKeystore();

      if (theAlias != null && keyStore.containsAlias(theAlias)) {
        cert = (X509Certificate) keyStore.getCertificate(theAlias);
      }

    } catch (Exception e) {
      Util_Logger.error(logger, "Error getting certificate with alias [" + theAlias + "] from keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }

    return cert;
  }

  /**
   * Removes the certificate from the certificate store with the given alias.
   * 
   * @param theAlias The alias to uniquely identify a certificate
   * @throws ApplicationException {@link ApplicationException}
   */
  public void removeCertificate(String theAlias) throws ApplicationException {
    try {

      if (itsCertStoreConfig == null)
        throw new Exception("Missing certificate store configuration");

      KeyStore trustKeyStore = null;
      // When the keystore file does not exist, this does nothing and logs nothing. A null alias
      // also does nothing.
      if (Files.exists(Paths.get(itsCertStoreConfig.KeyStoreFile))) {
        trustKeyStore = loadKeystore();

        if (theAlias != null) {
          if (trustKeyStore.containsAlias(theAlias)) {
            trustKeyStore.deleteEntry(theAlias);
            Util_Logger.info(logger, "Certificate with alias [" + theAlias + "] removed from keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");
            // The store is saved only when an entry was actually removed, so a missing alias
            // leaves the file and its backups untouched.
            saveKeystore(trustKeyStore);
          } else {
            Util_Logger.warning(logger, "Certificate with alias [" + theAlias + "] not found in keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");
          }
        }
      }
    } catch (Exception e) {
      Util_Logger.error(logger, "Error removing certificate with alias [" + theAlias + (itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "") + "]: " + e.getMessage(), e);
    }
  }

  /**
   * Imports PEM signed certificate to the certificate store
   * 
   * @param theCertFilename The PEM formatted certificate filename
   * @param theAlias The alias of the certificate in the store
   * @throws ApplicationException {@link ApplicationException}
   */
  public void importCertificate(String theCertFilename, String theAlias) throws ApplicationException {
    try {

      if (itsCertStoreConfig == null)
        throw new Exception("Missing certificate store configuration");

      if (!Files.exists(Paths.get(theCertFilename)))
        throw new IllegalArgumentException("Certificate file not found");

      KeyStore keyStore = loadKeystore();

      if (theAlias == null)
        throw new IllegalArgumentException("Missing alias parameter");

      // An existing alias is rejected here, before addTrustedCertificate is called, because that
      // method would silently replace it.
      if (keyStore.containsAlias(theAlias))
        throw new IllegalArgumentException("Alias already exists");

      addTrustedCertificate(theAlias, Files.readAllBytes(Paths.get(theCertFilename)));

    } catch (Exception e) {
      Util_Logger.error(logger, "Error importing certificate with alias [" + theAlias + (itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "") + "]: " + e.getMessage(), e);
    }
  }

  /**
   * Exports a certificate from the certificate store to a PEM file
   * 
   * @param theAlias The alias of the certificate that should be exported
   * @param theCertFilename The export filename
   * @throws ApplicationException {@link ApplicationException}
   */
  public void exportCertificate(String theAlias, String theCertFilename) throws ApplicationException {
    try {

      if (itsCertStoreConfig == null)
        throw new Exception("Missing certificate store configuration");

      KeyStore keyStore = loadKeystore();

      if (theAlias == null)
        throw new IllegalArgumentException("Missing alias parameter");

      if (!keyStore.containsAlias(theAlias))
        throw new IllegalArgumentException("Alias does not exists");

      // If the alias holds a non-X.509 certificate, the cast fails. The error is logged and no
      // file is written.
      X509Certificate cert = (X509Certificate) keyStore.getCertificate(theAlias);

      String pem = extractCertificateToPEM(cert);

      // An existing file at the target path is overwritten.
      Files.write(Paths.get(theCertFilename), pem.getBytes());

    } catch (Exception e) {
      Util_Logger.error(logger, "Error exporting certificate with alias [" + theAlias + "] from keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + e.getMessage(), e);
    }
  }

  /**
   * Create a certificate signing request for the alias specified in the store specified
   * 
   * @param theAlias The alias used to identify the private key to be used in the certificate sign request (CSR)
   * @param theCertFilename The filename that CSR will be saved to
   * @throws ApplicationException {@link ApplicationException}
   */
  public void createCertificateSigningRequest(String theAlias, String theCertFilename) throws ApplicationException {
    try {

      if (itsCertStoreConfig == null)
        throw new Exception("Missing certificate store configuration");

      // keytool is run directly so the arguments are not interpreted by a shell
      String[] cmd = { "keytool", "-certreq", "-keyalg", "RSA", "-alias", theAlias, "-file", theCertFilename, "-keystore", itsCertStoreConfig.KeyStoreFile, "-storetype",
          itsCertStoreConfig.KeyStoreType, "-storepass", itsCertStoreConfig.StorePassword, "-keypass", itsCertStoreConfig.KeyPassword, };

      ProcessBuilder pb = new ProcessBuilder(cmd);
      // stderr is merged so that keytool's message is what gets thrown and logged on a nonzero
      // exit.
      pb.directory(new File(".")).redirectErrorStream(true);
      pb.redirectErrorStream(true);

      Process process = pb.start();

      StringBuilder result = new StringBuilder();
      // The output is drained before waitFor so the process cannot block writing to a full pipe.
      Scanner s = new Scanner(process.getInputStream());
      while (s.hasNextLine()) {
        result.append(s.nextLine());
        result.append("\n");
      }
      process.waitFor();

      int returnCode = process.exitValue();

      if (returnCode != 0) {
        throw new Exception(result.toString());
      } else {
        Util_Logger.info(logger, "Created certificate signing request: " + result.toString());
      }
    } catch (Exception e) {
      Util_Logger.error(logger, "Error Creating certificate signign request: " + e.getMessage(), e);
    }

  }

  /**
   * Determines if something is listening on the specified host name on the specified port.
   * 
   * @param host Host address
   * @param port Host port
   * @return boolean True, if something is listening on host
   */
  public boolean serverListening(String host, int port) {
    // Any failure, including an unknown host or refused connection, gives false. The connect uses
    // the platform's default timeout.
    try (Socket s = new Socket(host, port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Get the details/information of a certificate
   * 
   * @param cert The x509 certificate
   * @return CertificateDetail The details of a certificate
   * @throws Exception {@link Exception}
   */
  private CertificateDetail getCertificateDetail(X509Certificate cert) throws Exception {
    CertificateDetail detail = new CertificateDetail();

    detail.Cert = cert;
    // The serial is stored as a decimal string, which identifyTrustedCertificates compares
    // against.
    detail.SerialNumber = cert.getSerialNumber().toString();

    String[] values = null;
    Csv csvParser = new Csv();
    values = csvParser.parse(cert.getSubjectX500Principal().getName());

    if (values != null) {
      for (String keyPart : values) {
        // The value is upper-cased before it is split, so CommonName is stored upper-case. Only
        // the first part starting with "CN" is examined, because of the break. If that part splits
        // into anything other than exactly two columns, CommonName is left unset.
        keyPart = keyPart.trim().toUpperCase();
        if (keyPart.startsWith("CN")) {
          String[] skeys = Util.getColumns(keyPart, '=');
          if (skeys.length == 2) {
            detail.CommonName = skeys[1].trim();
          }
          break;
        }
      }
    }

    detail.ValidFrom = cert.getNotBefore();
    detail.ValidTo = cert.getNotAfter();
    detail.Algorithm = cert.getSigAlgName();
    detail.Issuer = cert.getIssuerX500Principal().toString();
    // This holds the PEM of the whole certificate, not just its public key.
    detail.PublicKey = extractCertificateToPEM(cert);
    detail.Thumbprint = getThumbprint(cert);

    StringBuilder subjectAltNames = new StringBuilder();
    String separator = "";
    // null when the certificate has no subject alternative names extension
    Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
    if (altNames != null) {
      for (List<?> item : altNames) {
        // Each entry is a pair of type code and value. Shorter entries are skipped so the get(1)
        // call below cannot fail.
        if (item.size() < 2)
          continue; // name types may run from 0 to 8.

        Object value = item.get(1);
        // Only entries whose value is a String and whose type code is 2 or 7 are written. Every
        // other code, and values returned as byte arrays, are dropped.
        if (value instanceof String) {
          switch ((Integer) item.get(0)) {
            case 2: { // an IP address (IPv6 or IPv4).
              // The separator stays empty until the first entry is appended, so the result has no
              // leading "; ". When nothing matches, the result is an empty string rather than
              // null.
              subjectAltNames.append(separator);
              subjectAltNames.append("IP:");
              subjectAltNames.append(value);
              separator = "; ";
              break;
            }
            case 7: { // a DNS name.
              subjectAltNames.append(separator);
              subjectAltNames.append("DNS:");
              subjectAltNames.append(value);
              separator = "; ";
              break;
            }
          }
        }
      }
    }
    detail.SubjectAlternativeNames = subjectAltNames.toString();

    return detail;
  }

  /**
   * Marks the certificates passed in that are found in the key store as trusted
   * 
   * @param certList Certificates to identify
   * @throws Exception {@link Exception}
   */
  public void identifyTrustedCertificates(List<CertificateDetail> certList) throws Exception {
    if (itsCertStoreConfig != null) {
      KeyStore keyStore = loadKeystore();
      for (CertificateDetail item : certList) {
        Enumeration<String> enumeration = keyStore.aliases();
        while (enumeration.hasMoreElements()) {
          String alias = enumeration.nextElement();
          Certificate certificate = keyStore.getCertificate(alias);
          if (certificate instanceof X509Certificate) {
            // Trust is decided only by comparing serial-number strings with every alias in the
            // store. Each passed-in item is checked against all aliases, so the work is items
            // times aliases. Items with no match keep their existing IsTrusted value.
            if (((X509Certificate) certificate).getSerialNumber().toString().equalsIgnoreCase(item.SerialNumber)) {
              item.IsTrusted = 1;
            }
          }
        }
      }
    }
  }

  /**
   * Connect to server host and port and fetch certificates returned
   * 
   * @param theHost The host address
   * @param thePort The host port
   * @return WebServerConnectivity {@link WebServerConnectivity} class
   * @throws ApplicationException {@link ApplicationException}
   */
  public WebServerConnectivity fetchCertificateFromServer(String theHost, int thePort) throws ApplicationException {
    WebServerConnectivity webServerDetail = new WebServerConnectivity();
    webServerDetail.Certificates = new ArrayList<CertificateDetail>();

    try {
      // A plain socket connect is tried first. A closed port returns PortIsActive false with an
      // empty list, without any TLS attempt.
      webServerDetail.PortIsActive = serverListening(theHost, thePort);

      if (webServerDetail.PortIsActive) {
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
          @Override
          public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
          }

          @Override
          public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
          }

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }
        } };

        String protocol = "TLS";
        if (itsCertStoreConfig != null)
          protocol = itsCertStoreConfig.Protocol;

        final SSLContext sslContext = SSLContext.getInstance(protocol);
        sslContext.init(null, trustAllCerts, new SecureRandom());

        // open connection to fetch certificate
        try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(theHost, thePort)) {
          // The 2000 ms timeout covers reads during and after the handshake, not the connect. A
          // timeout or protocol error is swallowed by the catch below, so the caller sees
          // PortIsActive true with whatever certificates were collected, possibly none.
          socket.setSoTimeout(2000);
          socket.startHandshake();

          for (Certificate certificate : socket.getSession().getPeerCertificates()) {
            if (certificate instanceof X509Certificate) {
              CertificateDetail detail = getCertificateDetail((X509Certificate) certificate);
              webServerDetail.Certificates.add(detail);
            }
          }
        }

        // This loads the keystore again to mark which fetched certificates it already holds. A
        // missing store config leaves every item unmarked.
        identifyTrustedCertificates(webServerDetail.Certificates);
      }

    } catch (SSLProtocolException | SocketTimeoutException e) {
      // ignore
    } catch (Exception e) {
      Util_Logger.error(logger, "Error fetching certificates from host [" + theHost + ":" + thePort + "]: " + e.getMessage(), e);
    }

    return webServerDetail;
  }

  /**
   * Load the key store configuration from the properties file
   * 
   * @param theProperties The properties file
   * @param theKeyPrefix The key prefix for the properties
   * @return CertificateStoreConfig The certificate store configuration
   */
  public static CertificateStoreConfig loadConfigFromProperties(Properties theProperties, String theKeyPrefix) {
    CertificateStoreConfig certConfig = new CertificateStoreConfig();

    // The prefix is joined with an underscore. For example, "web" reads "web_https_keystore_file";
    // a blank prefix reads "https_keystore_file".
    String prefix = Util.isBlank(theKeyPrefix) ? "" : theKeyPrefix + "_";
    certConfig.KeyStoreFile = Util.getProperty(theProperties, prefix + "https_keystore_file", null);
    certConfig.KeyStoreType = Util.getProperty(theProperties, prefix + "https_keystore_type", "PKCS12");
    certConfig.StorePassword = Util.getProperty(theProperties, prefix + "https_store_password", Crypt.getInstance().getSeed());
    certConfig.KeyPassword = Util.getProperty(theProperties, prefix + "https_key_password", Crypt.getInstance().getSeed());
    certConfig.Protocol = Util.getProperty(theProperties, prefix + "https_protocol", "TLS");

    // Without a keystore file the whole config is discarded. The caller receives null even when
    // other properties are present.
    if (Util.isBlank(certConfig.KeyStoreFile))
      certConfig = null;

    return certConfig;
  }

  /**
   * Creates an SSL context from the given key store.
   * 
   * @param theKeyStore Key store instance
   * @return SSLContext return the SSL context
   * @throws Exception {@link Exception}
   */
  private SSLContext getSslContext(KeyStore theKeyStore) throws Exception {

    // A blank key password stops the context being built. The caller sees the exception, or a
    // logged error where the caller catches it.
    if (Util.isBlank(itsCertStoreConfig.KeyPassword))
      throw new Exception("Key password must be defined for HTTPS protocol");

    char[] keyPassword = itsCertStoreConfig.KeyPassword.toCharArray();

    // Create key manager
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
    keyManagerFactory.init(theKeyStore, keyPassword);

    // Create trust manager
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
    // The same keystore supplies both the local keys and the trusted certificates, so adding a
    // trusted entry changes what peers are accepted once the context is rebuilt.
    trustManagerFactory.init(theKeyStore);

    // Initialize SSLContext
    SSLContext sslContext = SSLContext.getInstance(Util.isBlank(itsCertStoreConfig.Protocol, "TLS"));
    // Passing null for the random source lets SSLContext use its default secure random.
    sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

    return sslContext;
  }

  /**
   * Gets a generated SSL context from the configured key store.
   * 
   * @return SSLContext {@link SSLContext}
   * @throws Exception {@link Exception}
   */
  public SSLContext getSslContext() throws Exception {
    // The context is built lazily once and then cached. setCertStoreConfig and saveKeystore are
    // the only places here that refresh it after the first build.
    if (itsSSLContext == null) {
      KeyStore keyStore = loadKeystore();
      itsSSLContext = getSslContext(keyStore);
    }

    return itsSSLContext;
  }

  /**
   * Extract a certificate cert to PEM fomat string
   * 
   * @param cert The x509 certificate containing certificate contents
   * @return String The PEM format string of the certificate
   * @throws CertificateEncodingException {@link CertificateEncodingException}
   */
  protected String extractCertificateToPEM(X509Certificate cert) throws CertificateEncodingException {
    // Get the encoded form which is suitable for exporting
    byte[] buf = cert.getEncoded();

    String LINE_SEPARATOR = System.getProperty("line.separator");

    // The MIME encoder wraps at 64 characters using the platform line separator. For example, 1000
    // bytes of DER give 1336 Base64 characters, which is 20 full lines plus one line of 56.
    Base64.Encoder encoder = Base64.getMimeEncoder(64, LINE_SEPARATOR.getBytes());
    StringBuilder sb = new StringBuilder();
    sb.append("-----BEGIN CERTIFICATE-----");
    sb.append(LINE_SEPARATOR);
    // The encoder adds no trailing separator, so one is appended before the END marker.
    sb.append(new String(encoder.encode(buf)));
    sb.append(LINE_SEPARATOR);
    sb.append("-----END CERTIFICATE-----");
    return sb.toString();
  }

  /**
   * Get the certificate thumb print.
   * 
   * @param cert The certificate
   * @return String The generate thumb print of the certificate
   * @throws NoSuchAlgorithmException {@link NoSuchAlgorithmException}
   * @throws CertificateEncodingException {@link CertificateEncodingException}
   */
  public String getThumbprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
    // The thumbprint is SHA-1 over the DER encoding, returned as 40 lowercase hex characters.
    return DigestUtils.sha1Hex(cert.getEncoded());
  }
}
