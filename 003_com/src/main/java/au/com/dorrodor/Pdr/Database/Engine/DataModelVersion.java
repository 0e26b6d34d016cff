/*
 * XML element DM_Version: a version number plus its DM_Checks list.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("DM_Version")
class DataModelVersion {
  public String VersionNo;

  @XStreamAlias("DM_Checks")
  public List<DataModelCheck> checks = new ArrayList<DataModelCheck>();
}
