/*
 * Encrypts a single command line value with the application's Crypt instance and prints the
 * encrypted form and its decryption, so the round trip can be checked by eye. The argument count
 * is checked before the application is initialised, and initialisation starts no optional
 * sub-systems.
 */
package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;

public class AppPdrMonitorEncryptionHelper
{
    /**
     * Prints usage to standard error and ends the process with exit code 1, so main never
     * continues past a failed argument check.
     */
    private static void outputUsageInformation()
    {
        System.err.println("AppPdrMonitorEncryptionHelper");
        System.err.println("");
        System.err.println("Invalid usage - Missing parameter to encrypt");
        System.err.println("");
        System.err.println("pdrPasswordEncrypt.bat <stringToEncrypt>");
        System.exit(1);
    }

    public static void main(String[] args) throws Exception
    {
        boolean validParams = false;
        
        if (args != null)
        {
            // Exactly one argument is accepted; a null array or any other count fails.
            validParams = (args.length == 1);
        }
        
        if (!validParams)
            outputUsageInformation();
        
        ApplicationManager manager = ApplicationManager.getInstance();
        manager.init(
                AppPdrMonitorEncryptionHelper.class.getSimpleName(), 
                "1.4.2", 
                AppPdrMonitorEncryptionHelper.class, 
                pdrMonitor.CONFIGURATION_FILE, 
                ConfigWrapper.class, 
                null, 
                manager.buildStartOptions());
        
        try
        {
            String plainText = args[0];
            
            Crypt crypt = Crypt.getInstance();
            
            System.out.println("Passwd" + " - encrypting - " + plainText);
            String encrypted = crypt.encrypt(plainText);
            System.out.println("Returns - " + encrypted);
    
            System.out.println("Decrypting - " + crypt.decrypt(encrypted));

            manager.shutdown();
        }
        catch (Exception e)
        {
            // Any exception from encryption or decryption ends the process with code 1, and
            // shutdown is not reached on that path.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
