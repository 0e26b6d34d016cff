/*
 * Checks an X.509 certificate chain against the roots held in a BCCertContext, using
 * BouncyCastle's ASN.1 and lightweight crypto classes. verifyCertChain walks the chain in order.
 * It first looks for a certificate that either is a stored root or is issued by one. It then
 * checks each later certificate against the one before it: issuer name, signature, dates, and the
 * signer's BasicConstraints and KeyUsage, as the CertVerifyPolicyInt flags direct. A path-length
 * budget carried through the loop limits how deep the chain may go, and verifySignature picks a
 * Signer from the signature OID through createSigner, createPssSigner and createDigest.
 */
package com.enterprisedt.net.puretls.cert;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSASSAPSSparams;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.signers.Ed448Signer;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.util.Arrays;
import com.enterprisedt.net.puretls.sslg.CertVerifyPolicyInt;
import com.enterprisedt.util.debug.Logger;

import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

/**
 * Certificate chain verifier using BouncyCastle
 *
 */
public class BCCertificateVerifier
{
    private static Logger logger = Logger.getLogger("BCCertificateVerifier");
    
    /**
     * Verify a certificate chain
     * @param ctx Certificate context with trusted roots
     * @param chain Certificate chain (BC Certificate objects)
     * @param policy Verification policy
     * @return Vector of verified certificates
     * @throws CertificateVerifyException on failure
     */
    public static Vector verifyCertChain(BCCertContext ctx, Vector chain, CertVerifyPolicyInt policy)
            throws CertificateVerifyException
    {
        // A missing or empty chain is an exception with no certificate list, unlike the null
        // return used for chains that reach no trusted root.
        if (chain == null || chain.isEmpty())
        {
            throw new CertificateVerifyException("Certificate chain is empty", (Vector)null);
        }
        
        logger.debug("Verifying certificate chain with " + chain.size() + " certificates");
        
        // Result list: the trusted root first, then each certificate that passed, in chain order.
        Vector verifiedChain = new Vector();
        // After the first certificate passes, this holds the previous certificate of the chain,
        // which acts as the signer of the next one.
        Certificate trustedRoot = null;
        boolean foundTrustedRoot = false;
        // Budget of certificates that may still be signed; 255 stands for no limit and each
        // verified certificate uses one.
        int pathLen = 255;  // maximum path length
        
        // The loop expects issuers before subjects: once the root is found, each certificate must
        // be signed by the one just before it.
        for (int i = 0; i < chain.size(); i++)
        {
            Certificate c = (Certificate)chain.elementAt(i);
            
            try
            {
                logger.debug("Trying to verify certificate " + (i + 1) + ": " + c.getSubject());
                // The full DER encoding is what isRoot compares byte for byte against the stored
                // roots.
                byte[] derCert = c.getEncoded();
                
                // Search phase: runs until a root is located, then every later certificate goes
                // straight to the checks below.
                if (!foundTrustedRoot)
                {
                    // Check if this cert is itself a trusted root
                    if (ctx.isRoot(derCert))
                    {
                        logger.debug("Certificate is a trusted root: " + c.getSubject());
                        // A certificate identical to a stored root is accepted without signature,
                        // date or constraint checks and becomes the signer for the next entry.
                        trustedRoot = c;
                        foundTrustedRoot = true;
                        verifiedChain.addElement(trustedRoot);
                        continue;
                    }
                    
                    // See if chain has trusted root
                    logger.debug("Trying to find root with DN: " + c.getIssuer());
                    // The root is chosen only by comparing the DER of this issuer name with each
                    // root's subject name; the first match wins.
                    trustedRoot = ctx.signedByRoot(c.getIssuer().getEncoded());
                    
                    if (trustedRoot == null)
                    {
                        logger.debug("No trusted root found for certificate: " + c.getSubject());
                        // Certificates met before any root is found are dropped, neither checked
                        // nor returned. Example: a leaf-first chain [leaf, intermediate] whose
                        // intermediate was issued by a stored root returns [root, intermediate]
                        // without the leaf.
                        continue; // keep spinning
                    }
                    
                    logger.debug("Found trusted root: " + trustedRoot.getSubject());
                    // The root goes into the result before c, so the returned list starts with it.
                    verifiedChain.addElement(trustedRoot);
                    foundTrustedRoot = true;
                }
                
                // Continue verifying from trusted root
                
                // Check if the inward cert issuer matches the trusted root
                if (!namesMatch(c.getIssuer(), trustedRoot.getSubject()))
                {
                    // Right after a signedByRoot match the same bytes were already compared, so
                    // this check bites on the later links of the chain.
                    String errMsg = "Invalid certificate chain at '" + c.getSubject() + 
                        "' certificate. Issuer DN does not match signer subject DN. " +
                        "cert issuer='" + c.getIssuer() + "', signer subject='" + 
                        trustedRoot.getSubject() + "'";
                    logger.warn(errMsg);
                    throw new CertificateVerifyException(errMsg, chain);
                }
                
                // Verify signature
                if (!verifySignature(c, trustedRoot))
                {
                    // verifySignature also returns false for unsupported algorithms and any
                    // exception, so those cases all end up with this message.
                    String errMsg = "The signature of '" + c.getSubject() + 
                        "' certificate does not match its issuer '" + trustedRoot.getSubject() + "'";
                    logger.warn(errMsg);
                    throw new CertificateVerifyException(errMsg, chain);
                }
                
                // Check validity dates
                if (policy.checkDatesP())
                {
                    // Only the certificate being checked is tested against the current time; root
                    // entries taken from the context are never date-checked.
                    checkValidity(c, new Date(), chain);
                }
                
                // Check basic constraints
                if (verifiedChain.size() == 1)
                {
                    // We have the root object
                    Integer bcPathLen = checkBasicConstraints(trustedRoot, false,
                        policy.requireBasicConstraintsCriticalP(), 
                        policy.allowBasicConstraintsInNonCAP(), chain);
                    if (bcPathLen != null)
                    {
                        pathLen = bcPathLen + 1;
                    }
                    checkKeyUsage(trustedRoot, false, chain);
                }
                else
                {
                    // Intermediate signers follow the policy's require flags, and their constraint
                    // can only shrink the budget, never raise it.
                    Integer bcPathLen = checkBasicConstraints(trustedRoot, 
                        policy.requireBasicConstraintsP(),
                        policy.requireBasicConstraintsCriticalP(), 
                        policy.allowBasicConstraintsInNonCAP(), chain);
                    if (bcPathLen != null)
                    {
                        int new_pathLen = bcPathLen + 1;
                        if (new_pathLen < pathLen)
                        {
                            pathLen = new_pathLen;
                        }
                    }
                    // The signer's KeyUsage, when present, must allow certificate signing.
                    checkKeyUsage(trustedRoot, policy.requireKeyUsageP(), chain);
                }
                
                // Checked before the decrement, so a budget of 1 still lets this certificate pass.
                if (pathLen < 1)
                {
                    throw new CertificateVerifyException("No more certificates allowed. Ran out of pathLen", chain);
                }
                
                pathLen--;
                
                logger.debug("Certificate verified. Subject=" + c.getSubject() + ", issuer=" + trustedRoot.getSubject());
                
                // c becomes the expected signer of the next certificate in the chain.
                trustedRoot = c;
                verifiedChain.addElement(c);
            }
            catch (CertificateVerifyException ex)
            {
                // Verification failures reach the caller as exceptions, kept apart from the
                // encoding errors handled next.
                throw ex;
            }
            catch (java.io.IOException ex)
            {
                logger.error("Failed to verify certificate: " + ex.getMessage(), ex);
                // An encoding error ends verification with null instead of an exception, so
                // callers must treat null as failure too.
                return null;
            }
        }
        
        // Fail if no trusted root was found
        if (trustedRoot == null || !foundTrustedRoot)
        {
            logger.warn("No trusted root found in certificate chain");
            // Reached when no entry matched or was issued by a stored root, for example when every
            // certificate was skipped in the search phase.
            return null;
        }
        
        logger.debug("Certificate chain verified successfully, " + verifiedChain.size() + " certificates");
        return verifiedChain;
    }
    
    /**
     * Check if two X500 names match
     */
    private static boolean namesMatch(X500Name name1, X500Name name2) throws java.io.IOException
    {
        // The names are compared as DER bytes, so equal names written with different string types
        // or case do not match.
        byte[] name1Encoded = name1.getEncoded();
        byte[] name2Encoded = name2.getEncoded();
        return Arrays.areEqual(name1Encoded, name2Encoded);
    }
    
    /**
     * Check certificate validity dates
     */
    private static void checkValidity(Certificate cert, Date checkDate, Vector chain) 
            throws CertificateVerifyException
    {
        // Both bounds are inclusive: before and after are strict, so a check time equal to
        // notBefore or notAfter passes.
        Date notBefore = cert.getStartDate().getDate();
        Date notAfter = cert.getEndDate().getDate();
        
        if (checkDate.before(notBefore))
        {
            throw new CertificateVerifyException(
                "Certificate is not yet valid: " + cert.getSubject() + ", notBefore=" + notBefore, 
                chain);
        }
        
        if (checkDate.after(notAfter))
        {
            throw new CertificateVerifyException(
                "Certificate has expired: " + cert.getSubject() + ", notAfter=" + notAfter, 
                chain);
        }
    }
    
    /**
     * Check basic constraints extension
     * @return pathLen constraint or null
     */
    private static Integer checkBasicConstraints(Certificate cert, boolean require,
            boolean requireCritical, boolean allowNonCA, Vector chain) 
            throws CertificateVerifyException
    {
        // Certificates without any extensions land here; a null return leaves the path budget
        // unchanged.
        Extensions exts = cert.getTBSCertificate().getExtensions();
        if (exts == null)
        {
            if (require)
            {
                throw new CertificateVerifyException(
                    "BasicConstraints extension required but missing in certificate: " + cert.getSubject(), 
                    chain);
            }
            return null;
        }
        
        Extension bcExt = exts.getExtension(Extension.basicConstraints);
        if (bcExt == null)
        {
            if (require)
            {
                throw new CertificateVerifyException(
                    "BasicConstraints extension required but missing in certificate: " + cert.getSubject(), 
                    chain);
            }
            return null;
        }
        
        // Criticality is only checked when the extension is present.
        if (requireCritical && !bcExt.isCritical())
        {
            throw new CertificateVerifyException(
                "BasicConstraints extension must be critical in certificate: " + cert.getSubject(), 
                chain);
        }
        
        BasicConstraints bc = BasicConstraints.getInstance(bcExt.getParsedValue());
        
        if (!bc.isCA())
        {
            if (!allowNonCA)
            {
                throw new CertificateVerifyException(
                    "Certificate is not permitted to act as a CA: " + cert.getSubject(), 
                    chain);
            }
            else
            {
                throw new CertificateVerifyException(
                    "Certificate is being used as an issuer but BasicConstraints cA=false: " + cert.getSubject(),
                    chain);
            }
        }
        
        // Null means the CA sets no depth limit, and the caller keeps its current budget.
        BigInteger pathLen = bc.getPathLenConstraint();
        if (pathLen != null)
        {
            return pathLen.intValue();
        }
        
        return null;
    }
    
    /**
     * Check KeyUsage extension
     */
    private static void checkKeyUsage(Certificate cert, boolean require, Vector chain) 
            throws CertificateVerifyException
    {
        // Same absent-or-required pattern as checkBasicConstraints, applied to the keyUsage
        // extension.
        Extensions exts = cert.getTBSCertificate().getExtensions();
        if (exts == null)
        {
            if (require)
            {
                throw new CertificateVerifyException(
                    "KeyUsage extension required but missing in certificate: " + cert.getSubject(), 
                    chain);
            }
            return;
        }
        
        Extension ku = exts.getExtension(Extension.keyUsage);
        if (ku == null)
        {
            if (require)
            {
                throw new CertificateVerifyException(
                    "KeyUsage extension required but missing in certificate: " + cert.getSubject(), 
                    chain);
            }
            return;
        }
        
        KeyUsage keyUsage = KeyUsage.getInstance(ku.getParsedValue());
        // A KeyUsage that is present must include keyCertSign even when the policy does not
        // require the extension.
        if (!keyUsage.hasUsages(KeyUsage.keyCertSign))
        {
            throw new CertificateVerifyException(
                "Certificate KeyUsage does not permit certificate signing: " + cert.getSubject(), 
                chain);
        }
    }
    
    /**
     * Verify certificate signature
     */
    private static boolean verifySignature(Certificate cert, Certificate issuerCert)
    {
        try
        {
            // The key comes from the issuer's SubjectPublicKeyInfo; if its type does not suit the
            // signer chosen from the OID, init or verify throws and the catch below returns false.
            AsymmetricKeyParameter pubKey = 
                PublicKeyFactory.createKey(issuerCert.getSubjectPublicKeyInfo());
            
            AlgorithmIdentifier sigAlgId = cert.getSignatureAlgorithm();
            ASN1ObjectIdentifier sigOID = sigAlgId.getAlgorithm();
            
            Signer signer = createSigner(sigOID, sigAlgId);
            if (signer == null)
            {
                logger.warn("Unsupported signature algorithm: " + sigOID);
                return false;
            }
            
            // false puts the signer in verification mode.
            signer.init(false, pubKey);
            
            // Get the TBS certificate bytes
            byte[] tbsCertBytes = cert.getTBSCertificate().getEncoded("DER");
            // The signature covers the DER encoding of the TBSCertificate.
            signer.update(tbsCertBytes, 0, tbsCertBytes.length);
            
            // The signature bit string's bytes are handed to the signer as they are, for the
            // signer to decode.
            boolean result = signer.verifySignature(cert.getSignature().getOctets());
            
            if (result)
            {
                logger.debug("Signature verification passed for " + cert.getSubject());
            }
            else
            {
                logger.warn("Signature verification FAILED for " + cert.getSubject());
            }
            
            return result;
        }
        catch (Exception e)
        {
            logger.warn("Signature verification failed: " + e.getMessage());
            // Key, parameter and encoding errors are all reported as a failed signature rather
            // than thrown.
            return false;
        }
    }
    
    /**
     * Create appropriate signer for algorithm OID
     */
    private static Signer createSigner(ASN1ObjectIdentifier sigOID, AlgorithmIdentifier sigAlgId)
    {
        // RSA with SHA-1 (legacy)
        if (PKCSObjectIdentifiers.sha1WithRSAEncryption.equals(sigOID)
            || OIWObjectIdentifiers.sha1WithRSA.equals(sigOID))
        {
            // The digest OID is used for the DigestInfo that RSADigestSigner checks against the
            // decrypted signature; both the PKCS and the OIW SHA-1 RSA OIDs map here.
            return new RSADigestSigner(new SHA1Digest(), X509ObjectIdentifiers.id_SHA1);
        }
        
        // RSA with SHA-256
        if (PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(sigOID))
        {
            return new RSADigestSigner(new SHA256Digest(), NISTObjectIdentifiers.id_sha256);
        }

        // RSA with SHA-384
        if (PKCSObjectIdentifiers.sha384WithRSAEncryption.equals(sigOID))
        {
            return new RSADigestSigner(new SHA384Digest(), NISTObjectIdentifiers.id_sha384);
        }

        // RSA with SHA-512
        if (PKCSObjectIdentifiers.sha512WithRSAEncryption.equals(sigOID))
        {
            return new RSADigestSigner(new SHA512Digest(), NISTObjectIdentifiers.id_sha512);
        }

        // RSASSA-PSS
        if (PKCSObjectIdentifiers.id_RSASSA_PSS.equals(sigOID))
        {
            // PSS takes its hash and salt length from the AlgorithmIdentifier parameters instead
            // of from the OID.
            return createPssSigner(sigAlgId);
        }

        // ECDSA with SHA-1 (legacy)
        if (X9ObjectIdentifiers.ecdsa_with_SHA1.equals(sigOID))
        {
            // DSADigestSigner hashes the TBS bytes and passes the hash and the decoded (r, s) pair
            // to ECDSASigner.
            return new DSADigestSigner(new ECDSASigner(), new SHA1Digest());
        }

        // ECDSA with SHA-256
        if (X9ObjectIdentifiers.ecdsa_with_SHA256.equals(sigOID))
        {
            return new DSADigestSigner(new ECDSASigner(), new SHA256Digest());
        }

        // ECDSA with SHA-384
        if (X9ObjectIdentifiers.ecdsa_with_SHA384.equals(sigOID))
        {
            return new DSADigestSigner(new ECDSASigner(), new SHA384Digest());
        }

        // ECDSA with SHA-512
        if (X9ObjectIdentifiers.ecdsa_with_SHA512.equals(sigOID))
        {
            return new DSADigestSigner(new ECDSASigner(), new SHA512Digest());
        }

        // Ed25519
        if (EdECObjectIdentifiers.id_Ed25519.equals(sigOID))
        {
            // Ed25519 signs the whole message without a separate digest, so the full TBS bytes are
            // fed in.
            return new Ed25519Signer();
        }

        // Ed448
        if (EdECObjectIdentifiers.id_Ed448.equals(sigOID))
        {
            // Ed448 with an empty context
            return new Ed448Signer(new byte[0]);
        }
        
        // Unknown OIDs give null, which verifySignature reports as an unsupported algorithm and a
        // failed signature.
        return null;
    }
    
    /**
     * Create RSA-PSS signer from AlgorithmIdentifier parameters
     */
    private static Signer createPssSigner(AlgorithmIdentifier sigAlgId)
    {
        try
        {
            // A failed or odd parse throws, and the catch below turns it into null.
            RSASSAPSSparams params = RSASSAPSSparams.getInstance(sigAlgId.getParameters());
            
            ASN1ObjectIdentifier hashOID = params.getHashAlgorithm().getAlgorithm();
            // Only the SHA-1 and SHA-2 hashes listed in createDigest are accepted; any other hash
            // makes the whole algorithm unsupported.
            Digest digest = createDigest(hashOID);
            if (digest == null)
            {
                return null;
            }
            
            // This PSSSigner constructor uses the one digest both for hashing and for MGF1 mask
            // generation.
            int saltLen = params.getSaltLength().intValue();
            return new PSSSigner(new RSAEngine(), digest, saltLen);
        }
        catch (Exception e)
        {
            logger.warn("Failed to parse RSA-PSS parameters: " + e.getMessage());
            // A null here reaches verifySignature, which logs it as an unsupported algorithm.
            return null;
        }
    }
    
    /**
     * Create digest from hash algorithm OID
     */
    private static Digest createDigest(ASN1ObjectIdentifier oid)
    {
        // Both the X.509 and the OIW identifiers for SHA-1 are accepted.
        if (X509ObjectIdentifiers.id_SHA1.equals(oid) || OIWObjectIdentifiers.idSHA1.equals(oid))
        {
            return new SHA1Digest();
        }
        if (NISTObjectIdentifiers.id_sha256.equals(oid))
        {
            return new SHA256Digest();
        }
        if (NISTObjectIdentifiers.id_sha384.equals(oid))
        {
            return new SHA384Digest();
        }
        if (NISTObjectIdentifiers.id_sha512.equals(oid))
        {
            return new SHA512Digest();
        }
        return null;
    }
    
    /**
     * Verify certificate chain given DER bytes
     * @param ctx Certificate context
     * @param chainDER Certificate chain as DER byte vectors
     * @param policy Verification policy
     * @return Vector of verified Certificate objects
     * @throws CertificateVerifyException on failure
     */
    public static Vector verifyCertChainDER(BCCertContext ctx, Vector chainDER, CertVerifyPolicyInt policy)
            throws CertificateVerifyException
    {
        // Parses every element first, so a bad entry anywhere stops the call before any chain
        // checks run.
        Vector chain = new Vector();
        
        for (int i = 0; i < chainDER.size(); i++)
        {
            try
            {
                Certificate cert = Certificate.getInstance((byte[])chainDER.elementAt(i));
                chain.addElement(cert);
            }
            catch (Exception e)
            {
                // Any parse failure, including an element that is not a byte array, rejects the
                // whole chain with no certificate list.
                throw new CertificateVerifyException("Failed to parse certificate: " + e.getMessage(), (Vector)null);
            }
        }
        
        // An empty input yields an empty chain, which verifyCertChain rejects as empty.
        return verifyCertChain(ctx, chain, policy);
    }
}
