package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientContext;
import org.bouncycastle.tls.TlsSession;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;
import com.enterprisedt.cryptix.util.core.ArrayUtil;
import com.enterprisedt.net.puretls.sslg.SSLPolicyInt;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;

/**
 * Implementation of a TlsClient. Protocol versions and cipher suites are taken
 * from the policy of the SSLContext.
 */
public class EdtTlsClient extends DefaultTlsClient {

    private static Logger log = Logger.getLogger("EdtTlsClient");

    private EdtTlsAuthentication authentication;

    private SSLContext sslContext;

    public EdtTlsClient(SSLContext sslContext, BcTlsCrypto crypto) {
        super(crypto);
        this.sslContext = sslContext;
        authentication = new EdtTlsAuthentication(this, sslContext, crypto);
    }
    
    /**
     * Exposes the protected context so the authentication callbacks can build crypto parameters
     * for the signer.
     */
    public TlsClientContext getContext() {
    	return context;
    }

    @Override
    public TlsAuthentication getAuthentication() throws IOException {
        return authentication;
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {

        // select min and max TLS version from policy

        int minTlsVersion = sslContext.getPolicy().getMinSSLVersion();

        int maxTlsVersion = sslContext.getPolicy().getMaxSSLVersion();

        ProtocolVersion minProtocolVersion = SSLHandshake.getBCProtocolVersion(minTlsVersion);

        // Lists every version from the policy maximum down to the minimum, highest first, so the
        // highest common version is negotiated.
        return SSLHandshake.getBCProtocolVersion(maxTlsVersion).downTo(minProtocolVersion);
    }

    @Override
    protected int[] getSupportedCipherSuites() {
        // get cipher suites filtered by policy 

        return TlsUtils.getSupportedCipherSuites(getCrypto(), sslContext.getPolicy().getCipherSuites());
    }

    @Override
    public void notifyServerVersion(ProtocolVersion serverVersion) throws IOException {
        log.debug("Server version: " + serverVersion.toString());
    }

    @Override
    public void notifyHandshakeComplete() throws IOException {

        super.notifyHandshakeComplete();

        log.debug("Handshake complete");

        // If we're anything earlier than TLSv1.3, cache the session information.
    	if (context.getServerVersion().isEqualOrEarlierVersionOf(ProtocolVersion.TLSv12)) {

            TlsSession session = context.getResumableSession();
            if (session == null) {
                return;
            }

            // get SSLSessionData stored for the remote IP address, if it exists.
            String remoteIPAddress = sslContext.getRemoteIPAddress();
            SSLSessionData sessionData = sslContext.loadSession(remoteIPAddress);

            // compare the session ids - nothing to store if this session is already cached
            if ((sessionData != null) && ArrayUtil.areEqual(sessionData.getSession().getSessionID(), session.getSessionID())) {
                log.debug("Session ID already stored");
                return;
            }

            // A new entry replaces any earlier session stored for this remote IP address.
            sessionData = new SSLSessionData(session, remoteIPAddress);
            sslContext.storeSession(sessionData);
        }
    }

    @Override
    public TlsSession getSessionToResume() {

        // always use the current IP address to search for sessions.
        String remoteIPAddress = sslContext.getRemoteIPAddress();

        // load session associated with remote IP
        SSLSessionData sessionData = sslContext.loadSession(remoteIPAddress);

        if (sessionData != null) {
            log.debug("Found session to resume " + Hex.toHexString(sessionData.getSession().getSessionID()));
            return sessionData.getSession();
        }

        return null;
    }

    @Override
    public void notifySessionID(byte[] sessionID) {
        log.debug("Notified session ID: " + Hex.toHexString(sessionID));
    }

    @Override
    public void notifySelectedCipherSuite(int selectedCipherSuite) {
        String name = SSLPolicyInt.getCipherSuiteName(selectedCipherSuite);
        log.debug("Selected cipher suite: " + name);
    }

}
