/*
 * Exception used by the FTP providers, carrying the server or library reply code when there is
 * one; the message-only constructor sets it to -1, meaning no code is known.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

public class FtpException extends Exception
{

    /**
     * FtpException
     *
     * Represents a FTP exception - stores the reply code if available
     */
   
    private static final long serialVersionUID = 20250323125954L;

    private int itsReplyCode;
    
    public FtpException(String theMsg)
    {
        this(theMsg, -1);
    }
    
    public FtpException(String theMsg, int theReplyCode)
    {
        super(theMsg);
        itsReplyCode = theReplyCode;
    }
    
    public FtpException(Exception e, int theReplyCode)
    {
        super(e);
        itsReplyCode = theReplyCode;
    }
    
    public int getReplyCode()
    {
        return itsReplyCode;
    }

}
