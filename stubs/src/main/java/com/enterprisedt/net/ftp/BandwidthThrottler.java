package com.enterprisedt.net.ftp;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Stand-in for the transfer rate limiter of the commercial EnterpriseDT library (not served by any
 * registry). A client wraps the streams of a transfer with it; after each block the transfer
 * sleeps for as long as it is ahead of the allowed number of bytes per second.
 */
public class BandwidthThrottler
{
    private final int bytesPerSecond;

    private long startNanos;

    private long bytesSoFar;

    /**
     * @param bytesPerSecond the highest average transfer rate
     */
    public BandwidthThrottler(int bytesPerSecond)
    {
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * Wrap the source of a transfer, starting a new rate count.
     */
    public InputStream throttle(InputStream in)
    {
        start();
        return new FilterInputStream(in)
        {
            public int read() throws IOException
            {
                int b = super.read();
                if (b >= 0)
                    pause(1);
                return b;
            }

            public int read(byte[] buf, int off, int len) throws IOException
            {
                int n = super.read(buf, off, len);
                if (n > 0)
                    pause(n);
                return n;
            }
        };
    }

    /**
     * Wrap the sink of a transfer, starting a new rate count.
     */
    public OutputStream throttle(OutputStream out)
    {
        start();
        return new FilterOutputStream(out)
        {
            public void write(int b) throws IOException
            {
                out.write(b);
                pause(1);
            }

            public void write(byte[] buf, int off, int len) throws IOException
            {
                out.write(buf, off, len);
                pause(len);
            }
        };
    }

    private synchronized void start()
    {
        startNanos = System.nanoTime();
        bytesSoFar = 0;
    }

    private synchronized void pause(int count) throws InterruptedIOException
    {
        bytesSoFar += count;
        long dueMillis = bytesSoFar * 1000L / bytesPerSecond;
        long aheadMillis = dueMillis - (System.nanoTime() - startNanos) / 1000000L;
        if (aheadMillis > 0)
        {
            try
            {
                Thread.sleep(aheadMillis);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Transfer interrupted");
            }
        }
    }
}
