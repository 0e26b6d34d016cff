/*
 * Extends ProFTPClient so callers can install or clear a bandwidth throttler through its inherited
 * throttler field.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.pro.ProFTPClient;

class FTPClientExtension extends ProFTPClient
{
    public void setBandwidthThrottle(int bytesPerSecond)
    {
        this.throttler = new BandwidthThrottler(bytesPerSecond);
    }

    public void resetBandwidthThrottle()
    {
        this.throttler = null;
    }
}
