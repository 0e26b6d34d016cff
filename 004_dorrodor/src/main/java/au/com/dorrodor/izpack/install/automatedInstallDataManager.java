package au.com.dorrodor.izpack.install;

import com.izforge.izpack.api.data.InstallData;

import java.util.Properties;

/**
 * Holds the installer's InstallData, handed in by automatedInstallDataAction, for the installer
 * classes that IzPack runs without it (process panel jobs, validators, ManagerConfig). Outside the
 * installer (a class's main) the variables are kept here.
 */
public class automatedInstallDataManager
{
  private static final automatedInstallDataManager instance = new automatedInstallDataManager();
  private InstallData itsData;
  private final Properties itsVariables = new Properties();

  public static automatedInstallDataManager getInstance()
  {
    return instance;
  }

  public void setData(InstallData data)
  {
    itsData = data;
  }

  public InstallData getData()
  {
    return itsData;
  }

  /**
   * Variables set before setData stay in itsVariables and are no longer seen once InstallData is
   * set. Kept locally, a null value throws, as Properties rejects nulls.
   */
  public void setVariable(String name, String value)
  {
    if (itsData != null)
      itsData.setVariable(name, value);
    else
      itsVariables.setProperty(name, value);
  }

  public String getVariable(String name)
  {
    return (itsData != null) ? itsData.getVariable(name) : itsVariables.getProperty(name);
  }
}
