/*
 * Purge rule read from properties whose keys start with file_purge_ followed by the rule name. It
 * names a directory on a data source, optional age, count and size limits, a run frequency and
 * include/exclude file masks. Unset limits become -1, which fsPurgeOperation treats as disabled
 * because it checks each limit with > 0.
 */
package au.com.dorrodor.Common.FileSystem.Purging;

import au.com.dorrodor.Common.FileSystem.fsConfigBase;
import au.com.dorrodor.Common.Files.FileMaskSpecification;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("Purge")
public class fsPurgeConfig extends fsConfigBase {
	public String Directory;
	public Integer RententionMins;
	public Integer MaxNoFiles;
	public Long    MaxSizeMB;
	public Integer PurgeFrequencyMins;
	
	public FileMaskSpecification FileMaskSpec;
	
	public String DataSource;
	public String DataSourceScope;
	
	/**
	 * theConfig is both the rule name and the end of the key prefix. setDefaultValues must run
	 * last so that missing numbers are replaced.
	 */
	public void loadFromPropertiesExtension(Properties prop, String theConfig) throws Exception {
		String prefix = "file_purge_" + theConfig;
		this.Name = theConfig;
		
		Directory    = getConfig(prop, prefix, "directory");
		RententionMins    = getConfigInteger(prop, prefix, "retention_time_mins", null);
		MaxNoFiles = getConfigInteger(prop, prefix, "max_no_files", null);
		MaxSizeMB = getConfigLong(prop, prefix, "max_size_MB", null);
		PurgeFrequencyMins    = getConfigInteger(prop, prefix, "purge_frequency_mins", null);
		
		FileMaskSpec = new FileMaskSpecification();
		FileMaskSpec.setIncludeFileMask(getConfig(prop, prefix, "inc", null));
		FileMaskSpec.setExcludeFileMask(getConfig(prop, prefix, "exc", null));
		FileMaskSpec.setFileMaskMode(getConfig(prop, prefix, "mask_mode", "EXCLUSIVE"));
				
		DataSource    = getConfig(prop, prefix, "data_source", "internal");
		DataSourceScope    = getConfig(prop, prefix, "api_scope", null);

		setDefaultValues();
	}

	public void setDefaultValues() {
		if (RententionMins == null) {
			RententionMins = -1;
		}
		if (MaxNoFiles == null) {
			MaxNoFiles = -1;
		}
		if (MaxSizeMB == null) {
			MaxSizeMB = -1L;
		}
		if (PurgeFrequencyMins == null) {
			// Defaults to 1440 minutes, so a rule without a frequency runs once a day.
			PurgeFrequencyMins = 60 * 24;
		}
	}	

	/**
	 * XStream calls this after deserialising, so fields absent from the XML still get their
	 * defaults instead of staying null.
	 */
	protected Object readResolve() throws ObjectStreamException {
		setDefaultValues();
		return this;
	}	
	
}
