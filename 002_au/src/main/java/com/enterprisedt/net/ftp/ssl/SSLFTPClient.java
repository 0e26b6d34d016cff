package com.enterprisedt.net.ftp.ssl;

import org.bouncycastle.tls.ProtocolVersion;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.RecursiveOperations;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.pro.ProFTPClientInterface;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLDebug;
import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLHandshake;
import com.enterprisedt.net.puretls.SSLPeerCertVerifier;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class is an extension of the FTP client that implements FTP over
 * SSL/TLS (FTPS).
 * <p>
 * It supports the following:
 * </p><p>
 *  <ul>
 *      <li>Server and client validation</li>
 *      <li>Implicit and explicit FTPS (defaults to explicit)</li>
 *      <li>Selection of cipher-suites</li>
 *      <li>Client-certificate selection (for client validation)</li>
 *      <li>Secure control connection with secure/clear data connection</li>
 *      <li>Configurable list of trusted root certificates</li>
 *  </ul>
 *
 *
 * Sample code:
 * <PRE>
 *  SSLFTPClient ftp = null;
 *  try {
 *      // create client
 *      ftp = new SSLFTPClient();
 *      ftp.setRemoteHost(server);
 *      ftp.setRemotePort(port);
 *
 *      //// Set validation mechanism (true/false);
 *      ftp.setValidateServer(false);
 *
 *      //// Connect to host
 *      ftp.connect();
 *
 *      //// Switch to FTPS, here specified as "TLS"
 *      ftp.auth(SSLFTPClient.AUTH_TLS);
 *
 *      // login
 *      ftp.login(user, password);
 *
 *      //// Set binary mode
 *      ftp.setType(FTPTransferType.BINARY);
 *
 *      // change directory
 *      System.out.println("Changing to dir " + dir);
 *      ftp.chdir(dir);
 *      System.out.println("Switched to dir " + dir);
 *      
 *      // read the directory
 *      String[] files = ftp.dir();
 *      System.out.println("Files: ");
 *		for (int i = 0; i < files.length; i++) {
 *		    System.out.println(files[i]);
 *		}
 *
 *      // quit
 * 		ftp.quit();
 * 	} 
 *  catch (Exception ex) {
 *      ex.printStackTrace();
 *      if (ftp != null && ftp.connected()) {
 *          try {
 *              ftp.quit();
 *          }
 *          catch (Exception ex2) {
 *              ex2.printStackTrace();
 *          }
 *      }
 *  }
 * </PRE> 
 * </p>
 */
public class SSLFTPClient extends ProFTPClient
implements ProFTPClientInterface {
    /**
     * Static constants used to define the required auth-mechanism for
     * explicit FTPS.
     */
    public final static String AUTH_TLS = "TLS";
    public final static String AUTH_TLS_C = "TLS-C";
    public final static String AUTH_SSL = "SSL";

    /** Static constants for the "PROT" command */
    public static final char PROT_CLEAR  = 'C';
    public static final char PROT_PRIVATE = 'P';

    /**
     * SSL Config flags.  May be OR'd together as required, e.g
     * <PRE>
     *     int flags = SSLFTPClient.ConfigFlags.DISABLE_CONTROL_SSL_CLOSURE |
     *                 SSLFTPClient.ConfigFlags.DISABLE_DATA_SSL_CLOSURE;
     *     SSLFTPClient ftp = new SSLFTPClient("ftps.example",21,flags);
     * </PRE>
     */
    static public class ConfigFlags {
        /** Disables SSL closure on control channel for a secure connection */
        final static public int DISABLE_CONTROL_SSL_CLOSURE  = 0x0001;

        /** Disables SSL closure on data channel for a secure connection */
        final static public int DISABLE_DATA_SSL_CLOSURE  = 0x0002;

        /** Disables both control and data channel as per DISABLE_CONTROL_SSL_CLOSURE
         * and DISABLE_DATA_SSL_CLOSURE */
        final static public int DISABLE_SSL_CLOSURE = 0x0003;

        /** Disables wait for control  channel SSL 'close' to return */
        final static public int DISABLE_CONTROL_WAIT_ON_CLOSE = 0x0004;

        /** Disables wait for data  channel SSL 'close' to return */
        final static public int DISABLE_DATA_WAIT_ON_CLOSE = 0x0008;

        /** Disables both control and data SSL 'close' */
        final static public int DISABLE_WAIT_ON_CLOSE = 0x000C;

        /** Allows control to start with secure channel, but data to be in the clear */
        final static public int START_WITH_CLEAR_DATA_CHANNELS = 0x0010;

        /** If this flag is set, then we perform implicit FTPS. */
        final static public int IMPLICIT_FTPS  = 0x0020;

        /** Allow CA certificates to have the basicConstraints extension even if the key
         * usage bits of the CA do not allow key certificate signing. */
        final static public int ALLOW_BASIC_CONSTRAINTS_IN_NON_CA = 0x0040;

        /** Prevent SSL session resumption in the control channel. */
        final static public int DISABLE_SESSION_RESUMPTION = 0x0080;
    };

    /** List of macros, the integer values of which are used to represent SSL versions in the library */
    static public class SSLVersion {
        /**
         * The values are the two-byte protocol version numbers used on the wire, major byte then
         * minor byte. For example, 0x0303 is major 3, minor 3, which is TLS 1.2.
         */
        static public final int SSL_V3_0 = 0x0300;
        static public final int TLS_V1_0 = 0x0301;
        static public final int TLS_V1_1 = 0x0302;
        static public final int TLS_V1_2 = 0x0303;
        static public final int TLS_V1_3 = 0x0304;

        /** Helper method to convert from a string to integer value - case insensitive */
        static public int getVersionFromString(String arg) {
            // Matching is case-insensitive, so "TLS12" and "tls12" both give TLS_V1_2. Both "tls1"
            // and "tls10" are accepted for TLS 1.0.
            if (arg.equalsIgnoreCase("ssl3")) return SSL_V3_0;
            if (arg.equalsIgnoreCase("tls1") || arg.equalsIgnoreCase("tls10")) return TLS_V1_0;
            if (arg.equalsIgnoreCase("tls11")) return TLS_V1_1;
            if (arg.equalsIgnoreCase("tls12")) return TLS_V1_2;
            if (arg.equalsIgnoreCase("tls13")) return TLS_V1_3;
            // Any string not matched above, including unrecognised or misspelt names, silently
            // maps to TLS 1.3 rather than failing. The arg must not be null, since
            // equalsIgnoreCase is called on it.
            return TLS_V1_3;
        }

        /** Helper method to convert from an integer value to string */
        static public String toString(int version) {
            ProtocolVersion bcProtocolVersion = SSLHandshake.getBCProtocolVersion(version);
            // Any value the handshake layer cannot map comes out as "unknown" rather than
            // throwing, so it is safe to use in log lines.
            return bcProtocolVersion != null ? bcProtocolVersion.toString() : "unknown";
        }
    }

    /** Current config flags.  Defaults to zero */
    private int configFlags = 0x0000;

    /** Implicit/explicit FTP */
    private boolean implicitFtps = false;

    /** Log stream */
    private static Logger log = Logger.getLogger(SSLFTPClient.class.getSimpleName());

    /** Client certificate context */
    private SSLContext sslContext;

    /** Root certificate store */
    private SSLFTPCertificateStore certificateStore;

    /** Server certificate validator */
    private SSLFTPValidator validator;

    /** Recursive directory operations class */
    private RecursiveOperations recursiveOperations = new RecursiveOperations();

    /** Flag that defaults to true */
    private boolean defaultFlag = true;

    /** Save the chosen AUTH mechanism between calls to reconnect() */
    private String authMechanism = AUTH_TLS;


    // Static initialisation block
    static {
            log.info( "edtFTPj - PRO version" );
    }

    /**
     * Create a client with no default remote host and remote port, and
     * can be created prior to configuring its address and port settings.
     */
    public SSLFTPClient() throws FTPException
    {
        sslContext = new SSLContext();
        // -1 marks the port as unset, so connect() chooses the default later.
        setRemotePort(-1);

        // create a default embedded validator that can be replaced later
	    // with a custom one if required
	    setCustomValidator(new SSLFTPStandardValidator());

        // Create certificate store and bind to sslContext
        installCertificateStore(new SSLFTPCertificateStore());
    }


    /**
     *  Create the client, using the default port and timeout values, and
     *  passing the configuration flags
     *
     *  @param remoteHost the server to connect to
     *  @param configFlags configuration flags as per ConfigFlags
     *    @see SSLFTPClient.ConfigFlags
     */
    public SSLFTPClient(String remoteHost, int configFlags)
    throws UnknownHostException {
        // -1 leaves the port unset, so connect() picks 990 or 21. The timeout is in ms, so 60000
        // is 60 seconds.
        this(remoteHost, -1, 60000, configFlags);
    }

    /**
     *  Create the client using the default timeout and passing the
     *  port values and passing the configuration flags.
     *
     *  @param remoteHost the server to connect to
     *  @param controlPort the control channel port number
     *  @param configFlags configuration flags as per ConfigFlags
     *    @see SSLFTPClient.ConfigFlags
     */
    public SSLFTPClient(String remoteHost, int controlPort, int configFlags)
    throws UnknownHostException {
        this(remoteHost, controlPort, 60000, configFlags);
    }

    /**
     *  Constructor
     *
     *  @param remoteHost the server to connect to
     *  @param controlPort the control channel port number
     *  @param timeout client timeout in ms
     *  @param configFlags configuration flags as per ConfigFlags
     *    @see SSLFTPClient.ConfigFlags
     */
    public SSLFTPClient(String remoteHost, int controlPort, int timeout,
                        int configFlags)
    throws UnknownHostException {

        this(InetAddress.getByName(remoteHost), controlPort, timeout, configFlags);
    }

    /**
     * Create the server using the InetAddress instead of the host name.  The
     * timeout is defaulted to 60000.
     *  @param remoteAddr the remote host
     *  @param configFlags configuration flags as per ConfigFlags
     *    @see SSLFTPClient.ConfigFlags
     */
    public SSLFTPClient(InetAddress remoteAddr, int configFlags)
    {
        this(remoteAddr, -1, 60000, configFlags);
    }

    /**
     * Create the server using the InetAddress and port, with the default timeout
     * settings.
     * @param remoteAddr the remote host
     * @param controlPort the port on which the control channel is established
     * @param configFlags configuration flags as per ConfigFlags
     * @see SSLFTPClient.ConfigFlags
     */
    public SSLFTPClient(InetAddress remoteAddr, int controlPort, int configFlags)
    {
        this(remoteAddr, controlPort, 60000, configFlags);
    }

    /**
     *  Constructor
     *
     *  @param remoteAddr the remote host
     *  @param controlPort the port on which the control channel is established
     *  @param timeout the client timeout in milliseconds
     *  @param configFlags configuration flags as per ConfigFlags
     *    @see SSLFTPClient.ConfigFlags
     */
    public SSLFTPClient(InetAddress remoteAddr, int controlPort, int timeout,
                        int configFlags) {

        sslContext = new SSLContext();
        try
        {
	        // create a default embedded validator that can be replaced later
	        // with a custom one if required
	        setCustomValidator(new SSLFTPStandardValidator());

            // Create certificate store and bind to sslContext
            installCertificateStore(new SSLFTPCertificateStore());

            setRemotePort(controlPort);
            setRemoteAddr(remoteAddr);
            setTimeout(timeout);
            setConfigFlags(configFlags);
        }
        catch (IOException ex) {
            // Checked exceptions are rewrapped as RuntimeException, because this constructor
            // declares none. Only the message is kept; the cause and stack are lost.
            String msg = ex.getMessage();
            log.error(msg);
            throw new RuntimeException(msg);
        }
        catch (FTPException ex) {
            String msg = ex.getMessage();
            log.error(msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Binds the root certificate store to the SSLContext and event-listener.
     * @param certificateStore the store to install
     */
    private void installCertificateStore(SSLFTPCertificateStore certificateStore) {
        // Each store replacement adds a listener to the new store, which keeps sslContext in step
        // with later imports into it. Listeners on a previously installed store are not removed,
        // so that store can still push its roots into sslContext if it changes.
        this.certificateStore = certificateStore;
        // The roots are copied in now, because the listener only fires on later changes.
        sslContext.setRootCertificates(certificateStore.getRawCertificates());

        this.certificateStore.setListener(new SSLFTPCertificateStore.CertificateStoreListener() {
            @Override
            public void onChange(SSLFTPCertificateStore store) {
                // Update sslContext with the changed store
                sslContext.setRootCertificates(store.getRawCertificates());
            }
        });
    }


    /**
     * Explicitly set the ConfigFlags prior to connecting to the
     * remote host.
     *
     * @param configFlags configuration flags as per ConfigFlags
     * @throws FTPException if already connected
     */
    public void setConfigFlags(int configFlags) throws FTPException {
        // Flags can only be changed before connecting, since they are passed into the control
        // socket at connect().
        checkConnection(false);
        this.configFlags = configFlags;

        // Enable the implicitFtps flag if IMPLICIT_FTPS has been set
        if ((configFlags & ConfigFlags.IMPLICIT_FTPS) != 0) {
            // The implicit mode is only ever switched on here, never off. Clearing IMPLICIT_FTPS
            // in a later call leaves implicitFtps true until setImplicitFTPS(false) is called.
            implicitFtps = true;
        }
    }

    /**
     * Get the current value of the ConfigFlags
     * @return the config flags
     */
    public int getConfigFlags() {
        return configFlags;
    }

    /**
	 * Indicates whether the control socket is currently secure, i.e. if either "AUTH"
	 * or implicit SSL has been issued with a handshake completed successfully.
	 * @return true if secure, else false
	 */
    public boolean isControlSecure() {
	    return control != null ? control.isSecureMode() : false;
    }

    /**
     * Connect to the FTP server (login will still be required).
     *
     * @exception FTPException thrown if connect fails due to an
     *                     FTP related error
     * @exception IOException thrown if an I/O related error occurs
     */
    public void connect() throws IOException, FTPException, SSLFTPCertificateException {
        // have we already got a control connection up?
        checkConnection(false);
        
        // check that we have what we need
        if(remoteHost == null) {
            throw new FTPException("No host-name has been set.  " +
                                   "Please use setRemoteHost()");
        }

        // default port depends on whether we are doing implicit or explicit FTPS
        if (getRemotePort() < 0) {
            // A negative port means "not set": every constructor that is given no port passes -1.
            // The default is resolved here at connect time rather than at construction, so a later
            // setImplicitFTPS or IMPLICIT_FTPS flag still picks 990 instead of 21.
            setRemotePort(implicitFtps ? 990 : 21);
        }

        //// Set SSL policy to perform automatic handshake for implicit
        //// connections only.

        sslContext.getPolicy().handshakeOnConnect(implicitFtps);
        sslContext.getPolicy().waitOnClose(false);

        log.debug("Created " + (implicitFtps ? "implicit" : "explicit") + " FTPS client.");
        log.debug("Min SSL/TLS version: " + SSLVersion.toString(getMinSSLVersion()));
        log.debug("Max SSL/TLS version: " + SSLVersion.toString(getMaxSSLVersion()));

        // Establish a control connection to the FTP server, via the proxy settings if any
        log.debug("Connecting to " + getRemoteHost() + ":" + this.getRemotePort());
        StreamSocket sck = StreamSocketFactory.getConnectedSocket(getRemoteHost(),
                this.controlPort, timeout, proxySettings);

        // Create SSL Socket
        try {
            SSLSocket ssl = new SSLSocket(sslContext, sck);

            // if implicitFtps, then perform handshake immediately
            if (implicitFtps) {
                // The handshake is forced here so that any certificate failure surfaces inside
                // this try, where it is translated below.
                ssl.handshake();
            }

            // create control channel
            initialize(new SSLFTPControlSocket(
                    proxySettings,
                    sslContext,
                    ssl,
                    sck.getInetAddress(),
                    getRemotePort(),
                    getTimeout(),
                    implicitFtps,
                    configFlags,
                    validator,
                    controlEncoding,
                    messageListener));
        }
        catch (SSLException ex) {
            log.debug("Caught: " + ex.getClass().getName());

            // check to see if we have a certificate exception
            Throwable currentEx = ex;
            // This walks the chain of inner throwables through nested SSLExceptions. It stops at
            // the first CertificateVerifyException, or at the first link that is not an
            // SSLException, because getInnerThrowable is only read from SSLExceptions.
            while (currentEx != null) {
                if (currentEx instanceof CertificateVerifyException) {
                    log.debug("Rethrowing as SSLFTPCertificateException");
                    CertificateVerifyException cex = (CertificateVerifyException)currentEx;
                    // The certificate failure is rethrown as SSLFTPCertificateException carrying
                    // the peer chain. getServerCertificate depends on this to recover the server
                    // certificate.
                    throw new SSLFTPCertificateException(cex.getMessage(),
                            cex.getCertificates());
                }
                if (currentEx instanceof SSLException) {
                    currentEx = ((SSLException)currentEx).getInnerThrowable();
                    if (currentEx != null) {
                        log.debug("Inner throwable = " + currentEx.getClass().getName());
                    }
                }
                else {
                    currentEx = null;
                }
            }
            log.debug("Caught: " + ex.getClass().getName());

            // if we haven't found a cert exception, just throw the original exception
            throw ex;
        }
    }

    /**
     *  Reconnect to the server and retrieve current settings from servers.
     *
     *  @param cwd the working directory
     *  @throws IOException on bad IO
     *  @throws FTPException on FTP error
     */
    protected void reconnect(String cwd) throws IOException, FTPException {

        // Whatever state the old connection is in, it is dropped without a polite QUIT. Any
        // failure is ignored so that the reconnect can proceed.
        try {
            // ensure non-polite quit
            this.quitImmediately();
        }
        catch (Exception ex) {
            // ignore
        }
        
        log.info("Reconnecting");
        connect();

        // auth if required
        if (!implicitFtps) {
            // This reuses the mechanism the caller last requested, not necessarily the one the
            // server finally accepted after the fallback.
            auth(authMechanism);
        }

        login(user, password);
      
        // reset settings    
        setType(transferType);        
        // Type and directory are restored after login, because the server discards session state
        // when the connection drops.
        chdir(cwd);
    }

    /**
     * Read a character from stream, returning -1 on an I/O error.
     * @return the char read as an int
     * @throws IOException
     */
    protected int readChar(LineNumberReader in) throws IOException
    {
        try {
            // An IOException is turned into -1, so callers cannot tell an I/O error from end of
            // stream.
            return in.read();
        }
        catch (IOException ex) {
            return -1;
        }
    }
    
    /**
     * Read a line from stream, returning null on an I/O error.
     * @return the line
     * @throws IOException
     */
    protected String readLine(LineNumberReader in) throws IOException
    {
        try {
            // An IOException is turned into null, so it looks the same as end of stream.
            return in.readLine();
        }
        catch (IOException ex) {
            return null;
        }
    }

    /**
     * Read a chunk of data into the buffer, returning -1 on an I/O error.
     * @return number of bytes read
     * @throws IOException
     */
    public int readChunk(BufferedInputStream in, byte[] chunk, int chunksize) 
    throws IOException {
        try {
            // This returns -1 both at end of stream and on an I/O error.
            return in.read(chunk, 0, chunksize);
        }
        catch (IOException ex) {
            return -1;
        }                
    }   

    /**
     * Get the certificate chain from the control socket
     * @return vector of certificates
     */
    public Vector getCertificateChain()
    {
        // This assumes the control connection is an SSLFTPControlSocket and is open. If no
        // connection has been made, it fails with a NullPointerException.
        return ((SSLFTPControlSocket)control).getCertificateChain();
    }

    /**
     * Indicates whether or not to perform server validation
     * @return true if turned on
     */
    public boolean getValidateServer()
    {
        // Validation is stored inverted, as "accept unverifiable certificates", so "validate" here
        // means that flag is off.
        return !sslContext.getPolicy().acceptUnverifiableCertificatesP();
    }

    /**
     * Turns server certificate validation on or off. This must be called 
     * prior to connecting to the remote host
     * @param on true if turned on
     */
    public void setValidateServer(boolean on) throws FTPException
    {
        checkConnection(false);
        
        log.debug("Turned server validation " + (on ? "on" : "off"));
        // The setting is inverted into the policy's "accept unverifiable certificates" flag.
        sslContext.getPolicy().acceptUnverifiableCertificates(!on);
    }

    /**
     * Sets a custom validator in order to override default functionality,
     * e.g. to check the server certificate against a whitelist/blacklist.
     * @param newValidator The new validator
     * @throws FTPException if already connected
     */
    public void setCustomValidator(SSLFTPValidator newValidator)
    throws FTPException {
        // cannot set this, once a connection has already been made
        checkConnection(false);

        log.debug("Setting custom validator to " + newValidator.getClass().getName());

        // The anonymous verifier below reads the field validator, not newValidator. Any later
        // replacement therefore takes effect without re-registering a verifier.
        validator = newValidator;

        // Set the default standard validator to use our store
        if (validator instanceof SSLFTPStandardValidator) {
            ((SSLFTPStandardValidator)validator).setCertificateStore(certificateStore);
        }


        // set a custom verifier in sslContext to perform certificate validation using our code
        SSLPeerCertVerifier verifier = new SSLPeerCertVerifier() {
            public boolean acceptPeerCertificate(Vector certChain, boolean certOK)
            {
                try {
                    // The library's own verdict, certOK, is passed on, but the validator's return
                    // value is final. Host-name checks use getRemoteHost() as set on this client.
                    return validator.validateServerCertificate(certOK, toSSLFTPCertificates(certChain), getRemoteHost());
                } catch (SSLFTPException ex) {
                    log.error("Error while verifying server certificate", ex);
                    // A conversion or validation exception rejects the certificate rather than
                    // accepting it.
                    return false;	// some kind of exception thrown
                }
            }
        };
        sslContext.setVerifier(verifier);
    }

	/**
	 * Converts bouncycastle certificates to vector of SSLFTPCertificate objects
	 * @param vec vector of bouncycastle certificates
	 * @return vector of SSLFTPCertificate objects
     * @throws SSLFTPCertificateException
	 */
	private Vector toSSLFTPCertificates(Vector vec) throws SSLFTPCertificateException
	{
		Vector newVec = new Vector();
		for(int i=0; i<vec.size(); i++) {
			// Each element must be an ASN.1 certificate object; any other type would cause a
			// ClassCastException.
			org.bouncycastle.asn1.x509.Certificate bcCert  = (org.bouncycastle.asn1.x509.Certificate)vec.elementAt(i);
			newVec.add(new SSLFTPCertificate(bcCert));
		}
		return newVec;
	}

    /**
     * Retrieve the cipher-suites that are currently enabled.
     */
    public SSLFTPCipherSuite[] getEnabledCipherSuites() {
        int[] codes = sslContext.getPolicy().getCipherSuites();
        SSLFTPCipherSuite[] cs = new SSLFTPCipherSuite[codes.length];
        for (int i = 0; i < codes.length; i++) {
            cs[i] = SSLFTPCipherSuite.getCipherSuite(codes[i]);
        }
        return cs;
    }

    /**
     * Disable all cipher-suites.  Do this if you wish to enable only those
     * relevant to your needs, then enable them with enableCipherSuite().
     */
    public void disableAllCipherSuites() throws FTPException {
        checkConnection(false);
        log.debug("Disabled all cipher-suites");
        // With an empty suite list no handshake can succeed until enableCipherSuite(s) adds at
        // least one suite.
        sslContext.getPolicy().setCipherSuites(new int[0]);
    }

    /**
     * Enable the given cipher-suite
     */
    public void enableCipherSuite(SSLFTPCipherSuite suite) throws FTPException {
        checkConnection(false);

        // get the current cipher-suite list
        int[] currentSuites = sslContext.getPolicy().getCipherSuites();

        // check if this is already enabled
        boolean enabled = false;
        for (int i = 0; i < currentSuites.length; i++) {
            if (currentSuites[i] == suite.getCode()) {
                enabled = true;
                break;
            }
        }

        // A suite that is already enabled is left alone, so repeated calls add no duplicates. A
        // new suite is appended at the end, keeping the existing order.
        if (!enabled) {
            // create a new array of cipher suites by adding this one
            int[] newSuites = new int[currentSuites.length + 1];
            for (int i = 0; i < currentSuites.length; i++) {
                newSuites[i] = currentSuites[i];
            }
            newSuites[currentSuites.length] = suite.getCode();

            // update context
            sslContext.getPolicy().setCipherSuites(newSuites);
            try {
                log.debug("Enabled cipher-suite " + suite.getName());
            } catch (SSLException ex) {
                // getName can throw SSLException for a suite the library does not know. By this
                // point the code has already been added to the policy, so the exception only
                // changes the log message.
                SSLDebug.debug(16, "No such algorithm" + suite);
            }
        }
    }

    /**
     * The same as enableCipherSuite, except that it takes an array of
     * cipher-suites to be added as a batch.
     */
    public void enableCipherSuites(SSLFTPCipherSuite[] suites) throws FTPException {
        checkConnection(false);

        int[] currentSuites = sslContext.getPolicy().getCipherSuites();

        // remove any duplicates in user-supplied array
        List toAdd = new ArrayList();
        // Only suites already in the policy are filtered out. If the same suite appears twice in
        // the supplied array, it is added twice.
        for (int i = 0; i < suites.length; i++) {
            // check if this cipher-suite is already enabled
            boolean enabled = false;
            for (int j = 0; j < currentSuites.length; j++) {
                if (currentSuites[j] == suites[i].getCode()) {
                    enabled = true;
                    try {
                        log.debug(suites[i].getName() + " already enabled");
                    } catch (SSLException ex) {
                        SSLDebug.debug(16, "No such algorithm" + suites[i]);
                    }
                    break;
                }
            }

            // if not already enabled, add to array
            if (!enabled) {
                toAdd.add(suites[i]);
            }
        }

        if (toAdd.size() > 0) {
            // create a new array of cipher suites by adding the user's selection
            int[] newSuites = new int[currentSuites.length + toAdd.size()];
            for (int i = 0; i < currentSuites.length; i++) {
                newSuites[i] = currentSuites[i];
            }

            // add the non-duplicates
            for (int i = 0; i < toAdd.size(); i++) {
                SSLFTPCipherSuite suite = (SSLFTPCipherSuite) toAdd.get(i);
                newSuites[currentSuites.length + i] = suite.getCode();
                try {
                    log.debug("Enabling " + suite.getName());
                } catch (SSLException ex) {
                    SSLDebug.debug(16, "No such algorithm" + suite);
                }
            }

            // update context
            sslContext.getPolicy().setCipherSuites(newSuites);
        }
    }

    /**
     * Use this method to disable or re-enable SSL3.
     *
     * @param disable true to disable SSL3
     */
    public void disableSSL3(boolean disable) {
        // Unlike most setters here, this one does not check the connection state.
        sslContext.getPolicy().disableSSL3(disable);
    }

    /**
     * Find out if SSL3 has been disabled.
     * @return true if SSL3 has been disabled.
     * @see #disableSSL3(boolean)
     */
    public boolean isSSL3Disabled() {
        return sslContext.getPolicy().isSSL3Disabled();
    }

    /**
     * Explicitly set the maximum SSL/TLS version supported by this client
     * @param maxVersion one of the SSLVersion values
     */
    public void setMaxSSLVersion(int maxVersion) throws SSLFTPException {
        // Only the five SSLVersion constants are accepted. The code does not check that the
        // maximum is at least the minimum.
        if (maxVersion != SSLVersion.SSL_V3_0 &&
                maxVersion != SSLVersion.TLS_V1_0 &&
                maxVersion != SSLVersion.TLS_V1_1 &&
                maxVersion != SSLVersion.TLS_V1_2 &&
                maxVersion != SSLVersion.TLS_V1_3) {
            throw new SSLFTPException("Invalid SSL version supplied");
        }
        sslContext.getPolicy().setMaxSSLVersion(maxVersion);
    }

    /**
     * Returns the maximum SSL/TLS version supported by this client
     * @return the maximum version
     */
    public int getMaxSSLVersion() {
        return sslContext.getPolicy().getMaxSSLVersion();
    }

    /**
     * Explicitly set the minimum SSL/TLS version supported by this client
     * @param minVersion one of the SSLVersion values
     */
    public void setMinSSLVersion(int minVersion) throws SSLFTPException {
        // Only the five SSLVersion constants are accepted. The code does not check that the
        // minimum is at most the maximum.
        if (minVersion != SSLVersion.SSL_V3_0 &&
                minVersion != SSLVersion.TLS_V1_0 &&
                minVersion != SSLVersion.TLS_V1_1 &&
                minVersion != SSLVersion.TLS_V1_2 &&
                minVersion != SSLVersion.TLS_V1_3) {
            throw new SSLFTPException("Invalid SSL version supplied");
        }
        sslContext.getPolicy().setMinSSLVersion(minVersion);
    }

    /**
     * Returns the minimum SSL/TLS version supported by this client
     * @return the minimum version
     */
    public int getMinSSLVersion() {
        return sslContext.getPolicy().getMinSSLVersion();
    }

    /**
     * If DHE cipher suites are chosen, we may allow custom DH groups or require only well known groups (ffdhe).
     * @return true if non-standard groups are currently allowed
     */
    public boolean allowCustomDHGroups() {
        return sslContext.getPolicy().allowCustomDHGroups();
    }

    /**
     * Allow/disallow non-standard DH groups.
     * @param allowCustomDHGroups true to allow non-standard groups
     */
    public void setAllowCustomDHGroups(boolean allowCustomDHGroups) {
        sslContext.getPolicy().setAllowCustomDHGroups(allowCustomDHGroups);
    }

    /**
     * Load a client key file - this is a PEM file containing a base64 representation of the
     * DER certificate. This must be called prior to connecting to the remote host.
     * @param demInput the input stream containing the DER certificate.
     * @param password the password of the key to be loaded, or null is not to be used
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void loadClientKeyFile(InputStream demInput, String password)
    throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        sslContext.loadPEMCertificate(demInput, password);
        log.debug("Loaded client key from input-stream.");
    }

    /**
     * Load a client key file - this is a PEM file containing a base64 representation of the
     * DER certificate. This must be called prior to connecting to the remote host.
     * @param file the file containing the DER certificate.
     * @param password the password of the key to be loaded, or null is not to be used
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void loadClientKeyFile(String file, String password)
    throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        sslContext.loadPEMCertificate(file, password);
        log.debug("Loaded client key file " + file);
    }

    /**
     * Load a client certificate - this is a PEM file containing a base64 representation of the
     * DER certificate. This must be called prior to connecting to the remote host.
     * @param demInput the input stream containing the DER certificate.
     * @param password the password of the key to be loaded, or null is not to be used
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void loadClientCertificate(InputStream demInput, String password)
    throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        // This is the same PEM load as loadClientKeyFile. The key and certificate are read from
        // one file or stream.
        sslContext.loadPEMCertificate(demInput, password);
        log.debug("Loaded client key from input-stream.");
    }

    /**
     * Load a client certificate - this is a PEM file containing a base64 representation of the
     * DER certificate. This must be called prior to connecting to the remote host.
     * @param file the file containing the DER certificate.
     * @param password the password of the key to be loaded, or null is not to be used
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void loadClientCertificate(String file, String password)
    throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        sslContext.loadPEMCertificate(file, password);
        log.debug("Loaded client key file " + file);
    }

    /**
     * Sets the client's certificate.
     * @param cert the client certificate
     * @param key the client private key
     * @throws SSLFTPCertificateException
     */
    public void setClientCertificate(java.security.cert.Certificate cert, PrivateKey key)
    throws SSLFTPCertificateException {
        // A single certificate is wrapped as a one-element chain.
        setClientCertificate(new java.security.cert.Certificate[] { cert }, key);
    }

    /**
     * Sets the chain of the client's certificates.
     * @param certChain the client certificate chain
     * @param key the client private key
     * @throws SSLFTPCertificateException
     */
    public void setClientCertificate(java.security.cert.Certificate[] certChain, PrivateKey key)
    throws SSLFTPCertificateException {
        try
        {
            // Null arguments are reported through the same SSLFTPCertificateException as library
            // failures, with the message kept and the cause dropped.
            if(certChain == null) {
                throw new NullPointerException("Certificate argument is null");
            }
            if(key == null) {
                throw new NullPointerException("Private key argument is null");
            }
            sslContext.setClientCertPrivKey(certChain, key);
        }
        catch (Exception ex) {
            throw new SSLFTPCertificateException(ex.getMessage());
        }
    }

    /**
     * Load root certificate bundle - this must be .PEM format (bundle
     * of base 64 encoded X.509s).
     *
     * @param pemInput the input stream containing the bundle
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public void loadRootCertificates(InputStream pemInput)
    throws FileNotFoundException, IOException, FTPException {
        checkConnection(false);
        certificateStore.importPEMFile(pemInput);
        log.debug("Loaded root certificates from InputStream");
    }

    /**
     * Load root certificate bundle - this file must be .PEM format (bundle
     * of base 64 encoded X.509s).
     *
     * @param file the file containing the bundle
     * @throws java.io.IOException
     */
    public void loadRootCertificates(String file)
    throws IOException, FTPException {
        checkConnection(false);
        certificateStore.importPEMFile(file);
        log.debug("Loaded root certificates from " + file);
    }

    /**
     * The root certificate store contains all of the root certificates that
     * are used by the FTPS client.
     *
     * @return the root certificate store
     */
    public SSLFTPCertificateStore getRootCertificateStore() {
        return certificateStore;
    }

    /**
     * Replace the root certificate store with a new one.
     *
     * @param store the new store
     */
    public void setRootCertificateStore(SSLFTPCertificateStore store) {
        // This does not check the connection state. The new store's roots replace those in
        // sslContext at once. An installed SSLFTPStandardValidator keeps the store it was bound to
        // when it was set.
        installCertificateStore(store);
    }

    /**
     * This command is sent to initiate a security mechanism by the client.
     * <p/>
     * Failure responses:
     * <UL>
     * <LI>504 - command not implemented for that parameter</LI>
     * <LI>534 - Request denied for policy reasons</LI>
     * <LI>431 - Need some unavailable resource to process security</LI>
     * </UL>
     * Parameters:
     * <UL>
     * <LI>The parameter allows different security mechanisms to be specified
     * or negotiated.  Only valid arguments for the AUTH command are "TLS",
     * "TLS-C" and "SSL".</LI>
     * </UL>
     * </p><p>
     * If the chosen mechanism fails, the other of "TLS" and "SSL" is tried.
     *
     * @param secMech the security mechanism to be employed.  This should be
     * "TLS", "TLS-C" , "SSL", or the appropriate constant should be used
     * (i.e. <code>AUTH_TLS</code>, <code>AUTH_TLS_C</code> or <code>AUTH_SSL</code>)
     */
    public void auth(String secMech)
    throws IOException, FTPException
    {
        //// Check that we are connected to the FTP server
        checkConnection(true);

        // save chosen AUTH mechanism
        authMechanism = secMech;

        try {
            //// Check to see that if we are trying to do 'AUTH' with
            //// an implicit FTP connection
            if (implicitFtps) {
                throw new SSLFTPException("The AUTH command cannot be used with implicit FTPS.");
            }

            //// Check to see that the mechanism parameter is valid
            if (secMech.equals(AUTH_TLS) || secMech.equals(AUTH_TLS_C) || secMech.equals(AUTH_SSL)) {
                // Only these three exact, case-sensitive strings are sent. Anything else is
                // refused without contacting the server.
                lastReply = control.sendCommand("AUTH " + secMech);
            } else {
                throw new FTPException("Only TLS, TLS-C, and SSL are valid arguments for the AUTH command.");
            }

            // If the command is successful then the following responses may be received:
            //     234 - server accepts the security mechanism
            //     334 - server requests ADAT command from the client as a part of
            //     the security mechanism
            //     200 - server issuer a non-standard response to the client
            String[] codes = {"234", "334", "200"};

            // Check the reply from the server
            try {
                lastValidReply = control.validateReply(lastReply, codes);
            }
            catch(FTPException ex) {
                // fall back to the other mechanism
                String mechanism2;
                // Any rejected mechanism other than SSL, including TLS-C, falls back to SSL, and
                // SSL falls back to TLS. Only one retry is made; a second rejection propagates.
                if (secMech.equals(AUTH_SSL)) {
                    mechanism2 = AUTH_TLS;
                }
                else {
                    mechanism2 = AUTH_SSL;
                }
                log.debug("AUTH " + secMech + " failed. Trying " + mechanism2 + " (" + ex.getMessage() + ")");
                lastReply = control.sendCommand("AUTH " + mechanism2);
                lastValidReply = control.validateReply(lastReply, codes);
            }

            // switch the control channel to SSL
            ((SSLFTPControlSocket)control).enterSecureMode();

            // By default the data channel is protected at once. PBSZ must precede PROT, and PBSZ
            // must be 0 for TLS.
            if ((configFlags & ConfigFlags.START_WITH_CLEAR_DATA_CHANNELS) == 0) {
                pbsz(0);
                prot(PROT_PRIVATE);
            }

        }
        catch (SSLFTPCertificateException ex) {
            // force a disconnect when failing to auth due to a certificate problem
            try {
                log.debug("Forcing disconnect");
                quitImmediately();
            }
            catch (Throwable e) {
                log.debug("Expected error during disconnect: " + e.getMessage());
            }
            throw ex;
        }
    }

    /**
     * This command is used to end encryption on the control channel while
     * leaving the data channel encrypted.
     */
    public void ccc()
    throws FTPException, IOException {

        //// Check that we are connected to the FTP server
        checkConnection(true);

        SSLFTPControlSocket sckc = (SSLFTPControlSocket)control;

        //// Check that we have issued AUTH command or used implicit SSL already
        if (!sckc.isSSLInitialized()) {
            throw new FTPException("Must issue \"AUTH\" command before issuing \"CCC\" command.");
        }

        //// Warn if we are using implicit FTPS
        if (implicitFtps) {
            log.warn("\"CCC\" should only be used with explicit FTPS.");
        }

        lastReply = control.sendCommand("CCC");

        //// Only response code 200 is accepted
        String[] codes = {"200"};

        lastValidReply = control.validateReply(lastReply, codes);

        // The TLS layer is only shut down after the server has accepted CCC with 200. From then
        // on, commands travel in clear text.
        sckc.shutdownSSL();
    }

    /**
     * Use this method to perform implicit FTPS connections.  Explicit and
     * implicit FTPS should not be used interchangeably.
     *
     * @param dataProt Data protection level.  This should be C or P
     */
    public void auth(char dataProt) throws IOException, FTPException {

        //// Check that we are connected to the FTP server
        checkConnection(true);

        //// This version may only be used with an implicit SSL connection
        if (!implicitFtps) {
            throw new SSLFTPException("This version of auth() can be used with implicit FTPS only.");
        }

        // PBSZ 0 is sent before PROT, as prot() expects.
        pbsz(0);

        prot(dataProt);
    }

    /**
     * This is used to indicate if data connections should be protected or
     * not (i.e. secure).<br>
     * <p/>
     * Failure Responses:<br>
     * <UL>
     * <LI>503 - AUTH has not yet been issued</LI>
     * <LI>504 - Command not implemented for parameter.</LI>
     * <LI>534 - Request denied for policy reasons.</LI>
     * <LI>536 - Requested PROT level not supported.</LI>
     * </UL>
     * <p/>
     * Parameters:
     * <p/>
     * <PRE>
     * PROT_CLEAR (C): data connection should be un-protected.
     * PROT_PRIVATE (P): data connection should be protected.
     * </PRE>
     *
     * @param dataProt Data protection level.  This should be SSLFTPClient.PROT_CLEAR or
     *                 SSLFTPClient.PROT_PRIVATE
     */
    public void prot(char dataProt)
    throws IOException, FTPException {

        //// Check that we are connected to the FTP server
        checkConnection(true);

        SSLFTPControlSocket sckc = (SSLFTPControlSocket)control;

        //// Check that we have issued AUTH command or used implicit SSL already
        if (!sckc.isSSLInitialized()) {
            throw new FTPException("Must issue \"AUTH\" command or " +
                                   "use implicit SSL before issuing \"PROT\" " +
                                   "command.");
        }

        //// Check the protection level parameter and send the command
        switch (dataProt) {
            case PROT_CLEAR:
            case PROT_PRIVATE:
                lastReply = control.sendCommand("PROT " + dataProt);
                break;
            default:
                throw new FTPException("Only 'C' and 'P' are valid arguments " +
                                       "for the PROT command.");
        }

        // If the command is successful then the following responses may be received:
        //     200 - Command okay
        String[] codes = {"200"};

        // Check the reply from the server
        lastValidReply = control.validateReply(lastReply, codes);

        // Local data protection is updated only after a 200 reply, so a refused PROT leaves the
        // previous setting in place.
        sckc.setDataProtected(dataProt == PROT_PRIVATE);
    }

    /**
     * This is used to set the protection buffer size before a secure
     * data connection is established.<br>
     * <p/>
     * The buffer size must be '0'.
     * <p/>
     * Failure Responses:<br>
     * <UL>
     * <LI>503 - No previous 'AUTH' command</LI>
     * <LI>501 - Syntax error - not a valid decimal integer</LI>
     * <LI>502 - This command is not implemented.</LI>
     * </UL>
     *
     * @param bufSize The protection buffer size
     */
    public void pbsz(int bufSize)
    throws IOException, FTPException {

        //// Check that we are connected to the FTP server
        checkConnection(true);

        //// Check that we have issued AUTH command or used implicit SSL already
        if (!((SSLFTPControlSocket)control).isSSLInitialized()) {
            throw new FTPException("Must issue \"AUTH\" command or use " +
                                   "implicit SSL before issuing \"PBSZ\" command.");
        }

        //// Send the buffer size command to the server
        if (bufSize == 0) {
            lastReply = control.sendCommand("PBSZ " + bufSize);
        } else {
            throw new FTPException("The buffer-size defined by the PBSZ command must be 0.");
        }

        //// If the command is successful then the following responses may be received:
        ////     200 - OK
        ////     235 - The PBSZ command completed successfully.
        String[] codes = {"200", "235"};

        // Check the reply from the server
        lastValidReply = control.validateReply(lastReply, codes);
    }

    /**
     * Connect to the remote host (on the default port) and then retrieve the server certificate from the SSL handshake. To verify
     * that this certificate is genuine, it would be compared with a certificate from its certification authority or an independent
     * source.
     *
     * @param host - the remote host to get certificate from
     *
     * @return the servers certificate
     *
     * @throws FTPException
     * @throws IOException
     */
    static public SSLFTPCertificate getServerCertificate(String host)
    throws FTPException, IOException {

        return getServerCertificate(host, 21);
    }

    /**
     * Connect to the remote host (explicit FTPS) and then retrieve the server certificate from the SSL handshake. To verify
     * that this certificate is genuine, it would be compared with a certificate from its certification authority or an independent
     * source.
     *
     * @param host - the remote host to get certificate from
     * @param port - the port to use to connect
     *
     * @return the servers certificate
     *
     * @throws FTPException
     * @throws IOException
     */
    static public SSLFTPCertificate getServerCertificate(String host, int port)
    throws FTPException, IOException {

        return getServerCertificate(host, port, false);
    }

    /**
     * Connect to the remote host and then retrieve the server certificate from the SSL handshake. To verify that this certificate is
     * genuine, it would be compared with a certificate from its certification authority or an independent source.
     *
     * @param host     - the remote host to get certificate from
     * @param port     - the port to use to connect
     * @param implicit - whether the server uses implicit FTP or explicit
     *
     * @return the servers certificate, or null if none was obtained
     *
     * @throws FTPException
     * @throws IOException
     */
    static public SSLFTPCertificate getServerCertificate(String host, int port, boolean implicit)
    throws FTPException, IOException {

        // create client
        SSLFTPClient ftp = new SSLFTPClient();
        try {
            // Set host
            ftp.setRemoteHost(host);

            // Set port
            ftp.setRemotePort(port);

            // Turn on server validation so that a certificate failure reports the chain
            ftp.setValidateServer(true);

            ftp.setImplicitFTPS(implicit);

            ftp.connect();

            ftp.auth(SSLFTPClient.AUTH_TLS);

            ftp.quit();
        }
        catch (SSLFTPCertificateException ex) {
            Vector certChain = ex.getCertificates();

            if (certChain != null) {
                // return the last certificate in the chain if there is one
                if (certChain.size() > 0) {
                    // The last element of the chain is returned as the server certificate.
                    return (SSLFTPCertificate) certChain.lastElement();
                }
                else {
                    return null;
                }
            }
        }
        finally {
            try {
                // This always runs, including after a successful quit(). Errors from closing an
                // already-closed connection are ignored.
                ftp.quitImmediately();
            }
            catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Connect to the remote host (on the default port) and then retrieve the server response to the FTPS AUTH command.  This can be
     * used on a server to determine if it supports 'AUTH TLS', 'AUTH SSL' or neither.
     *
     * @param host is the remote host to which we are to connect
     *
     * @return the security mechanism string as issued in the AUTH command to produce the positive response (e.g. <code>TLS</code> or
     *         <code>SSL</code>), or null if neither mechanism is supported
     *
     * @throws FTPException
     * @throws IOException
     */
    static public String getServerSecurityMechanism(String host)
    throws FTPException, IOException {

        return getServerSecurityMechanism(host, 21);
    }

    /**
     * Connect to the remote host and then retrieve the server response to the FTPS AUTH command.  This can be used on a server to
     * determine if it supports 'AUTH TLS', 'AUTH SSL' or neither.
     *
     * @param host     is the remote host to which we are to connect
     * @param port     is the port on which to establish the control connection
     *
     * @return the security mechanism string as issued in the AUTH command to produce the positive response (e.g. <code>TLS</code> or
     *         <code>SSL</code>), or null if neither mechanism is supported
     *
     * @throws FTPException
     * @throws IOException
     */
    static public String getServerSecurityMechanism(String host, int port)
    throws FTPException, IOException {

        // create client
        SSLFTPClient ftp = new SSLFTPClient();

        // set host
        ftp.setRemoteHost(host);

        // set port
        ftp.setRemotePort(port);

        // connect to server
        ftp.connect();

        // Only TLS and SSL are probed, in that order. The first positive reply (234, 334 or 200)
        // wins.
        String[] mechs = {"TLS", "SSL"};

        for (int i = 0; i < mechs.length; i++) {
            FTPReply reply = ftp.control.sendCommand("AUTH " + mechs[i]);
            if (reply.getReplyCode().equals("234") || reply.getReplyCode().equals("334") || reply.getReplyCode().equals("200")) {
                // A positive reply leaves the server awaiting a TLS handshake, so the connection
                // is dropped without a handshake.
                ftp.control.logout();
                return mechs[i];
            }
        }

        // If connect or sendCommand throws, this logout is skipped and the connection is left
        // open.
        ftp.control.logout();
        return null;
    }

    public boolean isImplicitFTPS() {
        return implicitFtps;
    }

    public void setImplicitFTPS(boolean implicitFTPS) {
        // Unlike setConfigFlags, this can switch implicit mode off, and it does not check the
        // connection state. It should be set before connect().
        this.implicitFtps = implicitFTPS;
    }

    public String toString()
    {
        // The result has the form "[FTPS,host,port,id]".
        StringBuffer buf = new StringBuffer("[");
        buf.append("FTPS").append(",");
        buf.append(remoteHost).append(",");
        buf.append(controlPort).append(",");
        buf.append(getId());
        buf.append("]");

        return buf.toString();
    }
}
