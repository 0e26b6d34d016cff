package com.enterprisedt.net.puretls;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import com.enterprisedt.net.puretls.cert.BCCertContext;
import com.enterprisedt.net.puretls.cert.BCCertificateVerifier;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.util.debug.Logger;

import java.io.IOException;
import java.util.Vector;

/**
 * Authentication for BC's TlsClientProtocol.
 * Performs server certificate verification and provides client credentials.
 */
public class EdtTlsAuthentication implements TlsAuthentication
{
    /**
     * Shared by every instance; only used for debug and warning output.
     */
    private static Logger logger = Logger.getLogger(EdtTlsAuthentication.class.getSimpleName());

    /** Our crypto provider */
    private BcTlsCrypto crypto;

    /** SSL services */
    private SSLContext sslContext;

    /** BC certificate context for verification */
    private BCCertContext certContext;

    /**
     * Owning client; its handshake context is read when client credentials are built, so it must
     * be set before getClientCredentials runs.
     */
    private EdtTlsClient client;


    /**
     * Constructor.
     *
     * @param client    The parent client
     * @param ctx       SSL context with policy
     * @param crypto    BC crypto for certificate operations
     */
    public EdtTlsAuthentication(EdtTlsClient client, SSLContext ctx, BcTlsCrypto crypto)
    {
        this.client = client;
        this.sslContext = ctx;
        this.crypto = crypto;
        // Trust anchors are captured once at construction; root certificates added to the context
        // later are not seen by this instance.
        this.certContext = new BCCertContext(ctx.getRootCertificates());
    }


    /**
     * {@inheritDoc}
     */
    public void notifyServerCertificate(TlsServerCertificate serverCertificate)
            throws IOException
    {
        logger.debug("notifyServerCertificate");
        
        // Extract certificates from BC's API and convert to Vector for verification
        Vector certList = new Vector();
        // The getCertificateList call returns the chain as the server sent it, leaf first.
        TlsCertificate [] tlsCertArray = serverCertificate.getCertificate().getCertificateList();
        for (int i = 0; i < tlsCertArray.length; i++)
        {
            // Re-parses each certificate from its DER encoding so the verifier works on ASN.1
            // certificates rather than TLS wrappers.
            Certificate cert = Certificate.getInstance(tlsCertArray[i].getEncoded());
            logger.debug("Certificate: " + cert.getSubject());
            // Reverse the order of the received chain
            certList.add(0, cert);
        }
        
        // Verify the certificate chain
        Vector verifiedCerts = new Vector();
        boolean isVerified = false;
        try
        {
            // Receives the chain root-first because of the reversal above; e.g. leaf,
            // intermediate, root arrives as root, intermediate, leaf.
            verifiedCerts = BCCertificateVerifier.verifyCertChain(
                certContext, 
                certList, 
                sslContext.getPolicy().getCertVerifyPolicy()
            );
            logger.debug(certList.size() + " certificates supplied. " + 
                         (verifiedCerts != null ? verifiedCerts.size() : 0) + " verified certificates.");
            // A null result means the chain could not be verified without an exception; only a
            // non-null result counts as verified.
            isVerified = (verifiedCerts != null);
        }
        catch (CertificateVerifyException e)
        {
            // A verification exception always aborts the handshake with bad_certificate, before
            // the policy and the custom verifier are consulted.
            logger.warn("Certificate verification failed: " + e.getMessage());
            // Throw fatal alert on verification failure
            throw new TlsFatalAlert(AlertDescription.bad_certificate);
        }
        
        boolean acceptUnverified = sslContext.getPolicy().acceptUnverifiableCertificatesP();
        logger.debug("isVerified=" + isVerified + ", acceptUnverified=" + acceptUnverified);
        
        // When unverified certificates are accepted, or no custom verifier is set, the policy
        // alone decides and the verifier is never called.
        if (acceptUnverified || sslContext.getVerifier() == null)
        {
            // Reached only when no verifier is set; with acceptUnverified true, a null result is
            // let through.
            if (verifiedCerts == null && !acceptUnverified)
            {
                throw new CertificateVerifyException("Server certificate could not be validated.", certList);
            }
        }
        else
        {
            // The custom verifier gets the root-first list and the verification result, and has
            // the final say even when isVerified is false.
            if (!sslContext.getVerifier().acceptPeerCertificate(certList, isVerified))
            {
                throw new CertificateVerifyException("Server certificate could not be validated.", certList);
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    public TlsCredentials getClientCredentials(CertificateRequest certificateRequest)
            throws IOException
    {
        // Get the client certificate chain configured in SSLContext
        Vector clientCertChain = sslContext.getCertificateChain();
        
        // Returning null sends no client certificate, so the handshake continues without client
        // authentication.
        if (clientCertChain == null || clientCertChain.isEmpty())
        {
            // No client certificate configured
            return null;
        }
        
        // Find the first certificate in the chain that is NOT a CA certificate
        byte[] clientCertDer = null;
        Certificate clientCert = null;
        
        for (int i = 0; i < clientCertChain.size(); i++)
        {
            // Chain entries are expected to be DER byte arrays; any other element type throws
            // ClassCastException here.
            byte[] certDer = (byte[])clientCertChain.elementAt(i);
            Certificate cert = Certificate.getInstance(certDer);
            
            Extensions extensions = cert.getTBSCertificate().getExtensions();
            // A certificate without extensions, or without basicConstraints, is taken as the
            // end-entity certificate; only an explicit CA flag skips it.
            if (extensions == null)
            {
                // No extensions - assume it's user cert
                clientCertDer = certDer;
                clientCert = cert;
                break;
            }
            
            Extension basicConstraints = extensions.getExtension(Extension.basicConstraints);
            if (basicConstraints == null)
            {
                clientCertDer = certDer;
                clientCert = cert;
                break;
            }
            
            // IsCA field is true if it's a CA certificate
            boolean isCertAuth = BasicConstraints.getInstance(basicConstraints.getParsedValue()).isCA();
            if (!isCertAuth)
            {
                clientCertDer = certDer;
                clientCert = cert;
                break;
            }
        }
        
        // Null when every certificate in the chain is a CA, so no client certificate is sent.
        if (clientCert == null || clientCertDer == null)
        {
            return null;
        }
        
        logger.debug("Client certificate for authentication: " + clientCert.getSubject().toString());
        
        // Check if server supports client certificate signature algorithms
        // Match with certificate key type (RSA/DSA/EC)
        String keyAlgo = clientCert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
        // OIDs: 1.2.840.113549.1.1.1 = RSA, 1.2.840.10045.2.1 = EC, 1.2.840.10040.4.1 = DSA
        if (keyAlgo.equals("1.2.840.113549.1.1.1"))
            keyAlgo = "RSA";
        else if (keyAlgo.equals("1.2.840.10045.2.1"))
            keyAlgo = "EC";
        else if (keyAlgo.equals("1.2.840.10040.4.1"))
            keyAlgo = "DSA";
        
        // Stays null if the server lists no signature algorithms, and is passed to the signer as
        // null in that case.
        SignatureAndHashAlgorithm signatureAndHashAlgorithm = null;
        Vector supportedSignatureAlgorithms = certificateRequest.getSupportedSignatureAlgorithms();
        
        if (supportedSignatureAlgorithms != null)
        {
            // Hash IDS: sha1=2, sha224=3, sha256=4, sha384=5, sha512=6
            // Signature IDS: rsa=1, dsa=2, ecdsa=3
            for (int i = 0; i < supportedSignatureAlgorithms.size(); i++)
            {
                SignatureAndHashAlgorithm algo = (SignatureAndHashAlgorithm)supportedSignatureAlgorithms.elementAt(i);
                
                // Match key algorithm and check if hash is acceptable
                boolean matchesKeyType = false;
                // The numbers are TLS SignatureAlgorithm codes, and only the RSA, DSA and EC key
                // types can match; any other key OID never matches.
                if (keyAlgo.equals("RSA") && algo.getSignature() == 1)  // rsa = 1
                    matchesKeyType = true;
                else if (keyAlgo.equals("DSA") && algo.getSignature() == 2) // dsa = 2
                    matchesKeyType = true;
                else if (keyAlgo.equals("EC") && algo.getSignature() == 3)  // ecdsa = 3
                    matchesKeyType = true;
                
                // The first entry in the server's order that matches both the key type and an
                // accepted hash wins; SHA-224 (hash 3) is never chosen.
                if (matchesKeyType)
                {
                    // Accept SHA-1, SHA-256, SHA-384 or SHA-512
                    if (algo.getHash() == 2 || algo.getHash() == 4 || 
                        algo.getHash() == 5 || algo.getHash() == 6)
                    {
                        signatureAndHashAlgorithm = algo;
                        break;
                    }
                }
            }
            
            // The server sent algorithms but none fit this key, so no certificate is offered
            // rather than one it cannot verify.
            if (signatureAndHashAlgorithm == null)
            {
                // No compatible signature algorithm found
                return null;
            }
        }
        
        try
        {
            // Create certificate list with our client certificate (DER encoded)
            CertificateEntry[] clientCertList = new CertificateEntry[1];
            // Only the selected certificate is sent; intermediates in the configured chain are not
            // included.
            TlsCertificate bcTlsCert = new BcTlsCertificate(crypto, clientCertDer);
            clientCertList[0] = new CertificateEntry(bcTlsCert, null);
            
            // Echoes the request context from the certificate request, as the TLS Certificate
            // message requires.
            org.bouncycastle.tls.Certificate bcCert = new org.bouncycastle.tls.Certificate(
                    certificateRequest.getCertificateRequestContext(), clientCertList);

            // Get the private key parameters from SSLContext
            AsymmetricKeyParameter privateKeyParams = sslContext.getPrivateKeyParameters();
            if (privateKeyParams == null)
            {
                throw new IOException("No private key available");
            }
            
            // Create credentials with the private key and certificate
            TlsCredentialedSigner signer = new BcDefaultTlsCredentialedSigner(
                new TlsCryptoParameters(client.getContext()), 
                crypto, 
                privateKeyParams,
                bcCert,
                signatureAndHashAlgorithm
            );
            
            return signer;
        }
        catch (Exception e)
        {
            // Every failure, including the missing private key above, reaches the caller as an
            // IOException carrying only the message.
            throw new IOException("Failed to create client credentials: " + e.getMessage());
        }
    }
}
