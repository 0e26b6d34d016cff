package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.CSV.Csv;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages one keystore file set through setCertStoreConfig. Most public methods log and swallow
 * errors, returning null, false or empty results instead of throwing.
 */
public class CertificateUtilities
{
   // numbers of days to warning about certificate expiry
   private static final int EXPIRY_DATE_WARNING_DAYS = 90;

   /**
    * Initialise the certificate store configuration and load the keystore file.
    */
   @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
   public void setCertStoreConfig(CertificateStoreConfig theCertStoreConfig) throws Exception
   {
      // Set the new cert store reference.
      itsCertStoreConfig = theCertStoreConfig;

      // Load the keystore.
      KeyStore aKeyStore = loadKeystore();

      // loadKeystore returns null when the file is missing and creation is not allowed, or when
      // loading failed. The SSL context is then left as it was.
      if (aKeyStore != null)
      {
         // A failure here is only logged. The new configuration is already in place while
         // itsSSLContext still holds the context built from the previous keystore.
         try
         {
            // Try and re-generate the SSL context. This can fail if the keystore file is updated and the password is not updated as well.
            itsSSLContext = getSslContext(aKeyStore);
         }
         catch (Exception ex)
         {
            // Could not re-generate the SSL context so log an error.
            Util_Logger.error(logger, ex, "Error re-generating SSL context after updates to keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + ex.getMessage());
         }
      }

      // Add any signature mappings.
      // Test all the algorithms.
      boolean anValid = true;

      // Reset the algorithm aliases.
      itsAlgorithmAlias = new HashMap<String, String>();

      // Check all the configured algorithm aliases.
      if (theCertStoreConfig.AlgorithmAlias != null)
      {
         // Only aliases whose algorithm Signature.getInstance accepts are stored. A rejected entry
         // is dropped, so getSigningAlgorithm passes that alias name through unchanged. A repeated
         // alias keeps the last valid mapping.
         for (AlgorithmAliasConfig anAlgConfig : theCertStoreConfig.AlgorithmAlias)
         {
            // Check all the confgiuration entries.
            // Attempt to instantiate a signature. If the algorithm is invalid an error will be thrown.
            try
            {
               // Instantiate the signature.
               Signature.getInstance(anAlgConfig.AlgorthmName);

               // Add to the alias list.
               itsAlgorithmAlias.put(anAlgConfig.Alias, anAlgConfig.AlgorthmName);
            }
            catch (NoSuchAlgorithmException e)
            {
               // Invalid algoritm. Log a warning.
               Util_Logger.warning(logger, "Detected invalid algorithm [%s] in signing algorithm alias configuration", anAlgConfig.AlgorthmName);

               // Set invalid flag.
               anValid = false;
            }
         }
      }

      // One summary error is logged after all entries are checked. No exception is thrown, so
      // configuration still completes.
      if (anValid == false)
      {
         Util_Logger.error(logger, "Invalid signing algorithm detected");
      }
   }

   /**
    * Create a self signed certificate using the keytool utility.
    */
   public void createCertificate(String theAlias, int theValidityDays, String theExtAttributes) throws ApplicationException
   {
      // Every failure, including a non-zero keytool exit, is logged and swallowed, so the caller
      // receives no signal that the certificate was not created.
      try
      {
         // Check for injection risk characters.
         if (Util.hasInjectionRiskCharacters(theAlias))
         {
            Util_Logger.error(LogMarker.SECURITY, logger, "Detected suspicious characters in certificate alias [%s]", theAlias);
         }

         // Verify the extended attributes.
         if (Util.hasInjectionRiskCharacters(theExtAttributes))
         {
            Util_Logger.error(LogMarker.SECURITY, logger, "Detected suspicious characters in certificate extension attributes [%s]", theExtAttributes);
         }

         /*
          * Linux: ip:127.0.0.1,dns:www.example.com,dns:ldaps01.example.com Windows: "ip:127.0.0.1,dns:www.example.com,dns:ldaps01.example.com"
          */
         String anExtValue = theExtAttributes;
         if (Util.isBlank(theExtAttributes) == true)
         {
            // Build up a default.
            StringBuilder aBuilder = new StringBuilder();
            aBuilder.append("SAN=ip:127.0.0.1,dns:localhost");
            aBuilder.append(",ip:");
            aBuilder.append(InetAddress.getLocalHost().getHostAddress());
            aBuilder.append(",dns:");
            aBuilder.append(InetAddress.getLocalHost().getHostName());

            anExtValue = aBuilder.toString();
         }

         // Generate the keytool command. Passwords are passed through the environment.
         String[] anArgs =
            {
               "keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", Integer.toString(theValidityDays), "-alias", theAlias,
               "-dname", "CN=" + theAlias + ",OU=DataInterchange,O=AEMO,L=Melbourne,ST=Victoria,C=AU", "-keystore", itsCertStoreConfig.KeyStoreFile, "-storetype", itsCertStoreConfig.KeyStoreType,
               "-storepass:env", "STORE_PASS",  "-keypass:env", "KEY_PASS",  "-ext", anExtValue
            };


         // Run the process builder.
         ProcessBuilder aProcessBuilder = new ProcessBuilder(anArgs);
         // keytool runs in the current working directory, so a relative KeyStoreFile resolves
         // against the JVM's working directory. Each argument is a separate array element, so no
         // shell parsing is applied.
         aProcessBuilder.directory(new File(".")).redirectErrorStream(true);
         aProcessBuilder.redirectErrorStream(true);

         // Passwords reach keytool through the variables named by -storepass:env and -keypass:env,
         // keeping them off the command line. The ProcessBuilder environment rejects a null value
         // with NullPointerException, which the outer catch logs.
         aProcessBuilder.environment().put("STORE_PASS", itsCertStoreConfig.StorePassword);
         aProcessBuilder.environment().put("KEY_PASS", itsCertStoreConfig.KeyPassword);

         // Start the process.
         Process aChildProcess = aProcessBuilder.start();

         // Get all the output from the process.
         StringBuilder anOutputBuilder = new StringBuilder();
         // The output must be drained before waitFor. Otherwise keytool can block on a full pipe
         // and waitFor never returns. Because stderr is merged into stdout, this one reader sees
         // all output.
         try (Scanner s = new Scanner(aChildProcess.getInputStream()))
         {
            while (s.hasNextLine())
            {
               anOutputBuilder.append(s.nextLine());
               anOutputBuilder.append("\n");
            }
         }

         // Wait for the completion.
         aChildProcess.waitFor();

         // waitFor has returned, so exitValue does not throw. A non-zero exit turns keytool's
         // combined output into the exception message.
         boolean anIsSuccess = (aChildProcess.exitValue() == 0);

         if (anIsSuccess)
         {
            Util_Logger.info(logger, "Created certificate: " + anOutputBuilder.toString());
         }
         else
         {
            throw new Exception(anOutputBuilder.toString());
         }
      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error Creating certificate: " + ex.getMessage());
      }
   }

   /**
    * Load the certificate store if it exists.
    *
    * @return - keystore of the configured keystore file. Returns NULL if the keystore does not exist or could not be loaded.
    *
    */
   protected synchronized KeyStore loadKeystore() throws Exception
   {
      KeyStore anReturnStore = null;

      // These three checks throw to the caller. Every later failure is caught below and turns into
      // a null return.
      if (itsCertStoreConfig == null)
      {
         throw new IllegalArgumentException("Key store configuration must be defined for HTTPS protocol");
      }

      if (Util.isBlank(itsCertStoreConfig.KeyStoreFile))
      {
         throw new IllegalArgumentException("Key store file must be defined for HTTPS protocol");
      }

      if (Util.isBlank(itsCertStoreConfig.StorePassword))
      {
         throw new IllegalArgumentException("Store password must be defined for HTTPS protocol");
      }

      // Load the keystore.
      try
      {
         // Get the password as a char array. Note don't hold the references.
         char[] aKeyStorePassChars = itsCertStoreConfig.StorePassword.toCharArray();

         // Set up the path verify the file exist.
         Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);

         // When the file is missing and AllowToCreate is set, an empty in-memory store is
         // returned. Nothing is written to disk until saveKeystore.
         if (Files.exists(aKeystoreFilePath))
         {
            // Instantiate the keystore using the configured type.
            anReturnStore = KeyStore.getInstance(itsCertStoreConfig.KeyStoreType);

            // Read in the key stream.
            try (FileInputStream anInputstream = new FileInputStream(itsCertStoreConfig.KeyStoreFile))
            {
               // Read in the key stream.
               anReturnStore.load(anInputstream, aKeyStorePassChars);
            }

            // File exists so log a message.
            Util_Logger.info(LogMarker.SECURITY, logger, "Loaded keystore from [%s] with modified date [%s]", itsCertStoreConfig.KeyStoreFile,
                             Util.dateToStr(new java.util.Date(aKeystoreFilePath.toFile().lastModified()), "dd/MM/yyyy HH:mm:ss"));
         }
         else if (itsCertStoreConfig.AllowToCreate == true)
         {
            // Instantiate the keystore using the configured type.
            anReturnStore = KeyStore.getInstance(itsCertStoreConfig.KeyStoreType);

            // Reset the keystore for the password.
            anReturnStore.load(null, aKeyStorePassChars);
         }
         else
         {
            // The null returned here makes callers that call methods on the result throw
            // NullPointerException, which their own catch blocks log.
            Util_Logger.error(logger, "Error loading keystore from [" + itsCertStoreConfig.KeyStoreFile + "], file not found");
         }

      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error loading keystore from [" + itsCertStoreConfig.KeyStoreFile + "]: " + ex.getMessage());
      }

      return anReturnStore;
   }

   /**
    * Load the certificate store if it exists.
    *
    * @return - keystore of the configured keystore file.
    *
    */
   public KeyStore getKeystore() throws Exception
   {
      // Nothing is cached, so each call reads and decrypts the keystore file again.
      return loadKeystore();
   }

   /**
    * Store the certificate in the keystore and update the SSLContext.
    */
   public synchronized void saveKeystore(KeyStore theKeystore) throws ApplicationException
   {
      // Back up the certificate file.
      try
      {
         // Verify the file exist.
         Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);
         // Backup name example: KeyStoreFile + "." + a yyyyMMddHHmmss timestamp. Two saves within
         // the same second produce the same backup name.
         if (Files.exists(aKeystoreFilePath))
         {
            // Generate an automated backup file name.
            String aBackupFileName = itsCertStoreConfig.KeyStoreFile + "." + Util.dateToStr(new java.util.Date(), "yyyyMMddHHmmss");

            // Copy the existing keystore to a backup file.
            FileUtilities.copy(new File(itsCertStoreConfig.KeyStoreFile), new File(aBackupFileName));
            Util_Logger.info(LogMarker.SECURITY, logger, "Keystore file backed up to " + aBackupFileName);
         }
      }
      catch (Exception ex)
      {
         // Log an error.
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error backuping up keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + ex.getMessage());
      }

      // Write to the keyfile.
      try (FileOutputStream outputstream = new FileOutputStream(itsCertStoreConfig.KeyStoreFile))
      {
         // Save the key store.
         theKeystore.store(outputstream, itsCertStoreConfig.StorePassword.toCharArray());

         // Log a message.
         Util_Logger.info(LogMarker.SECURITY, logger, "Keystore save to [" + itsCertStoreConfig.KeyStoreFile + "]");
      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error loading keystore from [" + itsCertStoreConfig.KeyStoreFile + "]: " + ex.getMessage());
      }

      // Get the ssl context so it can be initialized.
      try
      {
         // Try and re-generate the SSL context. This can fail if the keystore file is updated and the password is not updated as well.
         itsSSLContext = getSslContext(theKeystore);
      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error re-generating SSL context after updates to keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + ex.getMessage());
      }
   }

   /**
    * Return a list of the certificates in the keystore.
    */
   public List<CertificateDetail> getCertificateList() throws ApplicationException
   {
      // Create the list of certificates
      List<CertificateDetail> anReturnList = new ArrayList<>();

      // Check the configuration is set up.
      if (itsCertStoreConfig != null)
      {
         // Any failure ends the loop, so the caller gets a partial or empty list rather than an
         // exception.
         try
         {
            // Load the certificate store.
            KeyStore aKeystore = getKeystore();

            // Iterate through the certificates in the store.
            Enumeration<String> anAlias = aKeystore.aliases();
            while (anAlias.hasMoreElements())
            {
               String anEntryAlias = anAlias.nextElement();
               // Entries without an X509 certificate, such as secret key entries whose certificate
               // is null, are skipped.
               Certificate anCert = aKeystore.getCertificate(anEntryAlias);

               // Make sure it is an x509 certificate.
               if (anCert instanceof X509Certificate)
               {
                  // Get the certificate details.
                  CertificateDetail anCertDetail = getCertificateDetail((X509Certificate) anCert);

                  // Get the alias.
                  anCertDetail.Alias = anEntryAlias;

                  // Add to the return list.
                  anReturnList.add(anCertDetail);
               }
            }
         }
         catch (Exception ex)
         {
            Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error listing certificates from keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + ex.getMessage());
         }
      }

      return anReturnList;
   }

   /**
    * Logs each X509 entry as expired, expiring within EXPIRY_DATE_WARNING_DAYS, or valid, prefixed
    * with theCertName.
    */
   public void logCertificates(String theCertName)
   {
      // Check the configuration is set up.
      if (itsCertStoreConfig != null)
      {
         try
         {
            java.util.Date anCurrDate = TimeManager.getCurrDate();
            // Example: with a 90-day window, a certificate ending in 30 days is a warning, and one
            // ending in 120 days is valid.
            java.util.Date anWarnExpiryDate = Util.dateOffset(anCurrDate, EXPIRY_DATE_WARNING_DAYS, Calendar.DAY_OF_MONTH);

            // Log the report header.
            Util_Logger.info(LogMarker.SECURITY, logger, "Generating certificate report from keystore [" + itsCertStoreConfig.KeyStoreFile + "] with expiry warning of "
               + EXPIRY_DATE_WARNING_DAYS + " days [" + Util.dateToStr(anWarnExpiryDate, "dd/MM/yyyy") + "]");

            // Load the certificate store.
            KeyStore aKeystore = getKeystore();

            // Iterate through the certificates in the store.
            Enumeration<String> anAlias = aKeystore.aliases();
            boolean anFound = false;
            while (anAlias.hasMoreElements())
            {
               String anEntryAlias = anAlias.nextElement();
               Certificate anCert = aKeystore.getCertificate(anEntryAlias);

               // Make sure it is an x509 certificate.
               if (anCert instanceof X509Certificate)
               {
                  X509Certificate anX509Cert = (X509Certificate) anCert;

                  // Record that a certificate was found.
                  anFound = true;

                  // Log out the certificate and other details.
                  if (anX509Cert.getNotAfter().before(anCurrDate))
                  {
                     // Already expired.
                     Util_Logger.errorNoRaise(LogMarker.SECURITY, logger,
                                              theCertName + " certificate [" + anEntryAlias + "] has expired. Valid from " + Util.dateToStr(anX509Cert.getNotBefore(), "dd/MM/yyyy")
                                                 + " to " + Util.dateToStr(anX509Cert.getNotAfter(), "dd/MM/yyyy"));
                  }
                  else if (anX509Cert.getNotAfter().before(anWarnExpiryDate))
                  {
                     // Close to expiary
                     Util_Logger.warning(LogMarker.SECURITY, logger,
                                         theCertName + " certificate [" + anEntryAlias + "] is expiring soon. Valid from " + Util.dateToStr(anX509Cert.getNotBefore(), "dd/MM/yyyy")
                                            + " to " + Util.dateToStr(anX509Cert.getNotAfter(), "dd/MM/yyyy"));
                  }
                  else
                  {
                     // Still valid.
                     Util_Logger.info(LogMarker.SECURITY, logger,
                                      theCertName + " certificate [" + anEntryAlias + "] valid from " + Util.dateToStr(anX509Cert.getNotBefore(), "dd/MM/yyyy") + " to "
                                         + Util.dateToStr(anX509Cert.getNotAfter(), "dd/MM/yyyy"));
                  }

               }
            }

            // Also logged when the store holds only non-X509 entries.
            if (anFound == false)
            {
               Util_Logger.info(logger, "No certificates found");
            }
         }
         catch (Exception ex)
         {
            Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, ex, "Error listing certificates from keystore [" + itsCertStoreConfig.KeyStoreFile + "]: " + ex.getMessage());
         }
      }
   }

   /**
    * Add the certificate PEM to the keystore under the given alias..
    *
    * @param theAlias
    *           - alias to use in the keystore.
    * @param theCertPEM
    *           - PEM byte array.
    */
   public void addTrustedCertificate(String theAlias, byte[] theCertPEM) throws ApplicationException
   {
      // The X.509 factory accepts DER or Base64 PEM input. Failures are logged, not thrown.
      try (InputStream aStream = new ByteArrayInputStream(theCertPEM))
      {
         // Get the certificate PEM and add it.
         CertificateFactory anFactory = CertificateFactory.getInstance("X.509");
         addTrustedCertificate(theAlias, (X509Certificate) anFactory.generateCertificate(aStream));
      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error adding x509 certificate PEM with alias [" + theAlias + "] to keystore [" + itsCertStoreConfig.KeyStoreFile + "]: "
            + ex.getMessage());
      }
   }

   public void addTrustedCertificate(String theAlias, String theCertPEM) throws ApplicationException
   {
      // The default charset is used, which suffices because PEM text is ASCII.
      addTrustedCertificate(theAlias, theCertPEM.getBytes());
   }

   /**
    * Add the certificate to the keystore under the given alias..
    *
    * @param theAlias
    *           - alias to use in the keystore.
    * @param theCert
    *           - x509 certificate to add.
    */
   public void addTrustedCertificate(String theAlias, X509Certificate theCert) throws ApplicationException
   {
      try
      {
         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         KeyStore aKeystore = null;

         // Set up the path verify the file exist.
         Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);

         // This method checks for the file itself rather than relying on AllowToCreate, so it
         // always creates a new store when the file is missing.
         if (Files.exists(aKeystoreFilePath))
         {
            aKeystore = getKeystore();
         }
         else
         {
            Util_Logger.info(LogMarker.SECURITY, logger, "Creating new keystore at [" + itsCertStoreConfig.KeyStoreFile + "]");
            aKeystore = KeyStore.getInstance(itsCertStoreConfig.KeyStoreType);
            aKeystore.load(null, itsCertStoreConfig.StorePassword.toCharArray());
         }

         // Only add the certificate if an alias is given.
         if (theAlias != null)
         {
            // An alias that already holds a key entry cannot be overwritten by
            // setCertificateEntry, which throws in that case. Deleting first lets this method
            // replace any kind of entry, including a private key entry, with a trusted
            // certificate.
            if (aKeystore.containsAlias(theAlias))
            {
               // Already exists so remove.
               aKeystore.deleteEntry(theAlias);
            }

            Util_Logger.info(LogMarker.SECURITY, logger, "Adding X509 certificate with alias [" + theAlias + "] to keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");
            aKeystore.setCertificateEntry(theAlias, theCert);
         }

         // Save the keystore.
         saveKeystore(aKeystore);
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error adding certificate with alias [" + theAlias + anAdditionalLog + "]: " + ex.getMessage());
      }
   }

   /**
    * Return the correct signature algorithm.
    * 
    * @param theKeyAlgo
    *           the algorithm as provided by the key (RSA, EC, etc.).
    */
   private String getSignatureAlgorithm(String theKeyAlgo) {
      // strive for SHA256+ as a basic requirement
      switch (theKeyAlgo.toUpperCase()) {
         case "RSA":
            return "SHA256withRSA";

         case "EC":
         case "ECDSA":
            return "SHA256withECDSA";

         case "DSA":
            return "SHA256withDSA";

         default:
            // This exception is caught by doKeysMatch, which turns it into false.
            throw new IllegalArgumentException("Unsupported algorithm: " + theKeyAlgo);
      }
   }

   /**
    * Checks if the private key corresponds to the public key.
    * 
    * This is used to verify if a Private Key is correctly linked to a Certificate's Public Key
    */
   @SuppressFBWarnings(value = "DMI_RANDOM_USED_ONLY_ONCE", justification = "Method is only used when applying CSR responses, so this is not a performance issue")
   protected boolean doKeysMatch(PrivateKey thePrivKey, PublicKey thePublKey) {
      // Any failure, including a null key or an algorithm that getSignatureAlgorithm rejects, is
      // reported as a mismatch rather than thrown.
      try {
        // check which cipher applies
        Signature aSignature = Signature.getInstance(getSignatureAlgorithm(thePrivKey.getAlgorithm()));

        // Generate random data to sign
        byte[] aRandomBytes = new byte[64];
        // Signing fresh random data with the private key and verifying it with the public key
        // proves they form a pair without comparing key encodings. 64 bytes gives a different
        // input on every call.
        new SecureRandom().nextBytes(aRandomBytes);

        // Sign the data with the private key
        aSignature.initSign(thePrivKey);
        aSignature.update(aRandomBytes);
        byte[] aSignedBytes = aSignature.sign();

        // Verify the signature with the public key
        aSignature.initVerify(thePublKey);
        // initVerify resets the signature state, so the same bytes must be fed again before
        // verify.
        aSignature.update(aRandomBytes);
        return aSignature.verify(aSignedBytes);
      } catch (Exception e) {
        return false;
      }
   }

   /**
    * Add the certificate PEM to the keystore under the given alias that was pending CSR signing.
    *
    * @param theAlias
    *           - alias to use in the keystore.
    * @param theCertFilename
    *           - filename of the certificate to add.
    */
   public void importCertificateSignRequestReply(String theAlias, String theCertFilename) throws ApplicationException
   {
      importCertificateSignRequestReplyAndChainCaCerts(theAlias, theCertFilename, null);
   }

    /**
    * Add the certificate PEM to the keystore under the given alias that was pending CSR signing.
    *
    * @param theAlias
    *           - alias to use in the keystore.
    * @param theCertFilename
    *           - filename of the certificate to add.
    * @param theCertsToAdd
    *           - list of the chain CA certificates to be added.
    */
   public void importCertificateSignRequestReplyAndChainCaCerts(String theAlias, String theCertFilename, List<Certificate> theCertsToAdd) throws ApplicationException {
      try {
        KeyStore aKeystore = null;

        // Set up the path verify the file exist.
        Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);
        if (Files.exists(aKeystoreFilePath)) {
          aKeystore = getKeystore();
        }
        else {
          throw new IllegalArgumentException("Keytore does not exist");
        }

        // Verify the alias exists
        if (Util.isBlank(theAlias)) {
          throw new IllegalArgumentException("Missing Alias arguement");
        }

        // Need to check the certificate exists
        Path anCertificateFilePath = Paths.get(theCertFilename);
        if (!Files.exists(anCertificateFilePath)) {
          throw new IllegalArgumentException("Certificate file [" + theCertFilename + "] does not exist");
        }

        // Verify the keystore contains the alias
        if (!aKeystore.containsAlias(theAlias)) {
          throw new IllegalArgumentException("Alias does not exist");
        }

        // Translate from X509 certificate
        byte[] anCertBytes = Files.readAllBytes(anCertificateFilePath);

        // The chain is the signed leaf first, then theCertsToAdd in list order. Non-X509 entries
        // are skipped. Issuer links are not checked, so the caller must supply the certificates in
        // issuing order.
        try (InputStream aStream = new ByteArrayInputStream(anCertBytes)) {
          // Get the X509 certificate Public key.
          CertificateFactory anFactory = CertificateFactory.getInstance("X.509");
          X509Certificate aCert = (X509Certificate) anFactory.generateCertificate(aStream);

          // Generate the chain
          List<Certificate> aChain = new ArrayList<>();
          aChain.add(aCert);

          // Build up the CA certificate chain.
          if (theCertsToAdd != null && theCertsToAdd.isEmpty() == false) {
            for (Certificate anIntermediateCert : theCertsToAdd) {
              if (anIntermediateCert instanceof X509Certificate) {
                X509Certificate aX509Cert = (X509Certificate) anIntermediateCert;

                Util_Logger.info(LogMarker.SECURITY, logger, "Certificate issuer: [" + aX509Cert.getIssuerX500Principal().toString() + "] subject: ["
                    + aX509Cert.getSubjectX500Principal().toString() + "] Expiry date: " + aX509Cert.getNotAfter());

                // Add to the chain.
                aChain.add(aX509Cert);

                // Add in the CA certificates that exist in the chain.
                String aSubjectAlias = aX509Cert.getSubjectX500Principal().getName();

                Util_Logger.info(LogMarker.SECURITY, logger, "Adding X509 certificate with alias [" + aSubjectAlias + "] to keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");
                // Each CA certificate is also stored as a trusted entry, keyed by its subject DN
                // string. A later certificate with the same subject replaces the earlier one.
                // These entries exist only in memory until saveKeystore runs, so a failed key
                // match below leaves the file untouched.
                aKeystore.setCertificateEntry(aSubjectAlias, aX509Cert);
              }
            }
          }

          // Add the certificate. Get the private key information.
          PrivateKey anPrivKey = (PrivateKey) aKeystore.getKey(theAlias, itsCertStoreConfig.KeyPassword.toCharArray());
          
          // Validate that the chain leaf is connected to our private key
          if (!doKeysMatch(anPrivKey, aCert.getPublicKey())) {
            throw new Exception("CSR reply does not belong to this private key");
          }

          // Re-add the signed certificate.
          aKeystore.deleteEntry(theAlias);
          aKeystore.setKeyEntry(theAlias, anPrivKey, itsCertStoreConfig.KeyPassword.toCharArray(), aChain.toArray(new Certificate[0]));
        }

        // Save the keystore.
        saveKeystore(aKeystore);
      }
      catch (Exception ex) {
        Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error applying CSR and chain to certificate with alias [" + theAlias + "] in keystore [" + Path.of(itsCertStoreConfig.KeyStoreFile).getFileName()
            + "]: " + ex.getMessage());
      }
   }

   /**
    * Add the certificate files to the keystore chain under the given alias.
    * They are appended after the existing chain.
    *
    * @param theAlias
    *           - alias to use in the keystore chain.
    * @param theCertFilenames 
    *           - filenames of the certificates to add in the order they should be added.
    */
   public void addCertificateFilesToChain(String theAlias, List<String> theCertFilenames) throws ApplicationException {
      // A missing or unreadable file aborts before the keystore is touched.
      try
      {
         // Prepare a list of the certificate chain to add.
         List<Certificate> aCertChain = new ArrayList<>();

         // Iterate through the certificate files to add.
         for (String aFilename : theCertFilenames)
         {
            // Prep to add in the certificate chain.
            // Need to check the certificate exists
            Path anCertificateFilePath = Paths.get(aFilename);
   
            if (!Files.exists(anCertificateFilePath))
            {
               throw new IllegalArgumentException("Certificate file [" + aFilename + "] does not exist");
            }
   
            // Translate from X509 certificate
            byte[] anCertBytes = Files.readAllBytes(anCertificateFilePath);
   
            try (InputStream aStream = new ByteArrayInputStream(anCertBytes))
            {
               // Add the generated access certificate in the current chain.
               CertificateFactory anFactory = CertificateFactory.getInstance("X.509");
               // With a ByteArrayInputStream, generateCertificate reads one certificate per call,
               // so a file holding several PEM blocks contributes only its first certificate to
               // the chain.
               aCertChain.add(anFactory.generateCertificate(aStream));
            }
         }

         // Chain the certificates.
         addCertificatesToChain(theAlias, aCertChain);
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error adding certificate to chain with alias [" + theAlias + anAdditionalLog + "]: " + ex.getMessage());
      }
   }

   /**
    * Add the certificates to the keystore chain under the given alias.
    * They are appended after the existing chain.
    *
    * @param theAlias
    *           - alias to use in the keystore chain.
    * @param theCertsToAdd 
    *           - the certificates to add in the order they should be added.
    */
   public void addCertificatesToChain(String theAlias, List<Certificate> theCertsToAdd) throws ApplicationException
   {
      try
      {
         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         KeyStore aKeystore = null;

         // Set up the path verify the file exist.
         Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);
         if (Files.exists(aKeystoreFilePath))
         {
            aKeystore = getKeystore();
         }
         else
         {
            throw new IllegalArgumentException("Keytore does not exist");
         }
   
         // Verify the alias exists
         if (Util.isBlank(theAlias))
         {
            throw new IllegalArgumentException("Missing Alias arguement");
         }
   
         // Verify the keystore contains the alias
         if (!aKeystore.containsAlias(theAlias))
         {
            throw new IllegalArgumentException("Alias does not exist");
         }
         
         Util_Logger.info(LogMarker.SECURITY, logger, "Adding [" + theCertsToAdd.size() + "] certificates to chain [" + theAlias + "]");

         // Chain the certificates by storing the key and certificate pair.
         Key anPrivKey = aKeystore.getKey(theAlias, itsCertStoreConfig.KeyPassword.toCharArray());
         // Only a key entry has a chain. For a trusted-certificate alias, getCertificateChain
         // returns null and Arrays.asList then throws, which the catch below logs. Nothing is
         // saved in that case.
         Certificate[] anOldChain = aKeystore.getCertificateChain(theAlias);
         List<Certificate> aChain = new ArrayList<>();
         aChain.addAll(Arrays.asList(anOldChain));
         // New certificates go after the existing chain, so the current leaf stays first. Calling
         // this twice with the same certificates puts them in the chain twice.
         aChain.addAll(theCertsToAdd);
         
         // print the certificates in the chain for information, just to see order they are in
         int anI = 0;
         for (Certificate anCert: aChain) {
           anI++;
           // A non-X509 certificate in the list throws ClassCastException here, which aborts the
           // method before anything is stored or saved.
           final X509Certificate anX509Cert = (X509Certificate) anCert;
           Util_Logger.debug(LogMarker.SECURITY, logger, "Certificate %d in chain : CN is [%s]", anI, anX509Cert.getSubjectX500Principal().getName());
           Util_Logger.debug(LogMarker.SECURITY, logger, "Certificate %d in chain : Issuer is [%s]", anI, anX509Cert.getIssuerX500Principal().getName());
         }
         
         // Build up the CA certificate chain.
         if (theCertsToAdd.isEmpty() == false)
         {
           for (Certificate anIntermediateCert : theCertsToAdd)
           {
              if (anIntermediateCert instanceof X509Certificate)
              {
                X509Certificate aX509Cert = (X509Certificate) anIntermediateCert;

                Util_Logger.info(LogMarker.SECURITY, logger, "Certificate issuer: [" + aX509Cert.getIssuerX500Principal().toString() + "] subject: ["
                   + aX509Cert.getSubjectX500Principal().toString() + "] Expiry date: " + aX509Cert.getNotAfter());

                // Add in the CA certificates that exist in the chain.
                String aSubjectAlias = aX509Cert.getSubjectX500Principal().getName();

                Util_Logger.info(LogMarker.SECURITY, logger, "Adding X509 certificate with alias [" + aSubjectAlias + "] to keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");
                aKeystore.setCertificateEntry(aSubjectAlias, aX509Cert);
              }
           }
         }

         // Store the private key with the extended chain.
         aKeystore.setKeyEntry(theAlias, anPrivKey, itsCertStoreConfig.KeyPassword.toCharArray(), aChain.toArray(new Certificate[0]));

         // Save the keystore.
         saveKeystore(aKeystore);
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error adding certificate to chain with alias [" + theAlias + anAdditionalLog + "]: " + ex.getMessage());
      }
   }

   /**
    * Get the stored certificate from the keystore under the given alias.
    *
    * @param theAlias
    *           - alias to use in the keystore.
    * @return certificate from the keystore. Returns null if the certificate does not exist.
    */
   public X509Certificate getCertificate(String theAlias) throws ApplicationException
   {
      // Returns null for a null or unknown alias and on any error, including a non-X509 entry
      // failing the cast.
      X509Certificate anReturnCert = null;
      
      try
      {
         // Get the key store.
         KeyStore aKeystore = getKeystore();
   
         if (theAlias != null)
         {
            if (aKeystore.containsAlias(theAlias) == true)
            {
               anReturnCert = (X509Certificate) aKeystore.getCertificate(theAlias);
            }
         }
      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error getting certificate with alias [" + theAlias + "] from keystore [" + itsCertStoreConfig.KeyStoreFile + "]: "
            + ex.getMessage());

      }
      
      return anReturnCert;
   }

   /**
    * Remove certificate in the keystore under the given alias.
    *
    * @param theAlias
    *           - alias to use in the keystore.
    */
   public void removeCertificate(String theAlias) throws ApplicationException
   {
      try
      {
         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         KeyStore aKeystore = null;

         // Set up the path verify the file exist.
         Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);

         // A missing keystore file returns quietly. The store is saved only when an entry was
         // actually removed.
         if (Files.exists(aKeystoreFilePath))
         {
            aKeystore = getKeystore();
         }
         else
         {
            // No keystore file so no certificates to remove.
            return;
         }

         // Only remove if an alias is given.
         if (theAlias != null)
         {
            if (aKeystore.containsAlias(theAlias))
            {
               // Exists so remove.
               aKeystore.deleteEntry(theAlias);

               Util_Logger.info(LogMarker.SECURITY, logger, "Certificate with alias [" + theAlias + "] removed from keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");

               // Save the keystore.
               saveKeystore(aKeystore);
            }
            else
            {
               Util_Logger.warning(LogMarker.SECURITY, logger, "Certificate with alias [" + theAlias + "] not found in keystore file [" + itsCertStoreConfig.KeyStoreFile + "]");
            }

         }
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error removing certificate with alias [" + theAlias + anAdditionalLog + "]: " + ex.getMessage());
      }
   }

   /**
    * Import a certificate to the truststore given the filename and alias.
    *
    * @param theCertFilename
    *           - certicate file to import.
    * @param theAlias
    *           - alias to add in the keystore for this certificate.
    */
   public void importCertificate(String theCertFilename, String theAlias) throws ApplicationException
   {
      // Unlike addTrustedCertificate, this refuses an alias that already exists.
      try
      {
         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         // Need to check the certificate exists
         Path aCertificateFilePath = Paths.get(theCertFilename);

         if (!Files.exists(aCertificateFilePath))
         {
            throw new IllegalArgumentException("Certificate file not found");
         }

         KeyStore aKeystore = getKeystore();

         // Verify the alias exist.
         // Check a bit of parameter validation just in case.
         if (theAlias == null)
         {
            throw new IllegalArgumentException("Missing alias parameter");
         }

         if (aKeystore.containsAlias(theAlias) == true)
         {
            throw new IllegalArgumentException("Alias already exists");
         }

         // Add the trusted certificate.
         addTrustedCertificate(theAlias, Files.readAllBytes(aCertificateFilePath));
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error importing certificate with alias [" + theAlias + anAdditionalLog + "]: " + ex.getMessage());
      }
   }
 
   /**
    * Export a certificate from the keystore given the filename and alias.
    *
    * @param theAlias
    *           - alias of the certificate to export.
    * @param theCertFilename
    *           - the filename to export the certificate PEM to.
    */
   public void exportCertificate(String theAlias, String theCertFilename) throws ApplicationException
   {
      try
      {
         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         // Files.write creates the target or truncates an existing file. The PEM text is ASCII, so
         // the default charset does not change it.
         KeyStore aKeystore = getKeystore();

         // Verify the alias exist.
         // Check a bit of parameter validation just in case.
         if (theAlias == null)
         {
            throw new IllegalArgumentException("Missing alias parameter");
         }

         if (aKeystore.containsAlias(theAlias) == false)
         {
            throw new IllegalArgumentException("Alias does not exists");
         }

         // Get the X509 certificate.
         X509Certificate anCert = (X509Certificate) aKeystore.getCertificate(theAlias);

         // Export the certificate.
         String anCertPEM = extractCertificateToPEM(anCert);

         // Save the certificate PEM to a file.
         Path anCertificateFilePath = Paths.get(theCertFilename);

         // Write the certificate to a file.
         Files.write(anCertificateFilePath, anCertPEM.getBytes());

         Util_Logger.info(LogMarker.SECURITY, logger, "Exported certificate [%s] to [%s]", theAlias, theCertFilename);
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error exporting certificate with alias [" + theAlias + anAdditionalLog + "]: " + ex.getMessage());
      }
   }

   /**
    * Generate a certificate sign request that can be sent to a CA authority for signing.
    *
    * @param theAlias
    *           - alias of the certificate to export.
    * @param theCertFilename
    *           - the filename to export the csr to.
    */
   public void createCertificateSigningRequest(String theAlias, String theCertFilename) throws ApplicationException
   {
      // keytool writes the CSR to theCertFilename, resolved against the working directory.
      // Passwords go through the environment as in createCertificate.
      try
      {
         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         // Generate the keytool command. Passwords are passed through the environment.
         String [] anArgs = {"keytool" , "-certreq" , "-alias" , theAlias , "-file" , theCertFilename , "-keystore" , itsCertStoreConfig.KeyStoreFile , "-storetype" , itsCertStoreConfig.KeyStoreType , "-storepass:env" , "STORE_PASS" ,  "-keypass:env" , "KEY_PASS" };

         // Run the process builder.
         ProcessBuilder aProcessBuilder = new ProcessBuilder(anArgs);
         aProcessBuilder.directory(new File(".")).redirectErrorStream(true);
         aProcessBuilder.redirectErrorStream(true);

         aProcessBuilder.environment().put("STORE_PASS", itsCertStoreConfig.StorePassword);
         aProcessBuilder.environment().put("KEY_PASS", itsCertStoreConfig.KeyPassword);

         // Start the process.
         Process aChildProcess = aProcessBuilder.start();

         // Get all the output from the process.
         StringBuilder anOutputBuilder = new StringBuilder();
         try (Scanner s = new Scanner(aChildProcess.getInputStream()))
         {
            while (s.hasNextLine())
            {
               anOutputBuilder.append(s.nextLine());
               anOutputBuilder.append("\n");
            }
         }

         // Wait for the completion.
         aChildProcess.waitFor();

         boolean anIsSuccess = (aChildProcess.exitValue() == 0);

         if (anIsSuccess == true)
         {
            Util_Logger.info(LogMarker.SECURITY, logger, "Created certificate signing request " + theCertFilename);
         }
         else
         {
            throw new Exception(anOutputBuilder.toString());
         }
      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error Creating certificate signign request: " + ex.getMessage());
      }
   }

   /**
    * The plain Socket constructor blocks until the connection succeeds or fails, using the
    * operating system's connect timeout. Any exception is reported as not listening.
    */
   public boolean serverListening(String theHost, int thePort)
   {
      boolean anReturnListening = false;
      try
      {
         // Try and connect to the host.
         Socket s = new Socket(theHost, thePort);

         // Close the socket.
         s.close();

         anReturnListening = true;
      }
      catch (Exception e)
      {
         // No listenging so ignore
      }
      return anReturnListening;
   }

   /**
    * Gather the certificate details.
    */
   private CertificateDetail getCertificateDetail(X509Certificate theCert) throws Exception
   {
      CertificateDetail anReturnDetail = new CertificateDetail();

      // persist the certificate
      anReturnDetail.Cert = theCert;

      // get the serial number.
      anReturnDetail.SerialNumber = theCert.getSerialNumber().toString();

      // Read in the common name by getting the X500Principal name.
      Csv aCsv = new Csv();
      String[] anParts = aCsv.parse(theCert.getSubjectX500Principal().getName());
      if (anParts != null)
      {
         // Iterate to get the Common name.
         for (String aPart : anParts)
         {
            // The match runs on upper-cased text, so the stored CommonName is upper case. For
            // example, "CN=host.example" gives "HOST.EXAMPLE". Only the first CN-prefixed part is
            // used.
            String anUpperCase = aPart.trim().toUpperCase();
            if (anUpperCase.startsWith("CN") == true)
            {
               // This is the Common name.
               String[] anKeyValues = Util.getColumns(anUpperCase, '=');
               if (anKeyValues.length == 2)
               {
                  // Assign the common name.
                  anReturnDetail.CommonName = anKeyValues[1].trim();
               }

               break;
            }
         }
      }

      // Valid from and to.
      anReturnDetail.ValidFrom = theCert.getNotBefore();
      anReturnDetail.ValidTo = theCert.getNotAfter();

      // Get the signature algorithm.
      anReturnDetail.Algorithm = theCert.getSigAlgName();

      // Set the issuer details.
      anReturnDetail.Issuer = theCert.getIssuerX500Principal().toString();

      // Set the certificate PEM.
      anReturnDetail.PublicKey = extractCertificateToPEM(theCert);

      // Create the certificate thumb print.
      anReturnDetail.Thumbprint = getThumbprint(theCert);

      // Try to extract the SAN IP and DNS values.
      StringBuilder aSanBuilder = new StringBuilder();
      String anSep = "";

      if (theCert.getSubjectAlternativeNames() != null)
      {
         // Iterate through all the subject alt names.
         for (List<?> aAltName : theCert.getSubjectAlternativeNames())
         {
            // Each entry is a two-element list of an Integer GeneralName tag and a value.
            if (aAltName.size() < 2)
            {
               // Does not have the name and value.
               continue;
            }

            Object anAltValue = aAltName.get(1);

            if (anAltValue instanceof String == true)
            {
               int anAltValueType = (int) aAltName.get(0);

               switch (anAltValueType)
               {
                  case 2:
                     // Dns field
                     aSanBuilder.append(anSep);
                     aSanBuilder.append("DNS:");
                     aSanBuilder.append(anAltValue);
                     anSep = "; ";
                     break;
                  case 7:
                     // IP field
                     aSanBuilder.append(anSep);
                     aSanBuilder.append("IP:");
                     aSanBuilder.append(anAltValue);
                     anSep = "; ";
                     break;
                  default:
                     // ignore.
                     break;
               }
            }
         }
      }
      anReturnDetail.SubjectAlternativeNames = aSanBuilder.toString();
      
      return anReturnDetail;
   }

   /**
    * Indicate which certificates in the list are identified as trusted certificates in the keystore.
    */
   public void identifyTrustedCertificates(List<CertificateDetail> theCertificates) throws Exception
   {
      // List out the certificates in the keystore and see if they are trusted.
      if (itsCertStoreConfig != null)
      {
         // Get the key store.
         KeyStore aKeystore = getKeystore();

         // Iterate through all the certificates checking if each one is trusted.
         for (CertificateDetail anCertDetail : theCertificates)
         {
            // Iterate through the certificates in the store.
            Enumeration<String> anAlias = aKeystore.aliases();
            while (anAlias.hasMoreElements())
            {
               String anEntryAlias = anAlias.nextElement();
               Certificate anCert = aKeystore.getCertificate(anEntryAlias);

               // Make sure it is an x509 certificate.
               if (anCert instanceof X509Certificate)
               {
                  // Compare serial numbers.
                  if (((X509Certificate) anCert).getSerialNumber().toString().equalsIgnoreCase(anCertDetail.SerialNumber) == true)
                  {
                     // This is the trusted certificate
                     anCertDetail.IsTrusted = true;
                  }
               }
            }
         }
      }
   }

   /**
    * Fetch the remote certificates so it can be loaded into the truststore.
    */
   public WebServerConnectivity fetchCertificateFromServer(String theHost, int thePort) throws ApplicationException
   {
      WebServerConnectivity anWebServerConnectivity = new WebServerConnectivity();

      // Create the list of certificates.
      anWebServerConnectivity.Certificates = new ArrayList<>();

      try
      {
         // Check the port listening.
         anWebServerConnectivity.PortIsActive = serverListening(theHost, thePort);

         if (anWebServerConnectivity.PortIsActive == true)
         {
            // Create a no op trust manager so it always trust the endpoint.
            TrustManager[] trustAllCerts = new TrustManager[]
               {
                  new X509TrustManager()
                  {
                     // These methods accept any chain, so the handshake completes and the peer's
                     // certificates can be read whether or not the local store trusts them.
                     public void checkClientTrusted(X509Certificate[] certs, String authType)
                     {
                     }

                     public void checkServerTrusted(X509Certificate[] certs, String authType)
                     {
                     }

                     public X509Certificate[] getAcceptedIssuers()
                     {
                        return new X509Certificate[0];
                     }
                  }
               };

            // Without a configuration, plain "TLS" is used.
            String anProtocol = "TLS";
            if (itsCertStoreConfig != null)
            {
               anProtocol = itsCertStoreConfig.Protocol;
            }

            // Instantiate the SSL context with a all trusting truster manager.
            // Initialize the SSL context
            SSLContext sslContext = SSLContext.getInstance(anProtocol);
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Create the socket
            SSLSocketFactory factory = sslContext.getSocketFactory();
            try (SSLSocket sslsocket = (SSLSocket) factory.createSocket(theHost, thePort))
            {
               // Set a timeout
               sslsocket.setSoTimeout(2000);

               // Initialise the handshake.
               sslsocket.startHandshake();

               // Get the certificate
               Certificate[] serverCerts = sslsocket.getSession().getPeerCertificates();
               for (Certificate cert : serverCerts)
               {
                  // Make sure it is an x509 certificate.
                  if (cert instanceof X509Certificate)
                  {
                     // Extract the certificate details.
                     CertificateDetail anCertDetail = getCertificateDetail((X509Certificate) cert);
                     anWebServerConnectivity.Certificates.add(anCertDetail);
                  }
               }
            }

            // Identify which certs are trusted.
            identifyTrustedCertificates(anWebServerConnectivity.Certificates);
         }
      }
      catch (SSLException pex)
      {
         // Certificates not trusted. Handled by the client.
      }
      catch (SocketTimeoutException pex)
      {
         // Certificates not trusted. Handled by the client.
      }
      catch (Exception ex)
      {
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error fetching certificates from host [" + theHost + ":" + thePort + "]: " + ex.getMessage());
      }

      return anWebServerConnectivity;
   }

   /**
    * Keys are prefixed, for example "ext" gives "ext_https_keystore_file", and a blank prefix
    * gives "https_keystore_file". Returns null when no keystore file is configured, meaning no
    * certificates are required.
    */
   public static CertificateStoreConfig loadConfigFromProperties(Properties theProperties, String theConfigPrefix) throws Exception
   {
      // Create the return properties.
      CertificateStoreConfig anReturnConfg = new CertificateStoreConfig();

      // Load the configuration.
      String aPrefix = Util.isBlank(theConfigPrefix) ? "" : theConfigPrefix + "_";

      anReturnConfg.KeyStoreFile = ConfigurationManager.getProperty(theProperties, aPrefix + "https_keystore_file", null);
      anReturnConfg.KeyStoreType = ConfigurationManager.getProperty(theProperties, aPrefix + "https_keystore_type", null);
      anReturnConfg.StorePassword = ConfigurationManager.getProperty(theProperties, aPrefix + "https_store_password", null);
      anReturnConfg.KeyPassword = ConfigurationManager.getProperty(theProperties, aPrefix + "https_key_password", null);

      anReturnConfg.Protocol = ConfigurationManager.getProperty(theProperties, aPrefix + "https_protocol", null);
      String anSignatureAlgAliases = ConfigurationManager.getProperty(theProperties, aPrefix + "signature_algorithm_alias", null);

      // Extract the alias Values.
      if (!Util.isBlank(anSignatureAlgAliases))
      {
         // Get the comma split alias pairs.
         String[] anAliasParts = Util.getColumns(anSignatureAlgAliases, ',');
         // Expected format is "alias:AlgorithmName,alias2:AlgorithmName2". Parts that do not split
         // into exactly two pieces on ':' are skipped.
         if (anAliasParts != null)
         {
            // iterage through all the parts.
            for (String anAliasPart : anAliasParts)
            {
               if (!Util.isBlank(anAliasPart))
               {
                  // This is the Alias pair.
                  String[] anAliasPair = Util.getColumns(anAliasPart, ':');

                  if (anAliasPair != null && anAliasPair.length == 2)
                  {
                     // Add to the signing algorithm alias list.
                     AlgorithmAliasConfig anAlias = new AlgorithmAliasConfig();
                     anAlias.Alias = anAliasPair[0];
                     anAlias.AlgorthmName = anAliasPair[1];

                     // Add to the alias list.
                     anReturnConfg.AlgorithmAlias.add(anAlias);
                  }
               }
            }
         }
      }

      // Apply the default values.
      anReturnConfg.setDefaultValues();

      // Verify the neccessary parameters exist.
      if (Util.isBlank(anReturnConfg.KeyStoreFile))
      {
         // No certificates required.
         anReturnConfg = null;
      }

      return anReturnConfg;
   }

   /**
    * Return the SSL context configured using the certificate keystore provided.
    *
    * @return SSLContext - used when a client needs to generate a network request.
    */
   private SSLContext getSslContext(KeyStore theKeystore) throws Exception
   {
      String anKeyPass = itsCertStoreConfig.KeyPassword;

      if (Util.isBlank(anKeyPass))
      {
         throw new Exception("Key password must be defined for HTTPS protocol");
      }

      // Set up the key manager factory
      char[] keystorePass = anKeyPass.toCharArray();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      // The KeyManagerFactory recovers every key entry with this one password, so a store whose
      // keys use different passwords fails here. The failure is logged by setCertStoreConfig and
      // saveKeystore, which keep the previous context.
      kmf.init(theKeystore, keystorePass);

      // Set up the trust manager factory from the keystore.
      TrustManagerFactory anTrustManagerFactory = TrustManagerFactory.getInstance("SunX509");
      // The same store supplies both the client key and the trust anchors. Adding a trusted
      // certificate through this class therefore changes which peers the rebuilt context accepts.
      anTrustManagerFactory.init(theKeystore);

      // Instantiate the SSL context.
      SSLContext sslc = SSLContext.getInstance(Util.isBlank(itsCertStoreConfig.Protocol, "TLS"));
      // A null SecureRandom makes the context use its default source.
      sslc.init(kmf.getKeyManagers(), anTrustManagerFactory.getTrustManagers(), null);

      return sslc;
   }

   /**
    * Return the SSL context configured using the certificate keystore provided.
    *
    * @return SSLContext - used when a client needs to generate a network request.
    */
   public SSLContext getSslContext() throws Exception
   {
      // The context is built lazily and cached until setCertStoreConfig or saveKeystore replaces
      // it. Two threads may both build one. volatile makes the last write visible to all threads.
      if (itsSSLContext == null)
      {
         itsSSLContext = getSslContext(getKeystore());
      }
      
      return itsSSLContext;
   }

   /**
    * Extract certificate information from a X509 certificate. Uses RFC 1421 standard format for the output.
    * 
    * @param theCert
    *           raw X509 certificate that can be read by the compiler/interpreter.
    * @return string containing the certificate details.
    */
   protected String extractCertificateToPEM(X509Certificate theCert) throws CertificateEncodingException
   {
      // The line separator is platform sensitive to remove hard coded line ends.
      final String aLineSeparator = System.getProperty("line.separator");

      // PEM lines are limited to 64 characters, so use the MIME encoder instead of the plain base64 encoder.
      final Base64.Encoder anEncoder = Base64.getMimeEncoder(64, aLineSeparator.getBytes());
      final byte[] aRawCert = theCert.getEncoded();

      // The MIME encoder wraps at 64 characters with the platform separator but adds none after
      // the last line, so one is added before the END marker.
      final String anRsa1421Certificate = "-----BEGIN CERTIFICATE-----" + aLineSeparator + new String(anEncoder.encode(aRawCert)) + aLineSeparator + "-----END CERTIFICATE-----";

      return anRsa1421Certificate;
   }

   /**
    * Returns the SHA-1 fingerprint (aka "thumbprint") of the certificate given as the parameter in a 40 character long hex string.
    * 
    * For example:
    * 
    * <pre>
    * X509Certificate aCert;
    * try (InputStream aStream = new ByteArrayInputStream(theRawCertificate))
    * {
    *    CertificateFactory anFactory = CertificateFactory.getInstance("X.509");
    *    aCert = (X509Certificate) anFactory.generateCertificate(aStream);
    * }
    * String thumbprintHexString = getThumbprint(aCert);
    * </pre>
    * 
    * @param theCert
    *           The X509Certificate from which to calculate the fingerprint
    * @return The Certificate thumbprint in hex string
    * @throws NoSuchAlgorithmException
    *            If this JVM does not have a SHA-1 message digest implementation
    * @throws CertificateEncodingException
    *            If the certificate cannot be encoded, for example if it is corrupt.
    */
   public String getThumbprint(X509Certificate theCert) throws NoSuchAlgorithmException, CertificateEncodingException
   {
      // Returns 40 lowercase hex characters computed over the certificate's DER encoding.
      return DigestUtils.sha1Hex(theCert.getEncoded());
   }

   /**
    * Map the chosen algorithm to the actual algorithm.
    */
   private String getSigningAlgorithm(String theAlgorithm)
   {
      // Check to see if there is an alias. If there is set it.
      String anAlgorithm = theAlgorithm;
      // The lookup is case-sensitive. A name with no alias is used as-is, so callers may pass
      // either a configured alias or a real algorithm name.
      if (itsAlgorithmAlias.containsKey(theAlgorithm))
      {
         anAlgorithm = itsAlgorithmAlias.get(theAlgorithm);
      }
      return anAlgorithm;
   }

   /**
    * Create a signature for the document provided.
    * 
    * @param theAlias - certificate alias containing the keystore private key used to generate the signature.
    * @param theAlgorithm - algorithm used to generate/verify the certificate. Must match the key used in the certificate.
    * @param theFilename - filename to generate a digital signature.
    *           
    * @return Base64 encoded signature.
    */
   public String calculateSignature(String theAlias, String theAlgorithm, String theFilename) throws ApplicationException
   {
      String anReturnSignature = null;
      
      try
      {
         // Make sure the cert alias is provided.
         if (Util.isBlank(theAlias))
         {
            throw new Exception("Missing cert alias parameter");
         }

         if (Util.isBlank(theAlgorithm))
         {
            throw new Exception("Missing signature algorithm parameter");
         }

         String anAlgorithm = getSigningAlgorithm(theAlgorithm);
         
         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         // Set up the path verify the file exist.
         Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);

         if (!Files.exists(aKeystoreFilePath))
         {
            throw new Exception("Missing keystore file");
         }

         // Extract the code signing certificate.
         KeyStore aKeystore = getKeystore();

         if (!aKeystore.containsAlias(theAlias))
         {
            // Certificate alias does not exist.
            throw new Exception(String.format("Alias [%s] not found", theAlias));
         }

         // Get the private key information.
         Key anPrivKey = aKeystore.getKey(theAlias, itsCertStoreConfig.KeyPassword.toCharArray());

         // A trusted-certificate entry gives null from getKey, which fails this check.
         if (!(anPrivKey instanceof PrivateKey))
         {
            // Keystore is not a private key.
            throw new Exception(String.format("Certificate alias [%s] is not a private key", theAlias));
         }

         // Extract the private key.
         PrivateKey aPrivateKey = (PrivateKey) anPrivKey;

         // Create the payload signature.
         Signature aSignature = Signature.getInstance(anAlgorithm);
         aSignature.initSign(aPrivateKey);

         // Generate the signature for the file.
         try (BufferedInputStream aFileStream = new BufferedInputStream(new FileInputStream(theFilename)))
         {
            byte[] aBuffer = new byte[8192];
            int aLength;

            while ((aLength = aFileStream.read(aBuffer)) >= 0)
            {
               aSignature.update(aBuffer, 0, aLength);
            }
         }

         // Generate the signature and Base64 encode.
         byte[] aRawSignature = aSignature.sign();
         // Standard Base64, without line breaks, matches the decoder used in verifySignature.
         anReturnSignature = new String(Base64.getEncoder().encode(aRawSignature));
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error adding certificate with alias [" + theAlias + anAdditionalLog + "]: " + ex.getMessage());
      }
      
      return anReturnSignature;
   }

   /**
    * Verify a document signature using a certificate alias chosen.
    * 
    * @param theAliasList - signing certificate alias list containing the keystore public key used to verify the signature.
    * @param theAlgorithm - algorithm used to generate/verify the certificate. Must match the key used in the certificate.
    * @param theFilename - file whose signature is verified.
    * @param theBase64SignedPayload - Base64 encoded signature.
    * @return TRUE if the signature matched the payload, returns FALSE otherwise.
    */
   public boolean verifySignature(List<String> theAliasList, String theAlgorithm, String theFilename, String theBase64SignedPayload) throws ApplicationException
   {
      // Aliases are tried in list order and the first successful verification wins. Unknown
      // aliases are only warned about. Any error, including bad Base64 in the payload, yields
      // false.
      boolean anReturnVerified = false;

      try
      {
         // Make sure the cert alias is provided.
         if (theAliasList == null)
         {
            throw new Exception("Missing cert alias parameter");
         }

         if (theAliasList.isEmpty())
         {
            throw new Exception("Missing cert alias parameter");
         }

         if (Util.isBlank(theAlgorithm))
         {
            throw new Exception("Missing signature algorithm parameter");
         }

         // Get the proper algorithm.
         String anAlgorithm = getSigningAlgorithm(theAlgorithm);

         // throw and error if the config is not set.
         if (itsCertStoreConfig == null)
         {
            throw new Exception("Missing certificate store configuration");
         }

         // Set up the path verify the file exist.
         Path aKeystoreFilePath = Paths.get(itsCertStoreConfig.KeyStoreFile);

         if (Files.exists(aKeystoreFilePath) == true)
         {
            // Extract the code signing certificate.
            KeyStore aKeystore = getKeystore();

            // Assume the verification will fail until it detected otherwise.
            boolean anIsVerified = false;
            
            String anPassedAlias = null;
            
            // Iterate through all the passed in alias and process until the verification is sucessfull.
            for (String anAlias : theAliasList)
            {
               if (!aKeystore.containsAlias(anAlias))
               {
                  // Certificate alias does not exist for this entry. Just log a warning as they will only be 1 that matches.
                  Util_Logger.warning(logger, "Cannot find a certificate with alias [%s]", anAlias);
               }
               else
               {
                  // Extract the public key to validate.
                  Certificate anPublicCert = aKeystore.getCertificate(anAlias);
                  PublicKey aPublicKey = anPublicCert.getPublicKey();
      
                  if (aPublicKey == null)
                  {
                     // Keystore does not contain public key information. Just log a warning as they will only be 1 that matches.
                     Util_Logger.warning(logger, "Cannot find a public key associated with certificate alias [%s]", anAlias);
                  }
                  else
                  {
                     // Signature implementation.
                     Signature aSignature = Signature.getInstance(anAlgorithm);
      
                     // Initialise the signature for verification.
                     aSignature.initVerify(aPublicKey);
         
                     // Feed the file into the signature.
                     try (BufferedInputStream aFileStream = new BufferedInputStream(new FileInputStream(theFilename)))
                     {
                        byte[] aBuffer = new byte[8192];
                        int aLength;
         
                        while ((aLength = aFileStream.read(aBuffer)) >= 0)
                        {
                           aSignature.update(aBuffer, 0, aLength);
                        }
                     }
         
                     // Verify against the Base64 decoded signature.
                     anIsVerified = aSignature.verify(Base64.getDecoder().decode(theBase64SignedPayload));

                     // Break out if it passed.
                     if (anIsVerified == true)
                     {
                        anPassedAlias = anAlias;
                        break;
                     }
                  }
               }
            }
            
            // Set the return verified.
            anReturnVerified = anIsVerified;
            
            if (!anIsVerified)
            {
               // Log an error message that it was not verified.
               Util_Logger.error(LogMarker.SECURITY, logger, "Detected invalid signature on payload [%s], validation cert aliases are [%s]", Path.of(theFilename).getFileName(),
                  String.join(",",theAliasList));
            }
            else
            {
               Util_Logger.info(logger, "Successfully validated payload signature of [%s] with signing cert alias [%s]", Path.of(theFilename).getFileName(), anPassedAlias);
            }
         }
         else
         {
            throw new Exception("Missing keystore file");
         }
      }
      catch (Exception ex)
      {
         String anAdditionalLog = itsCertStoreConfig != null ? "] from keystore [" + itsCertStoreConfig.KeyStoreFile : "";
         Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error signing/validating payload with certificate with alias [" + String.join(",",theAliasList) + anAdditionalLog + "]: " + ex.getMessage());
      }

      return anReturnVerified;
   }

   /**
    * Exactly one private key entry is expected, and a second one throws. Non-CA X509 entries
    * without a key are collected as public keys. Unlike most methods here, exceptions propagate to
    * the caller.
    */
   public CertificateKeyAliases findCertAliases() throws Exception {
      CertificateKeyAliases anReturnAliases = new CertificateKeyAliases();
      
      // Load the store.
      KeyStore aKeyStore = getKeystore();

      // Get the keystore file name and key password characters.
      String aKeyStoreFile = itsCertStoreConfig.KeyStoreFile;
      char[] aKeyPassword = itsCertStoreConfig.KeyPassword.toCharArray();

      Enumeration<String> aStoreAliases = aKeyStore.aliases();
      while (aStoreAliases.hasMoreElements())
      {
         // Get the alias.
         String anAlias = aStoreAliases.nextElement();
         // getKey returns null for a trusted-certificate entry, which sends it to the certificate
         // branch below.
         Key aKey = aKeyStore.getKey(anAlias, aKeyPassword);

         if (aKey instanceof PrivateKey)
         {
            // Verify this is the only private key alias.
            if (Util.isBlank(anReturnAliases.privateKey))
            {
               // Set the alias containing the private Key.
               anReturnAliases.privateKey = anAlias;
            }
            else
            {
               // Multiple private keys found.
               throw new Exception(String.format("Detected multiple private keys [%s] and [%s] in [%s]", anReturnAliases.privateKey, anAlias, aKeyStoreFile));
            }
         }
         else
         {
            // Get the certificate alias.
            Certificate aCert = aKeyStore.getCertificate(anAlias);

            // Make sure it is an x509 certificate.
            if (aCert instanceof X509Certificate)
            {
               // Extract the certificate details.
               X509Certificate anX509Cert = (X509Certificate) aCert;

               // Check whether this is a CA certificate.
               int anBasicConstraints = anX509Cert.getBasicConstraints();

               // getBasicConstraints returns -1 for a non-CA certificate. Any other value marks a
               // CA, which is excluded.
               if (anBasicConstraints < 0)
               {
                  // Not a CA certificate.
                  anReturnAliases.publicKey.add(anAlias);
               }
            }
         }
      }

      // Log out the matching aliases.
      if (Util.isBlank(anReturnAliases.privateKey))
      {
         Util_Logger.error(logger, "Missing private key in [%s]", Paths.get(aKeyStoreFile).getFileName());
      }
      else
      {
         Util_Logger.info(logger, "Found private key with alias [%s]", anReturnAliases.privateKey);
      }
      
      if (anReturnAliases.publicKey.isEmpty())
      {
         Util_Logger.error(logger, "Missing public key in [%s]", Paths.get(aKeyStoreFile).getFileName());
      }
      else
      {
         Util_Logger.info(logger, "Found public key with alias [%s]", String.join(",", anReturnAliases.publicKey));
      }
      
      return anReturnAliases;
   }

   // Logger definition.
   private static Logger logger = LoggerFactory.getLogger(CertificateUtilities.class);

   // The certificate store configuration.
   private CertificateStoreConfig itsCertStoreConfig;

   // The SSL context.
   protected volatile SSLContext itsSSLContext;

   // List of the algorithm aliases configured.
   private Map<String, String> itsAlgorithmAlias = new HashMap<>();
}
