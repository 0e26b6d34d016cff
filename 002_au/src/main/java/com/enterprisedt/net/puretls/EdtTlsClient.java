package com.enterprisedt.net.puretls;

import com.enterprisedt.bouncycastle.tls.BasicTlsPSKResumption;
import com.enterprisedt.bouncycastle.tls.DefaultTlsClient;
import com.enterprisedt.bouncycastle.tls.DefaultTlsDHGroupVerifier;
import com.enterprisedt.bouncycastle.tls.NewSessionTicket;
import com.enterprisedt.bouncycastle.tls.ProtocolVersion;
import com.enterprisedt.bouncycastle.tls.SessionParameters;
import com.enterprisedt.bouncycastle.tls.TlsAuthentication;
import com.enterprisedt.bouncycastle.tls.TlsClientContext;
import com.enterprisedt.bouncycastle.tls.TlsDHGroupVerifier;
import com.enterprisedt.bouncycastle.tls.TlsSession;
import com.enterprisedt.bouncycastle.tls.TlsUtils;
import com.enterprisedt.bouncycastle.tls.crypto.CryptoHashAlgorithm;
import com.enterprisedt.bouncycastle.tls.crypto.DHGroup;
import com.enterprisedt.bouncycastle.tls.crypto.TlsSecret;
import com.enterprisedt.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import com.enterprisedt.bouncycastle.util.encoders.Hex;
import com.enterprisedt.cryptix.util.core.ArrayUtil;
import com.enterprisedt.net.puretls.sslg.SSLPolicyInt;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.Vector;

/**
 * Client TLS protocol but with ability to send configured client certificate
 */
public class EdtTlsClient extends DefaultTlsClient
{
	/**
	 * Shared by every instance; only used for debug output.
	 */
	private static Logger logger = Logger.getLogger(EdtTlsClient.class.getSimpleName());
    
    /** Authentication instance for server certificate verification and client credentials */
    private EdtTlsAuthentication authentication;

    /** Reference to SSL context (passed in constructor) */
    private SSLContext sslContext;

    /**
     * Constructor
     *
     * @param sslContext the context for the connection
     * @param crypto BC crypto provider to use
     */
    public EdtTlsClient(SSLContext sslContext, BcTlsCrypto crypto)
    {
        super(crypto);
        this.sslContext = sslContext;
        // Built once per client; this client is passed in so client credentials can use its
        // handshake context.
        this.authentication = new EdtTlsAuthentication(this, sslContext, crypto);
    }

    /**
     * Get the client context
     * @return the client context
     */
    public TlsClientContext getContext()
	{
		// Exposes the protected context inherited from the base class so the authentication helper
		// can read it.
		return context;
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public TlsAuthentication getAuthentication() throws IOException
    {
        return authentication;
    }

    /**
     * {@inheritDoc}
     */
    protected ProtocolVersion[] getSupportedVersions()
    {
    	// Policy versions are converted to protocol versions; downTo lists them from max down to
    	// min, highest preferred first.
    	int minSSLVersion = sslContext.getPolicy().getMinSSLVersion();
    	int maxSSLVersion = sslContext.getPolicy().getMaxSSLVersion();
        ProtocolVersion min = SSLHandshake.getBCProtocolVersion(minSSLVersion);
        ProtocolVersion max = SSLHandshake.getBCProtocolVersion(maxSSLVersion);

        return max.downTo(min);
    }

    @Override
    protected int [] getSupportedCipherSuites()
    {
        int [] allowed = sslContext.getPolicy().getCipherSuites();
        // Keeps only the policy's suites that the crypto provider supports.
        return TlsUtils.getSupportedCipherSuites(getCrypto(), allowed);
    }

    /**
     * {@inheritDoc}
     */
    public void notifyServerVersion(ProtocolVersion ver) throws IOException
    {
		logger.debug("Server version: {0}", ver.toString());
	}

    /**
     * {@inheritDoc}
     */
    public void notifyHandshakeComplete() throws IOException
    {
    	super.notifyHandshakeComplete();
		logger.debug("Handshake complete");
		
		// Save session and other info
		// Only persist TLS 1.2 (or older) sessions here
		if (context.getServerVersion().isEqualOrEarlierVersionOf(ProtocolVersion.TLSv12))
		{
			TlsSession session = context.getResumableSession();
			if (session == null) return;
			String ip = sslContext.getRemoteIPAddress();
			SSLSessionData info = sslContext.loadSession(ip);

			// If we have the session ID already, just return
			if ((info != null) && (
			    ArrayUtil.areEqual(info.getSession().getSessionID(), session.getSessionID()))) 
			{
				logger.debug("Session ID already stored");
				return;
			}

			// Replaces any earlier entry for this IP, so each address keeps one cached session.
			SSLSessionData updatedSession = new SSLSessionData(session, ip);
			sslContext.storeSession(updatedSession);
		}
    }

    // In TLS 1.3, store the resumable session when a session ticket arrives
    public void notifyNewSessionTicket(NewSessionTicket newSessionTicket){
        // Only TLS 1.3 tickets are cached here; older versions are stored when the handshake
        // completes.
        if (context.getServerVersion().equals(ProtocolVersion.TLSv13)){
            TlsSession session = context.getResumableSession();
            if (session != null){
                // Non-resumable sessions are not stored, so they are never offered later.
                if (session.isResumable()){
                    String ip = sslContext.getRemoteIPAddress();
                    SSLSessionData updatedSession = new SSLSessionData(session, ip);
                    sslContext.storeSession(updatedSession);
                    logger.debug("Updated session cache with TLS 1.3 session ticket for IP {0}", ip);
                }
            }
        }
        return;
    }

    /**
     * Get the session to attempt resumption at start of each session.
     *
     * @return the existing TlsSession, or <code>null</code> to force
     *         a full handshake.
     */
    @Override
    public TlsSession getSessionToResume()
    {
        // Get the serialized session
        String ip = sslContext.getRemoteIPAddress();
        // Sessions are looked up by remote IP address; a null result forces a full handshake.
        SSLSessionData info = sslContext.loadSession(ip);
        if (info != null)
        {
            logger.debug("Found session to resume " + 
                         Hex.toHexString(info.getSession().getSessionID()));
            // Return the session
            return info.getSession();
        }
        return null;
    }

    @Override
    public Vector getExternalPSKs()
    {
        TlsSession session = getSessionToResume();
        // Reuses the cached session for this IP and offers it as a PSK only when it can still be
        // resumed.
        if ((session != null) && session.isResumable())
        {
            SessionParameters parameters = session.exportSessionParameters();

            if (parameters != null)
            {
                byte [] psk_identity = parameters.getPSKIdentity();
                TlsSecret master_secret = parameters.getMasterSecret();
                int cipher_suite = parameters.getCipherSuite();

                // TLS 1.3 specific: ticket_age_add and ticket_received_time
                long ticketAgeAdd = parameters.getTicketAgeAdd();
                long ticketReceivedTime = parameters.getTicketReceivedTime();

                // A negative value means the suite is not one this client can resume over PSK, so
                // no PSK is offered.
                int prf_algorithm = getPrfAlgorithm(cipher_suite);
                
                if (psk_identity != null && master_secret != null && prf_algorithm >= 0)
                {
                    // Logs only the identity length, never the secret.
                    logger.debug("Offering TLS 1.3 PSK resumption with identity length={0}, prfAlg={1}", 
                                 psk_identity.length, prf_algorithm);
                    Vector pskList = new Vector();
                    pskList.addElement(new BasicTlsPSKResumption(
                        psk_identity, master_secret, prf_algorithm, ticketAgeAdd, ticketReceivedTime));
                    return pskList;
                }
            }
        }
        return null;
    }

    /**
     * Maps a TLS 1.3 cipher suite code to the hash used for PSK key derivation; returns -1 for any
     * other suite.
     */
    private int getPrfAlgorithm(int cipherSuite)
    {
        switch(cipherSuite)
        {
            case 0x1301: // TLS_AES_128_GCM_SHA256
            case 0x1303: // TLS_CHACHA20_POLY1305_SHA256
                return CryptoHashAlgorithm.sha256;
            case 0x1302: // TLS_AES_256_GCM_SHA384
                return CryptoHashAlgorithm.sha384;
            case 0x1304: // TLS_AES_128_CCM_SHA256
            case 0x1305: // TLS_AES_128_CCM_8_SHA256
                return CryptoHashAlgorithm.sha256;
            case 0x00C6: // TLS_SM4_GCM_SM3
            case 0x00C7: // TLS_SM4_CCM_SM3
                // Numeric hash value returned for the SM3 suites, as no named constant is used for
                // it here.
                return 7;
            default:
                return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void notifySessionID(byte[] sessionID)
	{
    	logger.debug("Notified session ID: " + Hex.toHexString(sessionID));
	}

    /**
     * Log the cipher suite
     * @param selectedCipherSuite the cipher suite selected
     */
    public void notifySelectedCipherSuite(int selectedCipherSuite)
    {
    	String cipherSuiteName = SSLPolicyInt.getCipherSuiteName(selectedCipherSuite);
		logger.debug("Selected cipher suite: {0}", cipherSuiteName);
    }
    
    /**
     * Get the DH group verifier - allows non-recommended DH groups
     * in TLS 1.2 or earlier if the sslContext policy has this set
     */
    @Override
    public TlsDHGroupVerifier getDHGroupVerifier()
    {
        // custom DHGroupVerifier - this just performs the minimum prime test
        if (sslContext.getPolicy().allowCustomDHGroups() && 
            context.getServerVersion().isEqualOrEarlierVersionOf(ProtocolVersion.TLSv12))
        {
            logger.debug("Allowing custom DH groups to be accepted");
            // Replaces the default group check with the minimum prime-size check only, for TLS 1.2
            // and earlier, when the policy allows it.
            return new DefaultTlsDHGroupVerifier()
                {
                    @Override
                    public boolean accept(DHGroup dhGroup)
                    {
                        return checkMinimumPrimeBits(dhGroup);
                    }
                };
        }
        else
        {
            return super.getDHGroupVerifier();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowLegacyResumption()
    {
    	return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxHandshakeMessageSize()
    {
        // Handshake messages larger than 65536 bytes are rejected, which bounds the size of a
        // server certificate chain.
        return 65536;
    }
}
