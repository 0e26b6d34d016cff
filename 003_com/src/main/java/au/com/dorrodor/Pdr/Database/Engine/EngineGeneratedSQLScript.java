/*
 * One generated SQL script: its run order, an Administrator flag, its file, and whether it has an
 * active artefact.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by XML serialisation")
public class EngineGeneratedSQLScript {

  public int Order;
  public boolean Administrator;
  public File File;
  public boolean HasActiveArtefact;

}
