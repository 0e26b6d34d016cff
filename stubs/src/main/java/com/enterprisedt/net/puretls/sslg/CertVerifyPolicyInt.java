package com.enterprisedt.net.puretls.sslg;

/**
 * Stand-in for the certificate chain rules of the commercial EnterpriseDT library (not served by
 * any registry), read by the in-tree BCCertificateVerifier: validity dates are checked, issuing
 * CAs below the root must carry basicConstraints, which need not be critical; key usage is not
 * required and basicConstraints in a certificate that is not a CA is refused.
 */
public class CertVerifyPolicyInt
{
    public boolean checkDatesP()
    {
        return true;
    }

    public boolean requireBasicConstraintsP()
    {
        return true;
    }

    public boolean requireBasicConstraintsCriticalP()
    {
        return false;
    }

    public boolean requireKeyUsageP()
    {
        return false;
    }

    public boolean allowBasicConstraintsInNonCAP()
    {
        return false;
    }
}
