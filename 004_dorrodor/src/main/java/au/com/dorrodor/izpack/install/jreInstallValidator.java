package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;

import java.io.File;

/*
  Validate JRE directory
  In particular we look for the lib directory, 
  and a server or client JVM library under bin or lib
 */ 

public class jreInstallValidator implements Validator 
{
  public jreInstallValidator()
  {
        super();
  }
  
  private boolean checkDir(String direc) {
    // Only existence is checked, so a plain file passes the same as a directory.
    boolean bOK = false;
    File f = new File(direc);
    if (f.exists()) {
      bOK = true;
    }
    return bOK;
  }
  private boolean checkJVM(String dir, String type) {
    boolean bOK = false;
    // check for presence of the JVM library of this type
    if (checkDir(dir+"/bin/"+type+"/jvm.dll")) {
      bOK = true;
    }
    else if (checkDir(dir+"/lib/"+type+"/libjvm.so")) {
      bOK = true;
    }
    return bOK;
  }
  
  
  /**
   * Check the JRE directory entered in the first field
   * @param client the field client
   */
  @Override
  public boolean validate(ProcessingClient client)
  {
    boolean bOK = true;
    try {
      String parentdir = client.getFieldContents(0);
      // The JRE must have a lib directory before any JVM library is looked for.
      bOK &= checkDir(parentdir+"/lib/");
      if (bOK) {
        // A server or a client JVM is accepted.
        if (!(checkJVM(parentdir, "server") || checkJVM(parentdir, "client")))
          bOK = false;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any exception, such as a missing field 0, counts as invalid input.
      bOK = false;
    }
    return bOK;
  }
}
