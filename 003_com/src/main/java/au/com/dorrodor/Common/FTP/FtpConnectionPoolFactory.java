/*
 * Creates and tears down pooled FTP connections for one configured connection id, as the Apache
 * Commons Pool2 factory that the pool calls back into. The constructor resolves the provider class
 * once, and makeObject then reads that connection's settings from the shared Properties,
 * instantiates the provider and connects it. Each setting is read under the key prefix built in
 * the constructor. The lifecycle callbacks for validate, activate, passivate and destroy only log,
 * apart from the connection check in validation and the disconnect on destroy.
 */
package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Properties;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnectionPoolFactory implements PooledObjectFactory<FtpConnectionInt> {
    private static Logger logger = LoggerFactory.getLogger(FtpConnectionPool.class);

    private Class  itsFtpProvider;
    private String itsId;
    private String itsConfigId;
    private Properties itsConfiguration;
    private int itsConnectionId;
    private String itsApplicationId;

    @SuppressFBWarnings( value="EI_EXPOSE_REP2", justification="Private constructor" )
    public FtpConnectionPoolFactory(String theConfigPrefix, String theId, Properties theConfiguration, String theApplicationId) {
        itsId = theId;
        // Every per-connection property key starts with this prefix: config prefix "app" and id
        // "ftp1" give "app_ftp1_", so the host is read from "app_ftp1_host".
        itsConfigId = theConfigPrefix + "_"+ itsId + "_";
        itsConnectionId = 1;
        itsConfiguration = theConfiguration;
        itsApplicationId = theApplicationId;

        try {
            // A per-connection "<prefix>ftp_provider" key overrides the unprefixed global
            // "ftp_provider", which itself falls back to the named default class. Any lookup or
            // class-loading failure is logged here rather than thrown, so construction completes
            // with no provider class set.
            String providerName = Util.getProperty(itsConfiguration, "ftp_provider", "au.com.dorrodor.Common.FTP.FtpConnectionIntEDT");
            itsFtpProvider = Class.forName(Util.getProperty(itsConfiguration, itsConfigId + "ftp_provider", providerName));
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error extracting FTP provider: " + e.getMessage(), e);
        }
    }

    /**
     * Synchronized so that concurrent pool creations read and bump itsConnectionId one at a time,
     * giving each session a distinct suffix.
     */
    public synchronized PooledObject<FtpConnectionInt> makeObject() throws Exception {
        String host          = Util.getProperty(itsConfiguration, itsConfigId + "host");
        String portText      = Util.getProperty(itsConfiguration, itsConfigId + "port", null);
        Integer port = null;
        // A blank or missing port is passed to connect as null. A non-numeric port throws
        // NumberFormatException out of makeObject, so the pool gets no object.
        if (!Util.isBlank(portText)) {
            port = Integer.parseInt(portText);
        }

        String username      = Util.getProperty(itsConfiguration, itsConfigId + "username");
        String password      = Util.getProperty(itsConfiguration, itsConfigId + "password");
        // The password is decrypted unless "password_encrypted" is set to something other than
        // "true" in any letter case. The default is to decrypt.
        if (Util.getProperty(itsConfiguration, itsConfigId + "password_encrypted", "true").equalsIgnoreCase("true")) {
            password = Crypt.getInstance().decrypt(password);
        }

        String accountInfo   = Util.getProperty(itsConfiguration, itsConfigId + "account_info", null);
        String proxyAddress  = Util.getProperty(itsConfiguration, itsConfigId + "proxy_address", null);
        String proxyPort     = Util.getProperty(itsConfiguration, itsConfigId + "proxy_port", null);
        String ftpMode       = Util.getProperty(itsConfiguration, itsConfigId + "ftp_mode", "passive");
        // The timeout defaults to 200, and a non-integer value throws out of makeObject. The
        // boolean flags are true only for the text "true", ignoring case. Implicit FTPS defaults
        // to true and the other flags default to false.
        int timeout          = Integer.parseInt(Util.getProperty(itsConfiguration, itsConfigId + "ftp_timeout", "200"));
        boolean extractLastModified = Util.getProperty(itsConfiguration, itsConfigId + "ftp_extract_last_modified_date", "false").equalsIgnoreCase("true");
        boolean validateServer = Util.getProperty(itsConfiguration, itsConfigId + "ftp_validate_server", "false").equalsIgnoreCase("true");
        String knownHostsFile = Util.getProperty(itsConfiguration, itsConfigId + "ftp_known_hosts_file", null);
        String keyFile = Util.getProperty(itsConfiguration, itsConfigId + "ftp_key_file", null);
        String serverCertificateFile = Util.getProperty(itsConfiguration, itsConfigId + "ftp_server_certificate_file", null);
        boolean useImplicitFtps = Util.getProperty(itsConfiguration, itsConfigId + "ftp_use_implicit_ftps", "true").equalsIgnoreCase("true");

        if (itsFtpProvider == null) {
            Util_Logger.error(logger, "Error extracting FTP provider, please check properties configuration file");
        }

        // The provider class must have a public no-argument constructor and implement
        // FtpConnectionInt.
        FtpConnectionInt fci = (FtpConnectionInt)itsFtpProvider.getDeclaredConstructor().newInstance();

        // Connect to FTP server
        String sessionId = itsConfigId + itsConnectionId; itsConnectionId += 1;
        fci.connect(host, port, username, password, accountInfo, proxyAddress, proxyPort, timeout, ftpMode, 
                    sessionId, itsApplicationId, extractLastModified, validateServer, knownHostsFile, keyFile, 
                    serverCertificateFile, useImplicitFtps);

        Util_Logger.debug(logger, "Created FTP session [" + fci.getId() + "]");
        return new DefaultPooledObject<FtpConnectionInt>(fci);
    }

    /**
     * A pooled entry without a connection, or one that reports it is no longer connected, fails
     * validation so the pool can discard it.
     */
    public boolean validateObject(PooledObject<FtpConnectionInt> pooledObject) {
        int count = 0;

        FtpConnectionInt ftpConnection = pooledObject.getObject();
        if (ftpConnection == null) {
            return false;
        }

        boolean connected = ftpConnection.isConnected();
        Util_Logger.debug(logger, "Validated FTP session [" + ftpConnection.getId() + "], status=" + connected);

        return connected;
    }

    /**
     * Only logs on borrow. Any exception while reading the connection is swallowed so that
     * borrowing never fails here.
     */
    public void activateObject(PooledObject<FtpConnectionInt> pooledObject) {
        try {
            FtpConnectionInt ftpConnection = pooledObject.getObject();
            Util_Logger.debug(logger, "Activating FTP session [" + ftpConnection.getId() + "]");        
        } catch (Exception ignore) {
        }
    }

    public void passivateObject(PooledObject<FtpConnectionInt> pooledObject) throws Exception {
        FtpConnectionInt ftpConnection = pooledObject.getObject();
        if (ftpConnection != null) {
            Util_Logger.debug(logger, "Passivating FTP session [" + ftpConnection.getId() + "]");
        }
    }

    /**
     * Called when the pool drops an entry. This is the only place a pooled connection is
     * disconnected.
     */
    public void destroyObject(PooledObject<FtpConnectionInt> pooledObject) throws Exception {
        FtpConnectionInt ftpConnection = pooledObject.getObject();
        if (ftpConnection != null) {
            Util_Logger.debug(logger, "Destroying FTP session [" + ftpConnection.getId() + "]");
            ftpConnection.disconnect();
        }
    }
}
