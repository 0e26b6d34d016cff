package com.enterprisedt.net.ftp.ssh;

import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

/**
 * Stand-in for the SSH server validator of the commercial EnterpriseDT library (not served by any
 * registry). SSHFTPClient asks it about the host key of every server it connects to: with host
 * validation on (the default) only keys listed in the loaded known hosts file are accepted; with
 * it off every key is. Subclasses may override validate. Known hosts files are read by JSch.
 */
public class SSHFTPValidator
{
    private boolean hostValidationEnabled = true;

    private final JSch knownHosts = new JSch();

    /**
     * @param enabled false to accept any host key
     */
    public void setHostValidationEnabled(boolean enabled)
    {
        hostValidationEnabled = enabled;
    }

    /**
     * Load the hosts and keys of an OpenSSH known_hosts file.
     *
     * @param knownHostsFile path of the file
     * @throws java.io.IOException if the file cannot be read
     */
    public void loadKnownHosts(String knownHostsFile) throws java.io.IOException
    {
        try
        {
            knownHosts.setKnownHosts(knownHostsFile);
        }
        catch (JSchException ex)
        {
            throw new java.io.IOException("Cannot load known hosts file " + knownHostsFile + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Decide on a server's host key.
     *
     * @param hostSpecifier the host, as "host" or "[host]:port" when the port is not 22
     * @param publicKey the key it presented
     * @param hostKnown whether the known hosts hold this key for this host
     * @return true to accept the server
     */
    protected boolean validate(String hostSpecifier, SSHFTPPublicKey publicKey, boolean hostKnown)
    {
        return !hostValidationEnabled || hostKnown;
    }

    /**
     * Look the key up in the known hosts, then let validate decide.
     */
    boolean check(String hostSpecifier, byte[] keyBlob)
    {
        boolean known = knownHosts.getHostKeyRepository().check(hostSpecifier, keyBlob) == HostKeyRepository.OK;
        return validate(hostSpecifier, new SSHFTPPublicKey(keyBlob), known);
    }
}
