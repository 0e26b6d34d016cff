/*
 * Encrypts one command-line argument with the application's Crypt instance, then prints both the
 * ciphertext and its decryption so the round trip can be checked. The argument count is checked
 * before the application is initialised with no extra start options.
 */
package au.com.dorrodor.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Cryptography.Crypt;

/*
 * This is useful for encryption password for use in type=list entries in 
 * pdrBatcher.properties file. Invoke from command line as:
 * 
 * pdrPasswordEncrypt.bat <stringToEncrypt>
 */
public class AppPdrBatcherEncryptionHelper
{
	/**
	 * Always ends the process with status 1, so main never goes on after a failed argument check.
	 */
	private static void outputUsageInformation()
	{
		System.err.println("AppPdrBatcherEncryptionHelper");
		System.err.println("");
		System.err.println("Invalid usage - Missing parameter to encrypt");
		System.err.println("");
		System.err.println("pdrPasswordEncrypt.bat <stringToEncrypt>");
		System.exit(1);
	}
  public static void main(String[] args) throws Exception
  {
  	// Exactly one argument is accepted. An empty argument list, or several arguments such as a
  	// password with unquoted spaces, prints the usage text.
  	boolean valid = args!=null;
  	if (valid)
  	{
  		valid = args.length==1;
  	}
  	if (!valid)
  	{
  		outputUsageInformation();
  	}
	  // get instance of ApplicationManager
	  ApplicationManager am = ApplicationManager.getInstance();
	
	  // initialize the application
	  am.init(pdrBatcher.PROPERTIES_FILE,
	        "AppPdrBatcherEncryptionHelper", "8.0.2",
	        "batcher", AppPdrBatcherEncryptionHelper.class, am.buildStartOptions()
	      );

	  try
	  {
	    String plainText = args[0];
	    Crypt cryptLib = Crypt.getInstance();
  		System.out.println("Passwd - encrypting - "+plainText);
  		String encryptedText = cryptLib.encrypt(plainText);
  		System.out.println("Returns - "+encryptedText);
  		System.out.println("Decrypting - "+cryptLib.decrypt(encryptedText));
	    am.shutdown();
	  }
	  catch (Exception e)
	  {
	    // Any encryption failure prints the trace and exits with 1, which skips the shutdown
	    // above.
	    e.printStackTrace();
	    System.exit(1);
	  }
	}
}
