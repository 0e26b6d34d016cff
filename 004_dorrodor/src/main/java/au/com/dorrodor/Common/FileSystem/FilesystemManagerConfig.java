/*
 * Root object for XStream mapping under the element name DataSources, holding data source, event
 * source and purge configs plus a JSON transform setting.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.FileSystem.Purging.fsPurgeConfig;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("DataSources")
public class FilesystemManagerConfig {

	/**
	 * Implicit lists place their entries directly under the root, with no wrapping element.
	 */
	@XStreamImplicit
	public List<DataSourceConfigBase> DataSources = new ArrayList<DataSourceConfigBase>();
	
	@XStreamImplicit
	public List<EventSourceConfigBase> EventSources = new ArrayList<EventSourceConfigBase>();
	
	@XStreamImplicit
	public List<fsPurgeConfig> Purging = new ArrayList<fsPurgeConfig>();
	
	public String JSONTransformConfig;
	
}
