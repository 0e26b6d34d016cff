/*
 * Resets a user's password from the command line through the AuthenticationManager. main validates
 * the arguments and initialises the application with the database, the authentication manager and
 * the client certificate store. It then passes the username, the password and the encryption flag
 * to process. The process ends with exit code 0 on success and -1 on bad arguments or a failed
 * reset.
 */
package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorPasswordReset
{
    /* #############################################################
     * Begin
     *    Private Members
     * ############################################################# */

    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorPasswordReset.class);
    
    /* #############################################################
     * End
     *    Private Members
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Private Methods
     * ############################################################# */
    
    protected static void process(String theUsername, String plainTextPassword, boolean isEncrypted) throws Exception
    {
        // When isEncrypted is true the second argument is treated as ciphertext and decrypted with
        // Crypt before use, so resetPassword receives the decrypted value; otherwise the argument
        // is passed through as given.
        String password = plainTextPassword;
        if (isEncrypted)
            password = Crypt.getInstance().decrypt(plainTextPassword);
        
        AuthenticationManager.getInstance().resetPassword(theUsername, password);
    }
    
    /* #############################################################
     * End
     *    Private Methods
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Public Methods
     * ############################################################# */
    
    public static void main(String[] arg) throws Exception
    {
        // A null array is rejected before anything is initialised.
        if (arg == null)
        {
            System.err.println("Missing command line parameters: [Username] [Password] [Encrypted, optional, default = N]");
            System.exit(-1);
        }
        else if (arg.length < 2)
        {
            // With one argument, that argument and then the count are echoed to standard error
            // before the usage message; with none, only the count 0 is printed.
            if (arg.length > 0)
                System.err.println(arg[0]);
            System.err.println(arg.length);
            System.err.println("Invalid command line parameters: [Username] [Password] [Encrypted, optional, default = N]");
            System.exit(-1);
        }
        else
        {
            // Initiate the application
            ApplicationManager manager = ApplicationManager.getInstance();
            // Initialisation happens only once a username and a password are both present, and it
            // starts the database and the authentication manager that process relies on.
            manager.init(AppPdrMonitorPasswordReset.class.getSimpleName(), "1.4.2", 
                    AppPdrMonitorPasswordReset.class, pdrMonitor.CONFIGURATION_FILE, 
                    ConfigWrapper.class, null, 
                    manager.buildStartOptions().startDatabase().startAuthenticationManager().createClientCertificateStore());
            
            try
            {
                // Process the command line arguments
                String username = arg[0];
                String password = arg[1];
                boolean isEncrypted = false;
                // The third argument is optional: only y, yes or true, in any letter case, turn
                // the flag on. Any other value leaves it false, and arguments after the third are
                // ignored.
                if (arg.length >= 3)
                {
                    String encrypted = arg[2];
                    isEncrypted = ((encrypted.equalsIgnoreCase("y")) ||
                            (encrypted.equalsIgnoreCase("yes")) ||
                            (encrypted.equalsIgnoreCase("true")));
                }
                
                // Process the password reset
                process(username, password, isEncrypted);
            }
            catch (Exception e)
            {
                // A failure is logged but not raised, and the process exits with a non-zero code.
                Util_Logger.errorNoRaise(logger, e, "Error updating user password: " + e.getMessage());
                System.exit(-1);
            }
        }
        
        // Reached only when the reset completed without an exception, since every failure path
        // exits earlier with -1.
        System.exit(0);
    }

    /* #############################################################
     * End
     *    Public Methods
     * ############################################################# */
}
