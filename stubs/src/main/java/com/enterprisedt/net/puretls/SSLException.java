package com.enterprisedt.net.puretls;

import java.io.IOException;

/**
 * Stand-in for the TLS error of the commercial EnterpriseDT library (not served by any registry):
 * an IOException that may carry the error that caused it.
 */
public class SSLException extends IOException
{
    private static final long serialVersionUID = 1L;

    public SSLException(String message)
    {
        super(message);
    }

    public SSLException(String message, Throwable inner)
    {
        super(message, inner);
    }

    /**
     * @return the error that caused this one, or null
     */
    public Throwable getInnerThrowable()
    {
        return getCause();
    }
}
