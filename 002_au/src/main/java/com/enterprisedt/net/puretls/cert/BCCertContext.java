package com.enterprisedt.net.puretls.cert;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.Arrays;
import com.enterprisedt.util.debug.Logger;

import java.util.Vector;

/**
 * Minimal BouncyCastle-based certificate context
 *
 */
public class BCCertContext
{
    private static Logger logger = Logger.getLogger("BCCertContext");
    
    /**
     * Root certificates
     */
    private Vector rootCertificates;
    
    /**
     * Constructor
     */
    public BCCertContext()
    {
        // Starts empty so isRoot and signedByRoot simply find nothing until roots are added.
        this.rootCertificates = new Vector();
    }
    
    /**
     * Constructor
     * @param roots Vector of root certificates (BC Certificate objects or DER bytes)
     */
    public BCCertContext(Vector roots)
    {
        this.rootCertificates = new Vector();
        
        if (roots != null)
        {
            for (int i = 0; i < roots.size(); i++)
            {
                Object obj = roots.elementAt(i);
                // Parsed certificates are stored as they are; DER byte arrays go through addRoot,
                // and any other element type is skipped without a message.
                if (obj instanceof Certificate)
                {
                    rootCertificates.addElement(obj);
                }
                else if (obj instanceof byte[])
                {
                    addRoot((byte[])obj);
                }
            }
        }
    }
    
    /**
     * Add a root certificate from DER bytes
     * @param derCert The root certificate DER bytes
     */
    public void addRoot(byte[] derCert)
    {
        try
        {
            // A DER array that fails to parse is logged and dropped, so one bad root never stops
            // the rest from loading.
            Certificate cert = Certificate.getInstance(derCert);
            rootCertificates.addElement(cert);
            logger.debug("Added root certificate: " + cert.getSubject());
        }
        catch (Exception e)
        {
            logger.warn("Failed to parse root certificate: " + e.getMessage());
        }
    }
    
    /**
     * Get vector of root certificates
     * @return Root certificates
     */
    public Vector getRootCertificates()
    {
        // Returns the live internal Vector, so changes made by the caller alter the set of trusted
        // roots.
        return rootCertificates;
    }
    
    /**
     * Check if a certificate is a root certificate
     * @param derCert Certificate DER bytes
     * @return true if this is a trusted root certificate
     */
    public boolean isRoot(byte[] derCert)
    {
        for (int i = 0; i < rootCertificates.size(); i++)
        {
            Certificate root = (Certificate)rootCertificates.elementAt(i);
            try
            {
                // A match needs the whole encoding to be byte-for-byte equal; a root with the same
                // name but a different key or serial does not count.
                if (Arrays.areEqual(derCert, root.getEncoded()))
                {
                    return true;
                }
            }
            catch (java.io.IOException ioe)
            {
                logger.warn("Failed to encode root certificate: " + ioe.getMessage());
            }
        }
        return false;
    }
    
    /**
     * If certificate with given subject is signed by a trusted root,
     * return the root cert, otherwise return null
     * @param signerSubjectDER Signer subject DN DER bytes
     * @return the root certificate that signed the cert, or null
     */
    public Certificate signedByRoot(byte[] signerSubjectDER)
    {
        for (int i = 0; i < rootCertificates.size(); i++)
        {
            Certificate root = (Certificate)rootCertificates.elementAt(i);
            try
            {
                // Only the subject name is compared, with no check of keys; when several roots
                // share a name, the first one added is returned.
                if (Arrays.areEqual(signerSubjectDER, root.getSubject().getEncoded()))
                {
                    return root;
                }
            }
            catch (java.io.IOException ioe)
            {
                logger.warn("Failed to encode subject DN: " + ioe.getMessage());
            }
        }
        return null;
    }
}
