package au.com.dorrodor.izpack.install;

import com.enterprisedt.net.ftp.FTPClient;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Logger;

/**
 * <p>Class for helping to test an FTP connection from the installer</p>
 */
public class testFtpConnection {
    private static final Logger logger = Logger.getLogger(testFtpConnection.class.getName());

    private boolean doCheck(String hostname, String username, String password, String directory) throws Exception {
        int retry = 0;
        FTPClient ftp = null;
        try {
            ftp = new FTPClient();
            ftp.setRemoteHost(hostname);
            ftp.connect();
            ftp.login(username, password);
            // Changing into the directory checks that it exists and is accessible with these
            // credentials, not just that login works.
            ftp.chdir(directory);
            ftp.quit();
            return (true);
        } catch (Exception ex) {
            // Quitting here is best effort, so a failure while closing cannot hide the original
            // exception rethrown below.
            try {
                if (ftp != null) {
                    ftp.quit();
                }
            } catch (Exception e) {
                // Ignore errors while closing the connection
            }
            throw ex;
        }
    }

    /**
     * Main method called by installer
     *
     * @param handler Process handler
     * @param params  Parameters, that is host, username, password and directory
     * @return True if successful connection
     */
    public boolean run(AbstractUIProcessHandler handler, String[] params) {
        UIProcessHandlerWithLogging proc = new UIProcessHandlerWithLogging(handler, logger);
        boolean conOk = false;

        try {
            // Params must hold host, username, password and directory in that order. With fewer
            // than four, the index exception is caught below and reported as a failed connection.
            conOk = this.doCheck(params[0], params[1], params[2], params[3]);
            if (conOk) {
                proc.logOutput("Confirmed FTP connection");
            }
        } catch (Exception ex) {
            proc.logOutput("Error checking FTP connection: " + ex.getMessage(), ex);
        }
        // The error is shown both when the check fails and when it throws, so the user always gets
        // the credentials prompt on failure.
        if (!conOk) {
            proc.emitError("FTP server connection error", "Unable to connect FTP server, please check credentials");
        }
        return (conOk);
    }
}
