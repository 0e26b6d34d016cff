package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPClientInterface;

/**
 * Stand-in for the client interface of the commercial EnterpriseDT library (not served by any
 * registry). The in-tree SSLFTPClient declares it; nothing calls members beyond those of the free
 * client's FTPClientInterface.
 */
public interface ProFTPClientInterface extends FTPClientInterface
{
}
