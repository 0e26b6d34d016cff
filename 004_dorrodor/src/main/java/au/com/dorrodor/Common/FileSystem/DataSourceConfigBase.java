/*
 * Holds the settings shared by every data source: protocol, validation config id, schema configs,
 * send and receive inactivity timeouts with failover targets, check and reset frequencies, and
 * filename mask and regex. loadFromProperties lets the parent loaders run first and then fills
 * these fields. It then hands over to the subclass's loadFromPropertiesExtension. Subclasses also
 * supply the protocol, the test and base directories, and the default values.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.Properties;

public abstract class DataSourceConfigBase extends fsConfigBase {
	
	public String Protocol;
	private String ValidationConfigId;
	
	// Validation rules for source
	public String XmlSchemaConfig;
	public String JsonSchemaConfig;
	
	public Integer SendInactivityTimeoutSecs;
	public Integer SendInactivityFailoverSecs;
	public String SendInactivityDataSource;
	public Integer ReceiveInactivityTimeoutSecs;
	public Integer ReceiveInactivityFailoverSecs;
	public String ReceiveInactivityDataSource;
	public Integer CheckFrequencySecs;
	public Integer ResetFrequencySecs;
	public String FilenameMask;
	public String FilenameRegex;
	
	public abstract String getProtocol();
	public abstract String getTestDir() throws Exception;
	public abstract String getBaseDir() throws Exception;
	public abstract void setDefaultValues();
	
	public DataSourceConfigBase() {
		super();
	}

	@Override
	public void loadFromProperties(Properties p, String theConfigPrefix, String theId) throws Exception  {
		super.loadFromProperties(p, theConfigPrefix, theId);
		
		// Protocol comes from the subclass, not from the properties, so it is set even when no key
		// for it is configured.
		this.Protocol = getProtocol();
		this.ValidationConfigId = getConfig(p, theConfigPrefix, theId + "_validation_config_id", null);

        // Each key is the id plus a fixed suffix, read under the prefix with a null default. For
        // integers, getConfigInteger joins prefix and label with an underscore, so prefix "ds" and
        // id "inbox" read "ds_inbox_send_inactivity_timeout".
        this.SendInactivityTimeoutSecs = getConfigInteger(p, theConfigPrefix, theId + "_send_inactivity_timeout", null);
        this.SendInactivityFailoverSecs = getConfigInteger(p, theConfigPrefix, theId + "_send_inactivity_failover_secs", null);
        this.SendInactivityDataSource = getConfig(p, theConfigPrefix, theId + "_send_inactivity_failover_data_source", null);
        this.ReceiveInactivityTimeoutSecs = getConfigInteger(p, theConfigPrefix, theId + "_receive_inactivity_timeout", null);
        this.ReceiveInactivityFailoverSecs = getConfigInteger(p, theConfigPrefix, theId + "_receive_inactivity_failover_secs", null);
        this.ReceiveInactivityDataSource = getConfig(p, theConfigPrefix, theId + "_receive_inactivity_failover_data_source", null);
        this.CheckFrequencySecs = getConfigInteger(p, theConfigPrefix, theId + "_check_frequency_secs", null);
        this.ResetFrequencySecs = getConfigInteger(p, theConfigPrefix, theId + "_reset_frequency_secs", null);
        this.XmlSchemaConfig = getConfig(p, theConfigPrefix, theId + "_xml_schema_config", null);
        this.JsonSchemaConfig = getConfig(p, theConfigPrefix, theId + "_json_schema_config", null);
        this.FilenameMask = getConfig(p, theConfigPrefix, theId + "_filename_mask", null);
        this.FilenameRegex = getConfig(p, theConfigPrefix, theId + "_filename_regex", null);
        
        // Runs last, so subclass loading can rely on every field above already being filled.
        loadFromPropertiesExtension(p, theConfigPrefix, theId);
		
	}
	
	public abstract void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception;

	/**
	 * The field is private and set only in loadFromProperties, so it is read-only to callers.
	 */
	public String getValidationConfigId() {
		return ValidationConfigId;
	}
	
}
