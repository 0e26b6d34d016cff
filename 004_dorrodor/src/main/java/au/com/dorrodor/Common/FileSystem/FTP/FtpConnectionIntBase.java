/*
 * Holds the id, the last-modified extraction flag and a recorded working directory for FTP
 * connection implementations. The id doubles as the string form, and chdir checks the recorded
 * directory before passing real changes to the subclass's chdirImp.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.Java.Util;

import java.io.IOException;

public abstract class FtpConnectionIntBase implements FtpConnectionInt
{
    private String itsId;
    private boolean itsExtractLastModifiedDate;

    private String itsCurrDir;

    public void setId(String theId)
    {
        itsId = theId;
    }

    @Override
    public String getId()
    {
        return itsId;
    }

    @Override
    public String toString()
    {
        return getId();
    }

    public boolean getExtractLastModifiedDate()
    {
        return this.itsExtractLastModifiedDate;
    }

    public void setExtractLastModifiedDate(boolean theExtractLastModifiedDate)
    {
        this.itsExtractLastModifiedDate = theExtractLastModifiedDate;
    }    
    
    @Override
    public void chdir(String theDir) throws FtpException, IOException
    {
        // With no directory recorded, the request always goes to the server. With one recorded, a
        // case-insensitive match skips the call, e.g. recorded "/In" and request "/in", while a
        // different directory is changed and then recorded.
        if (Util.isBlank(itsCurrDir))
        {
            chdirImp(theDir);
        }
        else if (!theDir.equalsIgnoreCase(itsCurrDir))
        {
            chdirImp(theDir);
            itsCurrDir = theDir;
        }
    }

    protected abstract void chdirImp(String theDir) throws FtpException, IOException;

}
