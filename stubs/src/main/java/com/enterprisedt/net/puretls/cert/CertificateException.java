package com.enterprisedt.net.puretls.cert;

import java.io.IOException;

/**
 * Stand-in for the certificate error of the commercial EnterpriseDT library (not served by any
 * registry), the base of the in-tree CertificateVerifyException. It is an IOException, as the TLS
 * callbacks that raise it may only throw those.
 */
public class CertificateException extends IOException
{
    private static final long serialVersionUID = 1L;

    public CertificateException(String message)
    {
        super(message);
    }
}
