/*
 * Root DM_Versions element; its versions are direct child elements because the list is implicit.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("DM_Versions")
class DataModelVersionConfig {

  @XStreamImplicit
  public List<DataModelVersion> versions = new ArrayList<DataModelVersion>();
}
