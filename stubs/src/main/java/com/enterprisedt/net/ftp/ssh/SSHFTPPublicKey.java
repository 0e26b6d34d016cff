package com.enterprisedt.net.ftp.ssh;

/**
 * Stand-in for the host key handle of the commercial EnterpriseDT library (not served by any
 * registry): the public key a server presented, as SSHFTPValidator.validate receives it.
 */
public class SSHFTPPublicKey
{
    private final byte[] keyBlob;

    /**
     * @param keyBlob the key in SSH wire format
     */
    SSHFTPPublicKey(byte[] keyBlob)
    {
        this.keyBlob = keyBlob.clone();
    }
}
