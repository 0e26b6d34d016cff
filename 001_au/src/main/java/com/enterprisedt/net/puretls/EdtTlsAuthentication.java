/*
 * Handles the certificate side of a TLS client handshake on the Bouncy Castle TLS API: it checks
 * the server's chain and, when the server asks, picks a client certificate and signer.
 * notifyServerCertificate re-encodes each received certificate as an X509Cert, verifies the chain
 * against the SSLContext policy, then lets either the policy flag or a user verifier decide.
 * getClientCredentials takes the first non-CA certificate from the context's chain, matches its
 * key type to a signature algorithm the server offered and wraps an RSA private key in a
 * credentialed signer. Both methods read their settings from the SSLContext given at construction.
 */
package com.enterprisedt.net.puretls;

import com.enterprisedt.bouncycastle.crypto.params.RSAKeyParameters;
import com.enterprisedt.bouncycastle.tls.Certificate;
import com.enterprisedt.bouncycastle.tls.CertificateEntry;
import com.enterprisedt.bouncycastle.tls.CertificateRequest;
import com.enterprisedt.bouncycastle.tls.HashAlgorithm;
import com.enterprisedt.bouncycastle.tls.SignatureAlgorithm;
import com.enterprisedt.bouncycastle.tls.SignatureAndHashAlgorithm;
import com.enterprisedt.bouncycastle.tls.TlsAuthentication;
import com.enterprisedt.bouncycastle.tls.TlsCredentialedSigner;
import com.enterprisedt.bouncycastle.tls.TlsCredentials;
import com.enterprisedt.bouncycastle.tls.TlsFatalAlert;
import com.enterprisedt.bouncycastle.tls.TlsServerCertificate;
import com.enterprisedt.bouncycastle.tls.crypto.TlsCertificate;
import com.enterprisedt.bouncycastle.tls.crypto.TlsCryptoParameters;
import com.enterprisedt.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import com.enterprisedt.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import com.enterprisedt.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import com.enterprisedt.cryptix.provider.rsa.BaseRSAPrivateKey;
import com.enterprisedt.net.puretls.cert.CertContext;
import com.enterprisedt.net.puretls.cert.CertificateDecodeException;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Authentication callbacks for EdtTlsClient
 */
public class EdtTlsAuthentication implements TlsAuthentication {

    private static Logger log = Logger.getLogger("EdtTlsAuthentication");

    /**
     * Crypto instance passed in by EdtTlsClient's constructor, the same one the client itself is
     * built on; used here to wrap the client certificate and to build the signer.
     */
    private BcTlsCrypto crypto;

    private SSLContext sslContext;

    /** for encoding/decoding certificates */
    private CertContext certContext;

    /**
     * Owning client; only getClientCredentials reads it, through getContext(), to give the signer
     * the current handshake context.
     */
    private EdtTlsClient client;

    public EdtTlsAuthentication(EdtTlsClient client, SSLContext sslContext, BcTlsCrypto crypto) {
        this.client = client;
        this.sslContext = sslContext;
        this.crypto = crypto;
        // Built once per authentication object and reused for every chain verification.
        this.certContext = new CertContext(sslContext.a());
    }

    @Override
    public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
        log.debug("notifyServerCertificate");

        // convert BC objects to Sun/PureTLS objects
        Vector certs = new Vector();
        // The server's order is kept in certs and handed unchanged to chain verification and to
        // any user verifier.
        TlsCertificate[] certificateList = serverCertificate.getCertificate().getCertificateList();
        for (int i = 0; i < certificateList.length; i++) {

            // Each certificate is rebuilt from its encoded bytes so the PureTLS verification code
            // can work on it.
            X509Cert cert = new X509Cert(certificateList[i].getEncoded());

            log.debug(cert.toString());

            // add to list
            certs.addElement(cert);
        }

        boolean isVerified;

        // first verify the chain -- it is important to do this here, as Verifiers
        // may make assumptions that the chain is indeed verified
        try {
            // A null result counts as an unverified chain, while decode and verify exceptions end
            // the handshake with a fatal alert instead.
            Vector verifiedChain = X509Cert.verifyCertChain(certContext,
                    certs,  sslContext.getPolicy().getCertVerifyPolicy());
            // A null chain is logged as 0 verified certificates.
            log.debug(certs.size() + " certificates supplied." +
                        (verifiedChain != null ? verifiedChain.size() : 0) +
                        " verified certificates.");

            // if anything returned then the chain verified
            isVerified = (verifiedChain != null);
        }

        catch(CertificateDecodeException cde)
        {
            throw new TlsFatalAlert((short) 42);
        }
        catch(CertificateVerifyException cve)
        {
            throw new TlsFatalAlert((short) 42);
        }

        // access policy and user callback
        boolean acceptUnverified = sslContext.getPolicy().acceptUnverifiableCertificatesP();

        log.debug("isVerified=" + isVerified + ", acceptUnverified=" + acceptUnverified);

        // Cases: policy accepts unverified, so this passes whatever isVerified is; no verifier and
        // chain verified, passes; no verifier and chain unverified, rejected below; verifier set
        // and policy strict, the verifier's answer alone decides.
        if (acceptUnverified || sslContext.getVerifier() == null) {

            // check internal verification if no other verification specified
            if (!isVerified && !acceptUnverified) {
                throw new CertificateVerifyException("Server certificate could not be validated.", certs);
            }
        } else {

            // request verification from user supplied object
            if (!sslContext.getVerifier().acceptPeerCertificate(certs, isVerified)) {
                // The verifier gets both the certs and the internal result, so it can accept a
                // chain that failed the internal check or reject one that passed.
                throw new CertificateVerifyException("Server certificate could not be validated.", certs);
            }
        }
    }

    /**
     * Returning null means no client certificate is sent.
     */
    @Override
    public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {

        // client certificate chain
        Vector authChain = sslContext.b();
        X509Certificate cert = null;

        // find the first non-signing certificate
        for (int i = 0; i < authChain.size(); i++) {
            X509Certificate candidate = (X509Certificate)authChain.elementAt(i);
            // getBasicConstraints returns -1 for a certificate that is not a CA, so a chain of CA
            // then leaf selects the leaf; if every entry is a CA, or the chain is empty, cert
            // stays null.
            if (candidate.getBasicConstraints() == -1)
            {
                cert = candidate;
                break;
            }
        }

        if (cert != null)
        {
            log.debug("Client certificate for authentication: " + cert.getSubjectDN().toString());

            // based on our cert, select the signing algorithm we should use if we want it to be verified
            SignatureAndHashAlgorithm algorithm = null;

            // Only the JCA names "RSA", "DSA" and "EC" can match below; any other key algorithm
            // finds no entry.
            String algString = cert.getPublicKey().getAlgorithm();

            // check that the algorithm is in the list of supported algorithms, if not just don't use a certificate.
            Vector supportedSignatureAlgorithms = certificateRequest.getSupportedSignatureAlgorithms();
            // When the request carries no signature algorithm list, the loop is skipped and
            // algorithm stays null when passed to the signer.
            if (supportedSignatureAlgorithms != null) {

                for (int i = 0; i < supportedSignatureAlgorithms.size(); i++) {
                    SignatureAndHashAlgorithm sigAlg = (SignatureAndHashAlgorithm)supportedSignatureAlgorithms.elementAt(i);

                    // The first match in the server's order wins: with an RSA key and offers (rsa,
                    // sha224) then (rsa, sha256), the first is skipped for its hash and the second
                    // is chosen.
                    if (((algString.equals("RSA") && sigAlg.getSignature() == SignatureAlgorithm.rsa) ||
                        (algString.equals("DSA") && sigAlg.getSignature() == SignatureAlgorithm.dsa) ||
                        (algString.equals("EC") && sigAlg.getSignature() == SignatureAlgorithm.ecdsa)) &&
                            (sigAlg.getHash() == HashAlgorithm.sha256 ||
                                    sigAlg.getHash() == HashAlgorithm.sha384 ||
                                    sigAlg.getHash() == HashAlgorithm.sha512 ||
                                    sigAlg.getHash() == HashAlgorithm.sha1))
                    {
                        algorithm = sigAlg;
                        break;
                    }
                }

                // no algorithm supported
                if (algorithm == null) {
                    // The server offered nothing that fits this key type and hash set, so no
                    // certificate is sent.
                    return null;
                }
            }

            TlsCredentialedSigner clientCredentials = null;

            try {

                // convert certificate
                CertificateEntry[] entries = new CertificateEntry[1];
                // Only the selected certificate is sent, as a one-entry chain rather than the rest
                // of authChain, and the request context is copied from the request.
                entries[0] = new CertificateEntry(new BcTlsCertificate(crypto,
                        cert.getEncoded()), null);
                Certificate tlsCertificate = new Certificate(certificateRequest.getCertificateRequestContext(),
                        entries);

                // getting the private key to sign
                Object privateKey = sslContext.c();
                // only RSA keys can be converted for signing here; otherwise don't use a certificate
                if (!(privateKey instanceof BaseRSAPrivateKey)) {
                    return null;
                }
                BaseRSAPrivateKey rsakey = (BaseRSAPrivateKey)privateKey;
                // A DSA or EC certificate can pass the algorithm match yet end at the RSA check
                // above; here the key is rebuilt from modulus and exponent alone as private key
                // parameters.
                RSAKeyParameters serverPriv = new RSAKeyParameters(true,  rsakey.getModulus(), rsakey.getExponent());
                // The signer binds the key, the one-entry certificate and the chosen algorithm to
                // the client's current handshake context.
                clientCredentials = new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(client.getContext()), crypto,
                        serverPriv, tlsCertificate, algorithm);
            }
            catch(CertificateEncodingException cee)
            {
                // The encoding failure is rethrown as an IOException carrying only its message.
                throw new IOException(cee.getMessage());
            }

            return clientCredentials;
        }

        // Reached when the chain holds no non-CA certificate.
        return null;

    }
}
