/*
 * Apache Commons Net listener that writes each protocol command sent and each reply received to
 * the given logger at debug level, prefixed with the connection id given at construction so
 * sessions can be told apart.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.slf4j.Logger;

class PrintCommandListener implements ProtocolCommandListener
{
    private Logger __logger;
    private String _id;
    
    public PrintCommandListener(Logger logger, String id)
    {
        __logger = logger;
        _id = id;
    }

    public void protocolCommandSent(ProtocolCommandEvent event)
    {
        Util_Logger.debug(__logger, "FTP COMMAND [" + _id + "] - " + event.getMessage());
    }

    public void protocolReplyReceived(ProtocolCommandEvent event)
    {
        Util_Logger.debug(__logger, "FTP REPLY [" + _id + "] - " + event.getMessage());
    }
}
