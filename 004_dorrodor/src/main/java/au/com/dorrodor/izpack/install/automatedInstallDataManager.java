package au.com.dorrodor.izpack.install;

import com.izforge.izpack.api.data.InstallData;

/**
 * Holds the installer's InstallData, handed in by automatedInstallDataAction, for the installer
 * classes that IzPack runs without it (process panel jobs, validators, ManagerConfig).
 */
public class automatedInstallDataManager
{
  private static final automatedInstallDataManager instance = new automatedInstallDataManager();
  private InstallData itsData;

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

  public void setVariable(String name, String value)
  {
    itsData.setVariable(name, value);
  }

  public String getVariable(String name)
  {
    return itsData.getVariable(name);
  }
}
