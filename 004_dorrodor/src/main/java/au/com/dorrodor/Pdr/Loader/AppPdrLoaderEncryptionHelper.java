/*
 * Encrypts a single command-line string with Crypt and prints the plain value, the encrypted form
 * and the result of decrypting it again, so the round trip can be checked. The application is
 * started without the database option.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Cryptography.Crypt;

public class AppPdrLoaderEncryptionHelper {
	/**
	 * Prints usage to standard error and exits 1, so main never initialises the application with
	 * the wrong number of arguments.
	 */
	private static void outputUsageInformation()
	{
		System.err.println("AppPdrLoaderEncryptionHelper");
		System.err.println("");
		System.err.println("Invalid usage - Missing parameter to encrypt");
		System.err.println("");
		System.err.println("pdrPasswordEncrypt.bat <stringToEncrypt>");
		System.exit(1);	
	}
	public static void main(String[] args) throws Exception{
		int arg=0;
		
		boolean validParams = false;
		if (args != null)
			validParams = (args.length == 1);
		
		if (!validParams)
			outputUsageInformation();
		
		ApplicationManager ac = ApplicationManager.getInstance();
	    ac.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderEncryptionHelper", "7.7.2", "loader", 
				AppPdrLoaderEncryptionHelper.class, ac.buildStartOptions());

	    try
		{
			String passwd_value = args[arg++];
			Crypt crypt = Crypt.getInstance();
			System.out.println("Passwd - encrypting - "+passwd_value);
			String encrypted_passwd = crypt.encrypt(passwd_value);
			System.out.println("Returns - "+encrypted_passwd);
			System.out.println("Decrypting - "+crypt.decrypt(encrypted_passwd));
			ac.shutdown();		
		}
	    catch (Exception e)
		{
			// A failure in encrypting or decrypting prints the stack trace and exits 1, and
			// shutdown is skipped on that path.
			e.printStackTrace();
			System.exit(1);
		}
	}
}
