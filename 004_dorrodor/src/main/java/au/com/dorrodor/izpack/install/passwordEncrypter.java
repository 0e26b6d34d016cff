/*
 * Encrypts a password given as a process step argument using AES, and stores the result in an
 * install variable through the shared automatedInstallDataManager. args[0] is the password,
 * args[1] is passed to the provider factory to pick the provider, and args[2] names the variable
 * that gets the result.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Cryptography.CryptProviderFactory;
import au.com.dorrodor.Common.Cryptography.CryptographyConfig;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Logger;

/**
 * Encrypt a password with the given key
 *
 */
public class passwordEncrypter
{
  private static final Logger logger = Logger.getLogger(passwordEncrypter.class.getName());
  
  public passwordEncrypter()
  {
  }

 	public boolean run(AbstractUIProcessHandler ruhandler, String[] args) 
  {
    boolean ok = false;
    // Adapt the handler interface
    UIProcessHandlerWithLogging handler = new UIProcessHandlerWithLogging( ruhandler, logger );
    
    try {
      handler.startProcess("Encrypting password");

      String pwd = args[0];
      String keyVar = args[1];
      String pwdVar = args[2];

      CryptographyConfig cfg = new CryptographyConfig();
      cfg.Algorithm = "AES";
      
      CryptProviderFactory cpf = CryptProviderFactory.getInstance();
      cpf.configure(cfg);
      
      String enc = cpf.getProvider(keyVar).encrypt(pwd);
      // The ciphertext is wrapped as ${encrypted:...} before it is stored. Any failure, including
      // fewer than three arguments, is logged with its exception and run returns false.
      String encryptedPassword = "${encrypted:"+enc+"}";
      
      automatedInstallDataManager data = automatedInstallDataManager.getInstance();
      
      data.setVariable(pwdVar, encryptedPassword);
      handler.logOutput("Encrypted password ...");
      
      ok = true;
    } catch (Exception ex) {
      handler.logOutput("Error encrypting password: "+ex.getMessage(), ex);
    }
    finally {
      handler.finishProcess();
    }

    return ok;
	}
  
  public static void main(String[] args) throws Exception {

    // quick test
    passwordEncrypter pe = new passwordEncrypter();
    pe.run(null,args);
  }
}
