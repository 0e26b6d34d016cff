package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPException;

/**
 * Stand-in for the FTPS error of the commercial EnterpriseDT library (not served by any
 * registry): an FTPException raised by the FTPS classes.
 */
public class SSLFTPException extends FTPException
{
    private static final long serialVersionUID = 1L;

    public SSLFTPException(String message)
    {
        super(message);
    }
}
