/*
 * Generates random keys for the installer in two ways. As a panel action, initialize records up to
 * three install variable names from VariableName1 to VariableName3. executeAction then fills each
 * configured name with its own new 256-bit key from KeyManager and skips names left unset. As an
 * installer process step, run generates one key of the requested size and stores it in every
 * variable named after the first argument, using the shared automatedInstallDataManager rather
 * than the panel's install data.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Authentication.KeyManager;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class encryptionKeyGenerate implements PanelAction
{
  /**
   * Key sizes in bits are passed to KeyManager.generateKey; all three keys are 256-bit.
   */
  private static final int KSPWD_KEY_BITS = 256;
  private static final int HASH_KEY_BITS = 256;
  private static final int HMAC_KEY_BITS = 256;
  private static final Logger logger = Logger.getLogger(encryptionKeyGenerate.class.getName());
  private String hashKeyVarName = null;
  private String hmacKeyVarName = null;
  private String ksPwdVarName = null;
  
  @Override
  public void initialize(PanelActionConfiguration configuration)
  {
    logger.log(Level.CONFIG,"encryptionKeyGenerate: Initializing.");
    // With a null configuration all three names stay null, so executeAction generates no keys.
    if (configuration == null) 
    {
      logger.log(Level.CONFIG,"encryptionKeyGenerate: Initialization failed.");
    }
    else 
    {
      hashKeyVarName = configuration.getProperty("VariableName1",null);
      logger.log(Level.CONFIG,"encryptionKeyGenerate: Initialization variable "+hashKeyVarName);
      hmacKeyVarName = configuration.getProperty("VariableName2",null);
      logger.log(Level.CONFIG,"encryptionKeyGenerate: Initialization variable "+hmacKeyVarName);
      ksPwdVarName = configuration.getProperty("VariableName3",null);
      logger.log(Level.CONFIG,"encryptionKeyGenerate: Initialization variable "+ksPwdVarName);
    }
  }
  
  @Override
  public void executeAction(InstallData idata, AbstractUIHandler handler) {
      
    logger.log(Level.CONFIG,"encryptionKeyGenerate: Starting");
    if (hashKeyVarName != null)
    {
      String hashKey = KeyManager.generateKey(HASH_KEY_BITS);
      logger.log(Level.CONFIG,"encryptionKeyGenerate: generated hash key");
      idata.setVariable(hashKeyVarName, hashKey);
    }
    if (hmacKeyVarName != null)
    {
      String hmacKey = KeyManager.generateKey(HMAC_KEY_BITS);
      idata.setVariable(hmacKeyVarName, hmacKey);
    }
    if (ksPwdVarName != null)
    {
      String ksPwdKey = KeyManager.generateKey(KSPWD_KEY_BITS);
      idata.setVariable(ksPwdVarName, ksPwdKey);
    }
    logger.log(Level.CONFIG,"encryptionKeyGenerate: Completed");
  }
 
  /// Installer functions
	
  public boolean run(AbstractUIProcessHandler ruhandler, String[] args)  {
    
    boolean ok = false;
    UIProcessHandlerWithLogging handler = new UIProcessHandlerWithLogging( ruhandler, logger );
    try {
      handler.startProcess("Encryption key generator");
      // args[0] is the key size in bits, and args[1] onward are variable names that all get the
      // same key. A missing or non-numeric size throws, the error is logged with its exception,
      // and run returns false. With a single argument the key is generated but stored nowhere.
      int nbits = Integer.parseInt(args[0]);
      String key = KeyManager.generateKey(nbits);
      handler.logOutput("Password encryption key generated", false);
      
      automatedInstallDataManager data = automatedInstallDataManager.getInstance();
      for (int i = 1; i < args.length; i++) {
        data.setVariable(args[i], key);
      }
      
      ok = true;
    } catch (Exception ex) {
      handler.logOutput("Error generating encryption key: "+ex.getMessage(), ex);
    }
    finally {
      // Because this is in finally, finishProcess runs after startProcess whether the step
      // succeeded or failed.
      handler.finishProcess();
    }

    return ok;
  }
}
