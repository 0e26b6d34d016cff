package com.enterprisedt.net.puretls;

import com.enterprisedt.util.debug.Logger;

/**
 * Stand-in for the TLS debug output of the commercial EnterpriseDT library (not served by any
 * registry); messages go to the library's debug logger.
 */
public class SSLDebug
{
    private static Logger log = Logger.getLogger("SSLDebug");

    /**
     * @param level debug category (all are logged at debug level)
     * @param message the message
     */
    public static void debug(int level, String message)
    {
        log.debug(message);
    }

    /**
     * @param level debug category (all are logged at debug level)
     * @param message the message
     * @param data bytes to show with it
     */
    public static void debug(int level, String message, byte[] data)
    {
        log.debug(message, data);
    }
}
