package com.enterprisedt.net.ftp.ssl;

import java.util.Vector;

/**
 * Stand-in for the default server certificate validator of the commercial EnterpriseDT library
 * (not served by any registry). A chain is accepted when it was verified against the root
 * certificates, or when one of its certificates is itself in the client's certificate store (a
 * server certificate imported as trusted); in both cases the common name of the server
 * certificate must also match the host the client connected to.
 */
public class SSLFTPStandardValidator extends SSLFTPValidator
{
    private SSLFTPCertificateStore certificateStore;

    /**
     * @param certificateStore the store of trusted certificates
     */
    public void setCertificateStore(SSLFTPCertificateStore certificateStore)
    {
        this.certificateStore = certificateStore;
    }

    public boolean validateServerCertificate(boolean certOK, Vector certificates, String remoteHost)
        throws SSLFTPException
    {
        if (certificates == null || certificates.isEmpty())
        {
            return false;
        }
        boolean trusted = certOK;
        for (int i = 0; !trusted && certificateStore != null && i < certificates.size(); i++)
        {
            trusted = certificateStore.contains(certificates.elementAt(i));
        }
        SSLFTPCertificate server = (SSLFTPCertificate)certificates.lastElement();
        return trusted && hostMatches(server.getSubjectName().getCommonName(), remoteHost);
    }

    /**
     * A leading "*." in the common name stands for one label of the host name.
     */
    private static boolean hostMatches(String commonName, String host)
    {
        if (commonName == null || host == null)
        {
            return false;
        }
        if (commonName.startsWith("*."))
        {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equalsIgnoreCase(commonName.substring(1));
        }
        return commonName.equalsIgnoreCase(host);
    }
}
